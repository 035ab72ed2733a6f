/*
 * Shares one screen-dim wake lock across the process and reference-counts its users: getInstance
 * lazily builds the single instance, lock acquires the wake lock only when the count goes from 0
 * to 1, and unlock releases it only when the count returns to 0. Each lock call must be matched by
 * one unlock call; both are synchronized on the instance so that counting and acquiring or
 * releasing happen as one step.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;

/**
 * PowerControllerSingleton
 * パワーマネージメント 電源制御
 */
public class PowerControllerSingleton {

    //  *************************************************************************************************
    //  *************************************************************************************************
    //  Static Variables
    //  *************************************************************************************************
    // Const
    private static final String TAG = "power-controller";
    // Declare single instance
    private static PowerControllerSingleton sInstance;


    //  *************************************************************************************************
    //  *************************************************************************************************
    //  Instance Variables
    //  *************************************************************************************************
    @NonNull
    private final PowerManager.WakeLock mWakeLock;
    /**
     * Number of lock calls not yet matched by unlock; the wake lock is acquired when it leaves
     * zero and released when it returns to zero.
     */
    private int mCounter;


    //  *************************************************************************************************
    //  *************************************************************************************************
    //  Constructor
    //  *************************************************************************************************
    private PowerControllerSingleton(@NonNull Context context) {

        // The PowerManager is obtained through the application context.
        PowerManager powerManager = (PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // 画面を暗い状態で点灯させたまま、CPUの動作を継続させる
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        
    }


    //  *************************************************************************************************
    //  *************************************************************************************************
    //  Public Methods
    //  *************************************************************************************************
    public synchronized static PowerControllerSingleton getInstance(@NonNull Context context) {
        // create it
        if (null == sInstance) {
            // Only the first caller's context is used; later calls return this instance and ignore
            // their context.
            sInstance = new PowerControllerSingleton(context);
        }

        return sInstance;
    }


    public synchronized void lock(){

        // minus counter may be wrong
        if (0 > mCounter) {
            Mes.e("reference counter should not be minus: " + mCounter);
            mCounter = 0;
        }

        if (0 == mCounter) {
            Mes.v(" acquires wake lock.");
            // sInstance is the same object as this, because only getInstance creates an instance;
            // the lock is acquired without a timeout and stays held until release.
            sInstance.mWakeLock.acquire();
        } else {
            Mes.v(" acquires wake lock (Acquired by other " + mCounter + " process(es)).");
        }

        // Incremented after acquiring, so a second lock call sees 1 and only logs.
        mCounter++;
    }

    public synchronized void unlock(){

        // Decremented first so the check below sees the remaining holders: after two lock calls
        // the first unlock leaves 1 and keeps the lock, the second leaves 0 and releases it.
        mCounter--;

        // minus counter may be wrong
        if (0 > mCounter) {
            Mes.e("reference counter should not be minus: " + mCounter);
            mCounter = 0;
        }

        if (0 == mCounter) {
            Mes.v(" releases wake lock.");
            sInstance.mWakeLock.release();
        } else {
            Mes.v(" releases wake lock (Acquired by other " + mCounter + " process(es)).");
        }
    }

}
