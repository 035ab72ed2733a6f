/*
 * Static helpers that report device state (screen pinning, power saving, NFC, location, camera, UI
 * language, OS release) and build Intents for system settings screens. Each Intent getter asks
 * PackageManager whether any activity resolves the Intent with MATCH_DEFAULT_ONLY, and returns the
 * Intent only when at least one does, so callers can test for null before calling startActivity.
 * Checks that use newer platform APIs first compare Build.VERSION.SDK_INT and return false on
 * older releases. The isOverAndroid* family all delegate to judgeOsVersion. No state is kept
 * between calls.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.function;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * 端末の機能や設定を取り扱うユーティリティクラス
 */
public class MobileDeviceUtil {

    /** OS設定画面Wi-Fi設定ID */
    public static final int OS_SETTING_ID_WIFI       = 1;
    /** OS設定画面NFC設定ID */
    public static final int OS_SETTING_ID_NFC        = 2;
    /** OS設定画面Bluetooth設定ID */
    public static final int OS_SETTING_ID_BLUETOOTH  = 3;
    /** OS設定画面位置情報設定ID */
    public static final int OS_SETTING_ID_LOCATION   = 4;
    /** OS設定画面Wi-Fiパネル設定ID */
    public static final int OS_SETTING_ID_PANEL_WIFI = 5;

    /**
     * Package and activity class of one specific data usage settings screen, used as an explicit
     * component by getCellularSettingIntent instead of an implicit settings action.
     */
    private static final String MOBILE_SETTING_SCREEN_PACKAGE_NAME =
            "com.android.settings";
    private static final String MOBILE_SETTING_SCREEN_ACTIVITY_NAME =
            "com.android.settings.Settings$DataUsageSummaryActivity";

    /** ISO639-2T形式で表記される「トルコ語」の言語コード */
    private static final String ISO3_LANGUAGE_CODE_TURKISH = "tur";

    /**
     *  画面固定中かどうか
     * @param context Context
     * @return  判定結果（画面固定中:true, 画面固定中ではない:false）
     */
    @SuppressLint("NewApi")
    public static boolean isScreenPinningMode(Context context){
        // A null context is rejected up front with IllegalArgumentException rather than failing
        // later inside getSystemService.
        if(context == null){throw new IllegalArgumentException();}

        // API Level21未満では、画面固定なし
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            // The early return keeps isInLockTaskMode, which needs API 21, from running on older
            // releases; this check is what the NewApi suppression relies on.
            return false;
        }

