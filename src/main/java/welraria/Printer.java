/*
 * Holds a printer's IP address, MAC address, model name and device category, saves them to
 * SharedPreferences under fixed keys and reads them back. Two printers are equal when they have
 * the same concrete class and the same MAC address, ignoring case. The methods about settings and
 * functions throw UnsupportedOperationException here, so only a subclass that overrides them can
 * be asked what it supports.
 */
package welraria;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Locale;

public abstract class Printer {

    /**
     * Values stored as the device category; load falls back to DEVICE_CATEGORY_UNKNOWN when none
     * was saved.
     */
    public static final int DEVICE_CATEGORY_UNKNOWN = 0x00000000;
    public static final int DEVICE_CATEGORY_IJ = 0x00000001;
    public static final int DEVICE_CATEGORY_ICP = 0x00000002;
    public static final int DEVICE_CATEGORY_OIP = 0x00000003;

    public static final int FUNCTION_ID_PHOTO_PRINT = 0x00000001;
    public static final int FUNCTION_ID_DOCUMENT_PRINT = 0x00000002;
    public static final int FUNCTION_ID_SCAN = 0x00000003;

    private static final String PREF_KEY_IP_ADDRESS = "key_ip_address";
    private static final String PREF_KEY_MAC_ADDRESS = "key_mac_address";
    private static final String PREF_KEY_MODEL_NAME = "key_model_name";
    public static final String PREF_KEY_DEVICE_CATEGORY = "key_device_category";

    private String mIpAddress;
    private String mMacAddress;
    private String mModelName;
    private int mDeviceCategory;

    public int getDeviceCategory() {
        return mDeviceCategory;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setDeviceCategory(final int deviceCategory) {
        mDeviceCategory = deviceCategory;
    }

    public void setIpAddress(final String ipAddress) {
        mIpAddress = ipAddress;
    }

    public void setMacAddress(final String macAddress) {
        // Upper-cases with the default locale, so a MAC given as aa:bb is stored the same as one
        // given as AA:BB; null is stored as it is.
        if (null != macAddress) {
            mMacAddress = macAddress.toUpperCase(Locale.getDefault());
        } else {
            mMacAddress = macAddress;
        }
    }

    public void setModelName(final String modelName) {
        mModelName = modelName;
    }

    public List<SettingItem> getSettings(final Context context, final int functionId) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return Setting class pointer
     */
    public Class<?> getSettingClass(final int functionId) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return Function class pointer
     */
    public Class<?> getFunctionClass(final int functionId) {
        throw new UnsupportedOperationException();
    }

    public List<FunctionItem> getFunctions(final Context context) {
        throw new UnsupportedOperationException();
    }

    public boolean supports(final int functionId) {
        throw new UnsupportedOperationException();
    }

    public void save(final SharedPreferences preferences) {
        if (null == preferences) {
            throw new IllegalArgumentException("SharedPreferences instance cannot be null");
        }
        // Writes all four fields in one editor with commit, which blocks until the write is done;
        // its boolean result is ignored here.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_DEVICE_CATEGORY, mDeviceCategory);
        editor.putString(PREF_KEY_IP_ADDRESS, mIpAddress);
        editor.putString(PREF_KEY_MAC_ADDRESS, mMacAddress);
        editor.putString(PREF_KEY_MODEL_NAME, mModelName);
        editor.commit();
    }

    public void load(final SharedPreferences preferences) {
        if (null == preferences) {
            throw new IllegalArgumentException("SharedPreferences instance cannot be null");
        }
        // Fields are assigned directly, not through the setters, so a stored MAC is not
        // upper-cased again; missing keys give DEVICE_CATEGORY_UNKNOWN or null.
        mDeviceCategory = preferences.getInt(PREF_KEY_DEVICE_CATEGORY, DEVICE_CATEGORY_UNKNOWN);
        mIpAddress = preferences.getString(PREF_KEY_IP_ADDRESS, null);
        mMacAddress = preferences.getString(PREF_KEY_MAC_ADDRESS, null);
        mModelName = preferences.getString(PREF_KEY_MODEL_NAME, null);
    }

    @Override
    public boolean equals(final Object obj) {
        // Requiring the same runtime class means two different subclasses are never equal, even
        // when they share one MAC.
        if (null == obj || !(this.getClass().equals(obj.getClass()))) {
            return false;
        }
        final Printer printer = ((Printer) obj);
        // Two printers with no MAC compare equal.
        if (null == mMacAddress) {
            return null == printer.getMacAddress();
        }
        return (mMacAddress.equalsIgnoreCase(printer.getMacAddress()));
    }

    @Override
    public int hashCode() {
        // Lower-casing here matches the case-insensitive equals, so aa:bb and AA:BB give one hash;
        // a printer with no MAC hashes to 0.
        return ((null != mMacAddress) ? mMacAddress.toLowerCase(Locale.ENGLISH).hashCode() : 0);
    }
}
