package welraria;

import androidx.annotation.NonNull;

/**
 * プリンタ探索モジュールの共通インタフェース
 */
public interface SearchPrinter {

    /**
     * 探索を開始する。結果は callback に通知する。
     *
     * @return 0=開始した、-1=前回の探索が動作中
     */
    int startSearch(@NonNull Callback callback);

    /**
     * 探索の停止を要求する。停止を待たずに戻る。
     *
     * @return 0
     */
    int stopSearch();

    interface Callback {
        /** 見つかったプリンタ */
        void onSearchResult(Printer target);

        /**
         * 探索の終了。一回の探索につき一度だけ呼ばれる。
         *
         * @param result 0=時間経過で終了、1=キャンセル、2=通信異常
         */
        void onSearchComplete(int result);
    }
}