        ActivityManager aManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return aManager.isInLockTaskMode();
    }

    /**
     * 省電力モードかどうか
     * @param context Context
     * @return  判定結果（省電力モード:true, 省電力モードではない:false）
     */
    @SuppressLint("NewApi")
    public static boolean isPowerSaveMode(Context context){
        if(context == null){throw new IllegalArgumentException();}

        // API Level21以上以外の場合は省電力なし（非対応）
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
            return false;
        }

        // PowerManager.isPowerSaveMode also needs API 21, which the version check above guards.
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return manager.isPowerSaveMode();
    }

    /**
     * Method getting NFC setting is on or not.
     * @param activity
     * @return true: NFC is setting on.
     * @return false: NFC is not setting on.
     * @throws Exception NFC is not supported.
     */
    public static boolean getNFCAvailable(final Activity activity) throws Exception {
        // Unlike isNfcEnabled, missing NFC hardware is reported by throwing a checked Exception,
        // so a caller can tell "no NFC" from "NFC switched off" (false).
        boolean result = false;
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // NFC not supported
            throw new Exception("NFC is not supported");
        }
        // check NFC setting is on or not
        if (adapter.isEnabled()) {
            result = true;
        }
        return result;
    }

    /**
     * Non-throwing form of getNFCAvailable: no adapter, or a release below 4.0, gives false, the
     * same answer as NFC switched off.
     */
    public static boolean isNfcEnabled (final Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // NFC not supported
            return false;
        }
        // check NFC setting is on or not
        return adapter.isEnabled();
    }

    /**
     * 端末の各種設定が存在するか判定する
     * @param context	contextインスタンス
     * @param settingId	OS設定画面ID
     * @return			判定結果（設定画面が存在する:true, 存在しない:false）
     */
    public static boolean hasOSSetting(Context context, int settingId) {
        // There is no null check on context, so a null context fails here with
        // NullPointerException; a null PackageManager becomes a bare RuntimeException.
        PackageManager manager = context.getPackageManager();
        if( manager == null ) {
            throw new RuntimeException();
        }

        boolean result = false;
        // Each case resolves the implicit Intent for one settings action; a settingId outside the
        // five OS_SETTING_ID_* constants matches no case and returns false.
        switch( settingId ) {
            case OS_SETTING_ID_WIFI:
                List<ResolveInfo> wifiList = manager.queryIntentActivities( new Intent( Settings.ACTION_WIFI_SETTINGS ),
                        PackageManager.MATCH_DEFAULT_ONLY );
                if( wifiList.size() > 0 ) {
                    result = true;
                }
                break;

            case OS_SETTING_ID_NFC:
                // ICS(4.0)未満を除外、NFC機能の有無を判定
                if( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
                        && ( NfcAdapter.getDefaultAdapter( context ) != null ) ) {

                    // NFC設定があるか判定
                    List<ResolveInfo> nfcList = manager.queryIntentActivities( new Intent( Settings.ACTION_NFC_SETTINGS ),
                            PackageManager.MATCH_DEFAULT_ONLY );
                    // When the NFC settings screen resolves, the break skips the airplane mode
                    // query below; that query only runs as a fallback, so NFC counts as present if
                    // either screen resolves.
                    if( nfcList.size() > 0 ) {
                        result = true;
                        break;
                    }
                    // NFC設定が無い場合は機内モード設定で判定
                    List<ResolveInfo> airplaneList = manager.queryIntentActivities( new Intent( Settings.ACTION_AIRPLANE_MODE_SETTINGS ),
                            PackageManager.MATCH_DEFAULT_ONLY );
                    if( airplaneList.size() > 0 ) {
                        result = true;
                    }
                }
                break;

            case OS_SETTING_ID_BLUETOOTH:
                List<ResolveInfo> bluetoothList = manager.queryIntentActivities( new Intent( Settings.ACTION_BLUETOOTH_SETTINGS ),
                        PackageManager.MATCH_DEFAULT_ONLY );
                if( bluetoothList.size() > 0 ) {
                    result = true;
                }
                break;

            case OS_SETTING_ID_LOCATION:
                List<ResolveInfo> locationList = manager.queryIntentActivities( new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ),
                        PackageManager.MATCH_DEFAULT_ONLY );
                if( locationList.size() > 0 ) {
                    result = true;
                }
                break;

            case OS_SETTING_ID_PANEL_WIFI:
                // Settings.Panel.ACTION_WIFI exists only from Android 10 (API 29), so on older
                // releases this case returns false without querying.
                if( isOverAndroid10() ) {
                    List<ResolveInfo> panelList = manager.queryIntentActivities( new Intent( Settings.Panel.ACTION_WIFI ),
                            PackageManager.MATCH_DEFAULT_ONLY );
                    if( panelList.size() > 0 ) {
                        result = true;
                    }
                }

                break;
        }

        return result;
    }
    /**
     * 暗黙的Intentを用いてWi-Fi設定画面の起動用Intentを取得する
     * Wi-Fi設定画面が存在しない場合は、null値が返却される。
     * @param context
     * @return	WI-FI設定画面起動用のIntentを取得する
     */
    public static Intent getWifiSettingIntent(Context context) {
        // Returns this Intent unchanged when some activity handles ACTION_WIFI_SETTINGS, otherwise
        // null; a null PackageManager throws instead of returning null.
        Intent intent = new Intent( Settings.ACTION_WIFI_SETTINGS );

        PackageManager manager = context.getPackageManager();
        if( manager == null ) {
            throw new RuntimeException();
        }

        List<ResolveInfo> list = manager.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );
        if( list.size() <= 0 ) {
            intent = null;
        }

        return intent;
    }

    /**
     * 端末にカメラが搭載されているかどうか
     * @return <br>
     *   true:搭載されている<br>
     *   false:搭載されていない
     */
    public static boolean hasCamera() {
        boolean ret = false;

        // カメラの有無確認を行う
        if( Camera.getNumberOfCameras() > 0 ) {
            ret = true;
        }

        return ret;
    }

    /**
     * モバイルデータ通信設定画面のIntentを取得する
     *
     * @param context コンテキスト
     * @return モバイルデータ通信設定画面のIntent（利用できない場合null)
     */
    @Nullable
    public static Intent getCellularSettingIntent(@NonNull Context context) {
        // ACTION_MAIN with an explicit ComponentName targets exactly one activity. Unlike the
        // other getters, a null PackageManager here returns null instead of throwing.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(
                MOBILE_SETTING_SCREEN_PACKAGE_NAME,
                MOBILE_SETTING_SCREEN_ACTIVITY_NAME));
        PackageManager manager = context.getPackageManager();
        if (manager != null
                && manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() != 0) {
            return intent;
        }
        return null;
    }

    /**
     * 端末の位置情報設定画面用のIntentを取得する
     * @param context contextインスタンス
     * @return 端末の位置情報設定画面用のIntent<br>
     * 端末の位置情報画面が起動できない場合は<TT>null</TT>
     */
    @Nullable
    public static Intent getLocationSettingIntent(@NonNull Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        PackageManager manager = context.getPackageManager();
        if (manager == null) {
            throw new RuntimeException();
        }

        // Null when no activity handles the location source action, the same resolve check as
        // getWifiSettingIntent.
        List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0)
                ? intent
                : null;
    }

    /**
     * 位置情報がONかどうかを判定するメソッド
     * @param context	位置情報を確認するためのcontext
     * @return true:			ONの場合
     * false:		OFFの場合
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isLocationEnabled(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        try {
            // LOCATION_MODE is read from secure settings; any value other than LOCATION_MODE_OFF
            // (sensors only, battery saving or high accuracy) counts as enabled.
            final int mode = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
            return (mode != Settings.Secure.LOCATION_MODE_OFF);
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting is logged and treated as location off.
            Mes.e("Cannot find a location setting...");
            return false;
        }
    }

    /**
     * 位置情報設定の有効が必要な通信かどうかを判定する
     *
     * @return true: 通信時に位置情報の判定をし、OFFの場合はアプリ内で
     *               アラートを表示し端末の位置情報設定画面に遷移する実装が必要
     *               アラートを表示後は、位置情報設定画面に遷移する
     * @return false: 通信時に特に位置情報設定の判定をせずに、処理を行う
     */
    public static boolean shouldLocationEnabledForCommunication() {
        // Android 6.0以降の場合は通信時に位置情報の判定をする必要があるため、trueとする
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 端末の言語設定がトルコ語かを判定する。
     *
     * @return 端末の言語設定がトルコ語かどうかのフラグ
     *         （Locale#getDefault()で取得したLocaleSettingについてiso639-2code(T)がトルコ語か否かで判定）
     */
    public static boolean isTurkishLanguage() {
        // getISO3Language returns the three-letter code, so any Turkish default locale matches
        // whatever its country is; the comparison is exact and case-sensitive.
        return Locale.getDefault().getISO3Language().equals(ISO3_LANGUAGE_CODE_TURKISH);
    }

    /**
     * 指定のアプリに対するアプリ情報画面遷移Intentを取得する
     *
     * @param context      コンテキスト
     * @param packageName 対象のアプリパッケージ名
     * @return 指定のアプリに対するアプリ情報画面遷移Intent(利用できない場合null)
     */
    public static Intent getApplicationDetailsSettingIntent(
            @NonNull Context context, @NonNull String packageName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI selects which app's details screen opens; for example, packageName
        // "a.b" gives "package:a.b".
        intent.setData(Uri.parse("package:" + packageName));

        PackageManager manager = context.getPackageManager();
        if (manager == null) {
            throw new RuntimeException();
        }
        List<ResolveInfo> list =
                manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() <= 0) {
            intent = null;
        }
        return intent;
    }

    /**
     * 端末のWi-Fi設定（クイック設定）画面用のIntentを取得する
     *
     * @param context コンテキスト
     * @return 端末のWi-Fi設定（クイック設定）画面用のIntent<br/>
     * クイック設定画面が起動できない場合は<TT>null</TT>
     */
    @Nullable
    @TargetApi(Build.VERSION_CODES.Q)
    public static Intent getActionWifiIntent(@NonNull Context context) {
        // There is no version check in the body; hasOSSetting guards the same action with
        // isOverAndroid10 before querying it.
        Intent intent = new Intent(Settings.Panel.ACTION_WIFI);

        PackageManager manager = context.getPackageManager();
        if (manager == null) {
            throw new RuntimeException();
        }
        List<ResolveInfo> list =
                manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return (list.size() > 0)
                ? intent
                : null;
    }

    /**
     * OSバージョンがAndroid10以上かの判定をする.
     *
     * @return true: Android10以上、false: Android10未満
     */
    public static boolean isOverAndroid10() {
        // Each isOverAndroid* method passes one Build.VERSION_CODES constant to judgeOsVersion.
        return judgeOsVersion(Build.VERSION_CODES.Q);
    }

    /**
     * OSバージョンがAndroid9以上かの判定をする.
     *
     * @return true: Android9以上、false: Android9未満
     */
    public static boolean isOverAndroid9() {
        return judgeOsVersion(Build.VERSION_CODES.P);
    }

    /**
     * OSバージョンがAndroid8以上かの判定をする.
     *
     * @return true: Android8以上、false: Android8未満
     */
    public static boolean isOverAndroid8() {
        return judgeOsVersion(Build.VERSION_CODES.O);
    }

    /**
     * OSバージョンがAndroid7以上かの判定をする.
     *
     * @return true: Android7以上、false: Android7未満
     */
    public static boolean isOverAndroid7() {
        return judgeOsVersion(Build.VERSION_CODES.N);
    }

    /**
     * OSバージョンがAndroid6以上かの判定をする.
     *
     * @return true: Android6以上、false: Android6未満
     */
    public static boolean isOverAndroid6() {
        return judgeOsVersion(Build.VERSION_CODES.M);
    }

    /**
     * OSバージョンがAndroid5.1以上かの判定をする.
     *
     * @return true: Android5.1以上、false: Android5.1未満
     */
    public static boolean isOverAndroid5Dot1() {
        return judgeOsVersion(Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * OSバージョンがAndroid5以上かの判定をする.
     *
     * @return true: Android5以上、false: Android5未満
     */
    public static boolean isOverAndroid5() {
        return judgeOsVersion(Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * OSバージョンがAndroid4.4以上かの判定をする.
     *
     * @return true: Android4.4以上、false: Android4.4未満
     */
    public static boolean isOverAndroid4Dot4() {
        return judgeOsVersion(Build.VERSION_CODES.KITKAT);
    }
    /**
     * OSバージョンがAndroid4.3以上かの判定をする.
     *
     * @return true: Android4.3以上、false: Android4.3未満
     */
    public static boolean isOverAndroid4Dot3() {
        return judgeOsVersion(Build.VERSION_CODES.JELLY_BEAN_MR2);
    }
    /**
     * OSバージョンがAndroid4以上かの判定をする.
     *
     * @return true: Android4以上、false: Android4未満
     */
    public static boolean isOverAndroid4() {
        return judgeOsVersion(Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    /**
     * OSバージョンがAndroid3以上かの判定をする.
     *
     * @return true: Android3以上、false: Android3未満
     */
    public static boolean isOverAndroid3() {
        return judgeOsVersion(Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * OSバージョンを判定する.
     *
     * @param useVersion 判定対象OSバージョン
     * @return true: 判定対象のバージョン以上、false: 判定対象のバージョンより前
     */
    private static boolean judgeOsVersion(int useVersion) {
        boolean result = false;
        // The comparison is inclusive: on an API 29 device, judgeOsVersion(Build.VERSION_CODES.Q)
        // is true, and so is every lower constant such as P (28).
        if (Build.VERSION.SDK_INT >= useVersion) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

}
