/*
 * Builds print-setting choice lists from Android array resources looked up by name, and converts
 * between a displayed string and its CLSS ID. For the size setting, the ID list and the string
 * list are built in the same shape, special entries first and the resource list after, so one
 * index names the same choice in both; the two convert methods depend on that match. Roll mode
 * adds one special entry (ROLL_FIT_EXPAND), otherwise two (ROLL_FIT_EXPAND then ACTUAL_SIZE). When
 * a resource cannot be found, integer lookups give null and string lookups give an array with one
 * empty string.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * 設定系ユーティリティ.
 */
public class LfSettingUtil {

    private static final String TYPE_ARRAY = "array";
    /**
     * Special size ID placed second in the non-roll list, paired with the second scale string.
     */
    public static final int ACTUAL_SIZE = 0x0000EFFF;
    /**
     * Number of special entries put ahead of the size list in roll mode.
     */
    public static final int IMAGE_PRINT_CASE_ADD = 1;

    /** ロールフィット用の特別なID情報です。 **/
    public static final int ROLL_FIT_EXPAND = 0x0000EFFE;
    /**
     * Number of special entries put ahead of the size list outside roll mode.
     */
    public static final int OTHER_CASE_ADD = 2;

    /**
     * インデックスとPrintSettings/CLSS-IDの変換リストを取得します。
     *
     * @param type PrintSettings
     * @param rollMode 用紙のロールモード
     * @return 変換リスト
     */
    public static int[] getPrintSettings2clssid(Context ctx, int type, boolean rollMode) {
        int[] clssIds = null;
        // Any type other than the four listed leaves the result null.
        switch (type) {
            case CoreSpec.TYPE_SIZE:
                int[] sizeIds = getIntList(ctx, "list_psize_clssid");

                int idx = 0;
                // E.g. with size IDs s0, s1, s2, roll mode gives {ROLL_FIT_EXPAND, s0, s1, s2} and
                // otherwise {ROLL_FIT_EXPAND, ACTUAL_SIZE, s0, s1, s2}; in both cases the loop
                // bound equals sizeIds.length.
                if (rollMode) {
                    clssIds = new int[sizeIds.length + IMAGE_PRINT_CASE_ADD];
                    clssIds[idx++] = ROLL_FIT_EXPAND;
                    for (int j = 0; j < clssIds.length - IMAGE_PRINT_CASE_ADD; j++, idx++) {
                        clssIds[idx] = sizeIds[j];
                    }
                } else {
                    clssIds = new int[sizeIds.length + OTHER_CASE_ADD];
                    clssIds[idx++] = ROLL_FIT_EXPAND;
                    clssIds[idx++] = ACTUAL_SIZE;
                    for (int j = 0; j < clssIds.length - OTHER_CASE_ADD; j++, idx++) {
                        clssIds[idx] = sizeIds[j];
                    }
                }
                break;
            case CoreSpec.TYPE_INPUT_BIN:
                clssIds = getIntList(ctx, "list_ppaper_clssid");
                break;
            case CoreSpec.TYPE_BORDER:
                clssIds = getIntList(ctx, "list_pborder_clssid");
                break;
            case CoreSpec.TYPE_COLOR:
                clssIds = getIntList(ctx, "list_pmono_clssid");
                break;
        }
        return clssIds;
    }

    /**
     * 設定項目のUI文字列リストを取得します。
     *
     * @param type 取得タイプ：PrintSettings
     * @param rollMode 用紙のロールモード
     * @return UI文字列リスト
     */
    public static String[] getPrintSettingsStrings(Context ctx, int type, boolean rollMode) {
        String[] list = null;
        // A type not listed leaves null, which the convert methods turn into an exception.
        switch (type) {
            case CoreSpec.TYPE_SIZE:
                String[] sizeStrings = getStringList(ctx, "list_psize");
                String[] scaleStrings = getStringList(ctx, "list_pscale");

                int idx = 0;
                // Mirrors getPrintSettings2clssid: scale string 0 pairs with ROLL_FIT_EXPAND and
                // scale string 1 with ACTUAL_SIZE, so list_pscale must hold those two entries in
                // that order.
                if (rollMode) {
                    list = new String[sizeStrings.length + IMAGE_PRINT_CASE_ADD];
                    list[idx++] = scaleStrings[0];
                    for (int j = 0; j < list.length - IMAGE_PRINT_CASE_ADD; j++, idx++) {
                        list[idx] = sizeStrings[j];
                    }
                } else {
                    list = new String[sizeStrings.length + OTHER_CASE_ADD];
                    list[idx++] = scaleStrings[0];
                    list[idx++] = scaleStrings[1];
                    for (int j = 0; j < list.length - OTHER_CASE_ADD; j++, idx++) {
                        list[idx] = sizeStrings[j];
                    }
                }
                break;
            case CoreSpec.TYPE_INPUT_BIN:
                list = getStringList(ctx, "list_ppaper");
                break;
            case CoreSpec.TYPE_BORDER:
                list = getStringList(ctx, "list_pborder");
                break;
            case CoreSpec.TYPE_COLOR:
                list = getStringList(ctx, "list_pmono");
                break;
        }
        return list;
    }

