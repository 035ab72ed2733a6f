/*
 * Holds the settings for one LF print job as plain mutable fields with getters and setters. Fields
 * marked @SaveFunction carry a preference key and an int default for code that reads the
 * annotation; the unmarked fields are per-job values. Several values are derived rather than
 * stored: getColorModeIntent falls back to a mapping from the colour setting, and fixPaperSize
 * moves a special size into mActualSizeOrRollFit. Many int fields use -1 or 0xFFFF as their
 * starting value, and the copy constructor duplicates every field.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.lf.util.LfSettingUtil;

public class LfPrintSettings implements PrintSettings {
    private static final String PREF_PRINT_SETTING_COPIES = "lf_print_copies";
    private static final String PREF_PRINT_SETTING_PAPER_SIZE = "lf_print_papersize";
    private static final String PREF_PRINT_SETTING_PAPER_ORIENT = "lf_print_paperorient";
    private static final String PREF_PRINT_SETTING_CUSTOM_WIDTH = "lf_print_custom_width";
    private static final String PREF_PRINT_SETTING_CUSTOM_HEIGHT = "lf_print_custom_height";
    private static final String PREF_PRINT_SETTING_BORDER = "lf_print_border";
    private static final String PREF_PRINT_SETTING_COLOR = "lf_print_color";
    private static final String PREF_PRINT_SETTING_QUALITY = "lf_print_quality";
    private static final String PREF_PRINT_SETTING_INPUT_BIN = "lf_print_input_bin";
    private static final String PREF_PRINT_SETTING_IMAGE_ROTATE = "lf_print_image_rotate";
    private static final String PREF_PRINT_SETTING_FIT_PAGE = "lf_print_fit_page";
    private static final String PREF_PRINT_SETTING_RESOLUTION = "lf_print_resolution";
    private static final String PREF_PRINT_SETTING_ROLLFIT = "lf_print_resolution_rollfit";
    private static final String PREF_PRINT_SETTING_PAPER_SAVE = "lf_print_paper_save";
    private static final String PREF_PRINT_SETTING_GRAY_SCALE_THROUGH = "lf_print_gray_scale_through";
    private static final String PREF_PRINT_SETTING_COLOR_MODE_INTENT = "lf_print_color_mode_intent";
    private static final String PREF_PRINT_SETTING_PRINT_PURPOSE = "lf_print_resolution_print_purpose";

    @SaveFunction(key = PREF_PRINT_SETTING_COPIES, defInt = 1)
    private int mCopies = 1;

    /**
     * A new object starts at -1, which differs from the annotation's defInt of 0xFFFF; code
     * comparing against "unset" must allow for both values. mQuality likewise starts at 1 while
     * its annotation default is 0xFFFF.
     */
    @SaveFunction(key = PREF_PRINT_SETTING_PAPER_SIZE, defInt = 0xFFFF)
    private int mSize = -1;

    @SaveFunction(key = PREF_PRINT_SETTING_PAPER_ORIENT, defInt = 0xFFFF)
    private int mOrient = -1;

    @SaveFunction(key = PREF_PRINT_SETTING_CUSTOM_WIDTH, defInt = 0xFFFF)
    private int mCustomWidth = -1;

    @SaveFunction(key = PREF_PRINT_SETTING_CUSTOM_HEIGHT, defInt = 0xFFFF)
    private int mCustomHeight = -1;

    @SaveFunction(key = PREF_PRINT_SETTING_BORDER, defInt = 0xFFFF)
    private int mBorder = -1;

    @SaveFunction(key = PREF_PRINT_SETTING_COLOR, defInt = 0xFFFF)
    private int mColor = -1;

    @SaveFunction(key = PREF_PRINT_SETTING_QUALITY, defInt = 0xFFFF)
    private int mQuality = 1;

    @SaveFunction(key = PREF_PRINT_SETTING_INPUT_BIN, defInt = 0xFFFF)
    private int mInputBin = -1;

    @SaveFunction(key = PREF_PRINT_SETTING_IMAGE_ROTATE, defInt = 0x0002)
    private int mImageRotate = 0x0002;

    @SaveFunction(key = PREF_PRINT_SETTING_FIT_PAGE, defInt = 0xFFFF)
    private int mFitPage = -1;

    @SaveFunction(key = PREF_PRINT_SETTING_RESOLUTION, defInt = 0x0001)
    private int mResolution = 0x0001;

    @SaveFunction(key = PREF_PRINT_SETTING_ROLLFIT, defInt = 0xFFFF)
    private int mRollFit = -1;

    @SaveFunction(key = PREF_PRINT_SETTING_PAPER_SAVE, defInt = 0xFFFF)
    private int mPaperSave = 0xFFFF;

    @SaveFunction(key = PREF_PRINT_SETTING_GRAY_SCALE_THROUGH, defInt = 0xFFFF)
    private int mGrayScaleThroughMode = 0xFFFF;

    @SaveFunction(key = PREF_PRINT_SETTING_COLOR_MODE_INTENT, defInt = 0xFFFF)
    private int mColorModeIntent = 0xFFFF;

    /**
     * These fields have no setters in this class, so they keep their initial values unless the
     * copy constructor brings values in from another instance.
     */
    private int mPaperGap = 1;
    private int mLoadMediaType = 1;
    private int mMultiTrayType = 0xffff;
    private int mMultiTrayPos = 0xffff;
    private int mQualityDetail = 0xffff;
    private int mCustomPaperType = 0xffff;
    private boolean mAutoRotateSet = true;

    private int mPrintAreaLeft = 0;
    private int mPrintAreaTop = 0;
    private int mPrintAreaWidth = 0;
    private int mPrintAreaHeight = 0;

    /**
     * Stored as a long, unlike the other sizes, and not annotated for saving.
     */
    private long mRollPaperWidth = 0;
    private int mCustomheightRecommented = 0;
    @SaveFunction(key = PREF_PRINT_SETTING_PRINT_PURPOSE, defInt = 0x0001)
    private int mPrintPurpose = 0x0001;

    /**
     * Only fixPaperSize writes this field; it stays 0 until a special size has been fixed.
     */
    private int mActualSizeOrRollFit = 0;

    private String mJobName = null;
    private String mUserName = null;
    private String mComputerName = null;
    private String mJobKey = null;

    /**
     * A separate boolean, not linked to the int mGrayScaleThroughMode.
     */
    private boolean mThroughMode = false;

    public LfPrintSettings() {
    }

    /**
     * Copies every instance field, so a settings object can be changed for one job without
     * altering the source. Some fields are assigned twice, which gives the same result as
     * assigning them once.
     */
    public LfPrintSettings(LfPrintSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("settings cannot be null");
        }

        this.mCopies = settings.mCopies;
        this.mSize = settings.mSize;
        this.mOrient = settings.mOrient;
        this.mCustomWidth = settings.mCustomWidth;
        this.mCustomHeight = settings.mCustomHeight;
        this.mCustomheightRecommented = settings.mCustomheightRecommented;
        this.mBorder = settings.mBorder;
        this.mColor = settings.mColor;
        this.mQuality = settings.mQuality;
        this.mInputBin = settings.mInputBin;
        this.mImageRotate = settings.mImageRotate;
        this.mFitPage = settings.mFitPage;
        this.mResolution = settings.mResolution;
        this.mRollFit = settings.mRollFit;
        this.mPaperGap = settings.mPaperGap;
        this.mLoadMediaType = settings.mLoadMediaType;
        this.mMultiTrayType = settings.mMultiTrayType;
        this.mMultiTrayPos = settings.mMultiTrayPos;
        this.mQualityDetail = settings.mQualityDetail;
        this.mCustomPaperType = settings.mCustomPaperType;
        this.mAutoRotateSet = settings.mAutoRotateSet;
        this.mPrintAreaLeft = settings.mPrintAreaLeft;
        this.mPrintAreaTop = settings.mPrintAreaTop;
        this.mPrintAreaWidth = settings.mPrintAreaWidth;
        this.mPrintAreaHeight = settings.mPrintAreaHeight;
        this.mRollPaperWidth = settings.mRollPaperWidth;
        this.mActualSizeOrRollFit = settings.mActualSizeOrRollFit;
        this.mPrintPurpose = settings.mPrintPurpose;

        // The strings are copied as references; String is immutable, so a later setter on either
        // object does not affect the other.
        this.mJobName = settings.mJobName;
        this.mUserName = settings.mUserName;
        this.mComputerName = settings.mComputerName;
        this.mJobKey = settings.mJobKey;

        this.mImageRotate = settings.mImageRotate;
        this.mFitPage = settings.mFitPage;

        this.mPaperSave = settings.mPaperSave;
        this.mGrayScaleThroughMode = settings.mGrayScaleThroughMode;
        this.mColorModeIntent = settings.mColorModeIntent;
        this.mThroughMode = settings.mThroughMode;

        this.mPrintAreaLeft = settings.mPrintAreaLeft;
        this.mPrintAreaTop = settings.mPrintAreaTop;
        this.mPrintAreaWidth = settings.mPrintAreaWidth;
        this.mPrintAreaHeight = settings.mPrintAreaHeight;
        this.mRollPaperWidth = settings.mRollPaperWidth;

        this.mRollFit = settings.mRollFit;
    }

    public void setRollPaperWidth(long rollPaperWidth) {
        mRollPaperWidth = rollPaperWidth;
    }

    public long getRollPaperWidth() {
        return mRollPaperWidth;
    }

    /**
     * When mSize holds ACTUAL_SIZE or ROLL_FIT_EXPAND, that value is saved in mActualSizeOrRollFit
     * and mSize becomes 0x0051. For example, mSize = ROLL_FIT_EXPAND leaves
     * getActualSizeOrRollFit() returning ROLL_FIT_EXPAND and getSize() returning 0x0051. Any other
     * size leaves both fields unchanged, including a value saved by an earlier call.
     */
    public void fixPaperSize() {
        if (mSize == LfSettingUtil.ACTUAL_SIZE || mSize == LfSettingUtil.ROLL_FIT_EXPAND) {
            mActualSizeOrRollFit = mSize;
            mSize = 0x0051;
        }
    }

    public int getActualSizeOrRollFit() {
        return mActualSizeOrRollFit;
    }

    public int getGrayScaleThroughMode() {
        return mGrayScaleThroughMode;
    }

    public void setPrefPrintSettingGrayScaleThrough(int flag) {
        mGrayScaleThroughMode = flag;
    }

    public int getpaperSave() {
        return mPaperSave;
    }

    public void setPaperSave(int flag) {
        mPaperSave = flag;
    }

    /**
     * An explicitly set intent wins; otherwise the value is derived from mColor: 1 gives 2, 2
     * gives 5, and anything else gives 0xFFFF. For example, with the intent unset and mColor = 2,
     * the result is 5. Calling setColorModeIntent(0xFFFF) switches back to this derivation.
     */
    public int getColorModeIntent() {
        if (mColorModeIntent != 0xFFFF) {
            return mColorModeIntent;
        }

        if (mColor == 1) {
            return 2;
        }
        if (mColor == 2) {
            return 5;
        }

        return 0xFFFF;
    }

    public void setColorModeIntent(int flag) {
        mColorModeIntent = flag;
    }

    public int getPrintPurpose() {
        return mPrintPurpose;
    }

    public void setPrintPurpose(int value) {
        mPrintPurpose = value;
    }
    public int getPrintAreaLeft() {return mPrintAreaLeft;}
    public int getPrintAreaTop() {return mPrintAreaTop;}
    public int getPrintAreaWidth() {return mPrintAreaWidth;}
    public int getPrintAreaHeight() {return mPrintAreaHeight;}

    /**
     * Replaces all four values at once; nothing checks that width or height is positive.
     */
    public void setPrintArea(int left, int top, int width, int height) {
        mPrintAreaLeft = left;
        mPrintAreaTop = top;
        mPrintAreaWidth = width;
        mPrintAreaHeight = height;
    }

    /**
     * Swaps only width and height; left and top stay as they are, so a rotated area keeps its
     * origin.
     */
    public void rotatePrintArea() {
        int temp_width = mPrintAreaWidth;
        int temp_height = mPrintAreaHeight;

        mPrintAreaWidth = temp_height;
        mPrintAreaHeight = temp_width;
    }

    /**
     * Swaps the custom dimensions, so 2000 by 3000 becomes 3000 by 2000; mCustomheightRecommented
     * is not changed.
     */
    public void rotateCustomPaper() {
        int temp_width = mCustomWidth;
        int temp_height = mCustomHeight;

        mCustomWidth = temp_height;
        mCustomHeight = temp_width;
    }

    public void setRollFit(int value) {mRollFit = value;}
    public int getRollFit() {return mRollFit;}

    public int getCustomPaperType() {return mCustomPaperType;}

    public int getQualityDetail() {return mQualityDetail;}

    public int getMultiTrayPos() {return mMultiTrayPos;}

    public int getMultiTrayType() {return mMultiTrayType;}

    public int getLoadMediaType() {return mLoadMediaType;}

    public int getCopies() {
        return mCopies;
    }

    public void setCopies(int copies) {
        mCopies = copies;
    }

    public int getSize() {
        return mSize;
    }

    public int getOrient() {
        return mOrient;
    }

    public int getCustomWidth() {
        return mCustomWidth;
    }

    public int getCustomHeight() {return mCustomHeight;}

    /**
     * Sets size and orientation together; the custom width and height are left untouched.
     */
    public void setDefinedSize(int size, int orientation) {
        mSize = size;
        mOrient = orientation;
    }

    public void setCustomSize(int width, int height) {
        mCustomWidth = width;
        mCustomHeight = height;
    }

    public int getPaperGap() {
        return mPaperGap;
    }

    public int getBorder() {
        return mBorder;
    }

    public void setBorder(int border) {
        mBorder = border;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getQuality() {
        return mQuality;
    }

    public void setQuality(int quality) {
        mQuality = quality;
    }

    public int getInputBin() {
        return mInputBin;
    }

    /**
     * Unlike setDefinedSize, this leaves the orientation unchanged.
     */
    public void setSize(int size) {
        mSize = size;
    }

    public void setInputBin(int inputBin) {
        mInputBin = inputBin;
    }

    public int getImageRotate() {
        return mImageRotate;
    }

    public void setImageRotate(int imageRotate) {
        mImageRotate = imageRotate;
    }

    public int getFitPage() {
        return mFitPage;
    }

    public void setFitPage(int fitPage) {
        mFitPage = fitPage;
    }

    public int getResolution() {
        return mResolution;
    }

    public void setResolution(int resolution) {
        mResolution = resolution;
    }

    public void setOrient(int orient) {
        this.mOrient = orient;
    }

    public String getJobName() { return mJobName; }
    public String getUserName() { return mUserName; }
    public String getComputerName() { return mComputerName; }

    public void setComputerName(String computerName) { mComputerName = computerName; }
    public void setUserName(String userName) { mUserName = userName; }
    public void setJobName(String jobName) { mJobName = jobName; }
    public void setJobKey(String jobKey) { mJobKey = jobKey; }

    public String getJobKey() { return mJobKey; }

    public void setAutoRotateSet(boolean val) { mAutoRotateSet = val;}
    public boolean getAutoRotateSet() {return mAutoRotateSet;}

    public void setThroughMode(boolean val) {mThroughMode = val;}
    public boolean getThroughMode() {return mThroughMode;}

    public void setCustomheightRecommented(int value) {mCustomheightRecommented = value;}
    public int getCustomheightRecommented() {return mCustomheightRecommented;}

    /**
     * Returns a fixed value that no field or setter can change, and the copy constructor has
     * nothing to copy for it; getMediaType and getMismatchMode below work the same way.
     */
    public int getDuplex() {
        return 0xffff;
    }

    public int getMediaType() {
        return 0x1b;
    }

    public int getMismatchMode() {
        return 0x0001;
    }
}
