package jp.co.fenrovex.bsd.ad.sdk.core.util.misc;

import androidx.annotation.NonNull;
import androidx.annotation.Size;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * {@link SyncController}は同期処理を行うクラス。<br>
 * Java標準のsynchronizedキーワードとは違い、優先度を設定することが出来、<br>
 * 優先度の設定された処理がある場合、優先度の低い処理よりも先に実行される。<br>
 * <br>
 * 優先度が高い処理同士は登録順に実行される。<br>
 * <br>
 * 使用する場合はグループ名を付けて同期させたい処理を登録する。<br>
 * 同じグループ名の処理同士で同期が取られる。<br>
 */
public class SyncController {

    public static final String GROUP_WITH_MUCH_MEMORY = "group_using_lots_of_memory";

    private static final int WAITING_TASK_MILLISECONDS = 20;

    /** タスクの優先度 */
    public enum Priority {
        /** タスクの優先度：高 */
        HIGH,

        /** タスクの優先度：なし */
        NONE
    }

    public interface Task {
        void onCalled();
    }

    /**
     * One controller per group name, always accessed under LOCK.
     */
    private static final Map<String, SyncController> INSTANCES = new HashMap<>();
    private static final Object LOCK = new Object();


    private final SynchronizedTasks mNonPriorTasks = new SynchronizedTasks();
    private final SynchronizedTasks mPriorTasks = new SynchronizedTasks();

    private final Object mLock = new Object();

    /** Callers that have obtained this controller and not yet finished; accessed under LOCK. */
    private int mCallers = 0;

    private SyncController() {
        //do nothing.
    }

    /**
     * 実行するタスクを投入する<br>
     * 同じグループ名のタスクのonCalledは同時には呼び出されない。<br>
     * <br>
     * グループ名はインスタンス（uriなど）を文字列化したものを設定すると同じインスタンス間だけで同期を取ることが出来る<br>
     *
     * @param groupName 同期を取りたい処理のグループ名; 同じグループ名の処理同士で同期が取られる
     * @param priority 優先度; HIGHの場合は優先度なしの処理よりも先に実行される
     * @param task onCalledの呼び出しタイミングで実行される
     */
    public static void execute(@NonNull String groupName, @NonNull Priority priority, @NonNull Task task) {

        SyncController instance = getInstance(groupName);
        // A fresh Object is the key, so its identity makes each call's entry unique even when the
        // same task is submitted twice.
        Object key = new Object();

        try {
            if (priority == Priority.HIGH) {
                instance.executeHighPriorityTask(key, task);
            } else {
                instance.executeNonePriorityTask(key, task);
            }
        } finally {
            // Runs after the task finishes, even when it throws. The entry is kept while any
            // other caller of the group still holds it.
            removeInstanceIfNoTaskExists(groupName);
        }
    }

    private void executeHighPriorityTask(@NonNull Object key, @NonNull Task task) {

        mPriorTasks.add(key); //[!] addと行う順番は変更禁止

        //他スレッドで優先度が低い処理が実行中であれば、そちらが終わるのを待つ
        while (0 != mNonPriorTasks.size()) {
            Util.sleep(WAITING_TASK_MILLISECONDS);
        }

        //優先度高処理順、先頭の処理
        while (!key.equals(mPriorTasks.get(0))) { //[!] addと行う順番は変更禁止
            Util.sleep(WAITING_TASK_MILLISECONDS);
        }

        // mLock keeps onCalled calls of the group from overlapping, whatever the polling loops let
        // through. The key is removed even when onCalled throws.
        try {
            synchronized (mLock) {
                task.onCalled();
            }
        } finally {
            mPriorTasks.remove(key);
        }
    }

    private void executeNonePriorityTask(@NonNull Object key, @NonNull Task task) {

        //優先度高処理が待っていれば、そちらが終わるのを待つ
        while (0 != mPriorTasks.size()) {
            Util.sleep(WAITING_TASK_MILLISECONDS);
        }

        //優先度低処理を実行
        mNonPriorTasks.add(key);
        try {
            synchronized (mLock) {
                task.onCalled();
            }
        } finally {
            mNonPriorTasks.remove(key);
        }
    }

    private static SyncController getInstance(@NonNull String groupName) {
        synchronized (LOCK) {
            if (INSTANCES.containsKey(groupName)) {
                SyncController instance = INSTANCES.get(groupName);
                instance.mCallers++;
                return instance;
            }

            SyncController instance = new SyncController();
            instance.mCallers++;
            INSTANCES.put(groupName, instance);
            return instance;
        }
    }

    private static void removeInstanceIfNoTaskExists(String groupName) {
        synchronized (LOCK) {
            SyncController syncController = INSTANCES.get(groupName);
            if (null == syncController) {
                return;
            }

            // A caller that has the controller but has not registered its task yet keeps it too.
            if ((0 != --syncController.mCallers) || (0 != syncController.mNonPriorTasks.size()) || (0 != syncController.mPriorTasks.size())) {
                return;
            }

            INSTANCES.remove(groupName);
        }
    }

    /**
     * A list wrapper whose methods synchronize on itself, so the polling threads can read it while
     * other threads modify it.
     */
    private static class SynchronizedTasks {

        /** タスク登録リスト */
        private final List<Object> tasks = new LinkedList<>();

        synchronized void add(@NonNull Object task) {
            tasks.add(task);
        }

        synchronized void remove(@NonNull Object task) {
            tasks.remove(task);
        }

        synchronized int size() {
            return tasks.size();
        }

        synchronized Object get(@Size(min = 0) int index) {
            return tasks.get(index);
        }
    }
}
