package jp.co.fenrovex.bsd.ad.sdk.core.spec;

import java.nio.charset.Charset;

/**
 * class for CoreSpec
 */
public class CoreSpec {
    /** Size */
    public static final int TYPE_SIZE = 0;
    /**
     * Media type. The TYPE_ setting identifiers run from 0 to 14 without gaps, so a new one takes
     * the next free number.
     */
    public static final int TYPE_MEDIA = 1;

    /** Border */
    public static final int TYPE_BORDER = 2;
    /** Grayscale or color */
    public static final int TYPE_COLOR = 3;

    /** Duplex */
    public static final int TYPE_DUPLEX = 4;

    /** Auto-setting ON/OFF */
    public static final int TYPE_AUTOSETTING = 5;

    /** Number of copies */
    public static final int TYPE_COPY = 6;
    /** Roll Media Panel */
    public static final int TYPE_MEDIA_PANEL = 7;
    /**
     * Default number of copies. This is a value, not a setting identifier, despite its place among
     * the TYPE_ constants.
     */
    public static final int DEFAULT_COPIES = 1;
    /** Roll media panel fit in width */
    public static final int TYPE_ROLL_FIT = 8;

    /** Input bin */
    public static final int TYPE_INPUT_BIN = 9;

    /** Actual size */
    public static final int TYPE_ACTUAL_SIZE = 10;
    /** Image correction */
    public static final int TYPE_IMAGE_CORRECTION = 11;
    /** Image correction (Sharpness) */
    public static final int TYPE_SHARPNESS = 12;
    /** Print scaling */
    public static final int TYPE_PRINTSCALING = 13;
    /** Information parameter of borderless mode */
    public static final int TYPE_BORDERLESS_EXTENSION = 14;
    /**
     * Continues the setting identifier numbering at 15 under a different prefix.
     */
    public static final int SETTING_TYPE_NUP = 15;
    /** SDK Version */
    public static final int SDK_VERSION = 2500;
    /** DEFAULT_CHARSET */
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
}