    /**
     * ある項目のUI文字列からCLSSIDに変換します
     *
     * @param type 項目種別
     * @param uiString UI文字列
     * @param rollMode 用紙のロールモード
     * @return CLSS ID
     * @throws Exception 例外
     */
    public static int convertUistring2Clssid(Context ctx, int type, String uiString, boolean rollMode)
            throws Exception {
        String[] tmp = getPrintSettingsStrings(ctx, type, rollMode);
        // getStringList never returns null, so this only fires for an unsupported type.
        if (tmp == null) {
            throw new Exception();
        }
        List<String> targetList = Arrays.asList(tmp);
        int[] clssidList = getPrintSettings2clssid(ctx, type, rollMode);
        if (clssidList == null) {
            throw new Exception();
        }
        // A uiString missing from the list makes indexOf return -1, and the array access then
        // throws ArrayIndexOutOfBoundsException; if the string appears twice, the first match
        // wins.
        return clssidList[targetList.indexOf(uiString)];
    }

    /**
     * ある項目のCLSSIDからUI文字列に変換します
     *
     * @param type 項目種別
     * @param clssid CLSS ID
     * @param rollMode 用紙のロールモード
     * @return UI文字列
     * @throws Exception 例外
     */
    public static String convertClssid2Uistring(Context ctx, int type, int clssid, boolean rollMode) throws Exception {

        String[] tmp = getPrintSettingsStrings(ctx, type, rollMode);
        if (tmp == null) {
            throw new Exception();
        }
        List<String> targetList = Arrays.asList(tmp);

        int[] clssidList = getPrintSettings2clssid(ctx, type, rollMode);
        if (clssidList == null) {
            throw new Exception();
        }
        int i;
        // Linear search for the first matching ID; its index picks the string at the same
        // position.
        for (i = 0; i < clssidList.length; i++) {
            if (clssidList[i] == clssid) {
                break;
            }
        }

        // An unknown ID gives null, not an exception.
        if (i == clssidList.length) {
            return null;
        }

        return targetList.get(i);

    }

    /**
     * 整数リスト取得.
     * @param ctx コール元Activity.
     * @param arrayname 配列リソース名。
     * @return 整数リスト。
     */
    public static int[] getIntList(Context ctx, String arrayname) {
        try {
            Resources resources = ctx.getResources();
            int typeID = getSystemID(ctx, TYPE_ARRAY, arrayname);
            // getIdentifier yields 0 when no resource matches, so a missing array, like any
            // exception, returns null.
            if (typeID > 0) {
                return resources.getIntArray(typeID);
            }
        } catch (Exception e) {
            Mes.e("");
        }
        return null;
    }

    /**
     * 文字列リスト取得。
     * @param ctx コール元Activity。
     * @param arrayname 配列リソース名。
     * @return 文字列リスト。
     */
    public static String[] getStringList(Context ctx, String arrayname) {
        try {
            Resources resources = ctx.getResources();
            int typeID = getSystemID(ctx, TYPE_ARRAY, arrayname);
            if (typeID > 0) {
                return resources.getStringArray(typeID);
            }
        } catch (Exception e) {
            Mes.e("");
        }
        // Unlike getIntList, failure returns a one-element array holding an empty string, so
        // callers never get null.
        return new String[] {
            ""
        };
    }

    /**
     * リソースIDを取得します。
     * @param ctx コール元Activity
     * @param typeName 型の名前
     * @param resName リソースの名前
     * @return Android内部ID
     */
    private static int getSystemID(Context ctx, String typeName, String resName) {
        int retCode = 0;
        try {
            Resources resources = ctx.getResources();
            // Looks the name up in the app's own package.
            retCode = resources.getIdentifier(resName, typeName, ctx.getPackageName());
            if (retCode <= 0) {
                retCode = resources.getIdentifier(resName, typeName, ctx.getPackageName());
                if (retCode <= 0) {
                    Mes.e("");
                }
            }
        } catch (Exception e) {
            Mes.e("");
        }
        return retCode;
    }

}
