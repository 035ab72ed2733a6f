/*
 * Holds a CS printer's chosen print settings as plain ints, each with a SaveFunction key and a
 * default used for saving and loading. IjCsPrinter fills the fields in applyDefaultPrintSettings
 * and checks them in isPrintableSettings. CsPrintJob.getClssPrintSettings passes the getters'
 * values on. The setters store any int; values are checked elsewhere, copies also by the create
 * strategy.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrintSettings;

/**
 * Print settings of a CS printer, in CLSS setting values. -1 = not chosen yet (the printer's
 * defaults are applied then); 65535 = not specified (the printer decides).
 */
public class CsPrintSettings implements PrintSettings {

    /**
     * For every field here defInt equals the initializer, so a new object and the saved default
     * agree. Unlike 65535, -1 is not skipped by isPrintableSettings, so a value left at -1 passes
     * only if the capability offers -1.
     */
    @SaveFunction(key = "cs_print_media", defInt = -1)
    private int mMedia = -1;

    @SaveFunction(key = "cs_print_size", defInt = -1)
    private int mSize = -1;

    @SaveFunction(key = "cs_print_duplex", defInt = -1)
    private int mDuplex = -1;

    @SaveFunction(key = "cs_print_border", defInt = -1)
    private int mBorder = -1;

    @SaveFunction(key = "cs_print_color", defInt = -1)
    private int mColor = -1;

    @SaveFunction(key = "cs_print_quality", defInt = -1)
    private int mQuality = -1;

    @SaveFunction(key = "cs_print_input_bin", defInt = -1)
    private int mInputBin = -1;

    @SaveFunction(key = "cs_print_paper_gap", defInt = -1)
    private int mPaperGap = -1;

    @SaveFunction(key = "cs_print_load_media_type", defInt = -1)
    private int mLoadMediaType = -1;

    @SaveFunction(key = "cs_print_multi_tray_type", defInt = -1)
    private int mMultiTrayType = -1;

    @SaveFunction(key = "cs_print_multi_tray_pos", defInt = -1)
    private int mMultiTrayPos = -1;

    /**
     * Copies start at 1. CsPrintJobCreateStrategy refuses 0 or less, and isPrintableSettings
     * refuses anything below 1.
     */
    @SaveFunction(key = "cs_print_copies", defInt = 1)
    private int mCopies = 1;

    /**
     * 0xFFFF is 65535, the not-specified value that isPrintableSettings skips and that
     * applyDefaultPrintSettings uses when the capability offers no list.
     */
    @SaveFunction(key = "cs_print_imagecorrection", defInt = 0xFFFF)
    private int mImagecorrection = 0xFFFF;

    @SaveFunction(key = "cs_print_sharpness", defInt = 0xFFFF)
    private int mSharpness = 0xFFFF;

    @SaveFunction(key = "cs_print_printscaling", defInt = 0xFFFF)
    private int mPrintscaling = 0xFFFF;

    @SaveFunction(key = "cs_print_borderlessextension", defInt = 0xFFFF)
    private int mBorderlessextension = 0xFFFF;

    /**
     * This field is read through getPrintColorModeIntent but written through setColorModeIntent;
     * the two names differ.
     */
    @SaveFunction(key = "cs_print_color_mode_intent", defInt = 0xFFFF)
    private int mColorModeIntent = 0xFFFF;

    public CsPrintSettings() {
    }

    public int getMedia() {
        return mMedia;
    }

    /**
     * No check here. applyDefaultPrintSettings stores only offered values or 65535, but a caller
     * may store anything, and only isPrintableSettings catches it.
     */
    public void setMedia(int media) {
        mMedia = media;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public int getDuplex() {
        return mDuplex;
    }

    public void setDuplex(int duplex) {
        mDuplex = duplex;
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

    public void setInputBin(int inputBin) {
        mInputBin = inputBin;
    }

    public int getPaperGap() {
        return mPaperGap;
    }

    public void setPaperGap(int paperGap) {
        mPaperGap = paperGap;
    }

    public int getLoadMediaType() {
        return mLoadMediaType;
    }

    public void setLoadMediaType(int loadMediaType) {
        mLoadMediaType = loadMediaType;
    }

    public int getMultiTrayType() {
        return mMultiTrayType;
    }

    public void setMultiTrayType(int multiTrayType) {
        mMultiTrayType = multiTrayType;
    }

    public int getMultiTrayPos() {
        return mMultiTrayPos;
    }

    public void setMultiTrayPos(int multiTrayPos) {
        mMultiTrayPos = multiTrayPos;
    }

    public int getCopies() {
        return mCopies;
    }

    /**
     * A value of 0 or below is stored as given; it is refused only when a job is created or the
     * settings are checked.
     */
    public void setCopies(int copies) {
        mCopies = copies;
    }

    public int getImagecorrection() {
        return mImagecorrection;
    }

    public void setImagecorrection(int imagecorrection) {
        mImagecorrection = imagecorrection;
    }

    public int getSharpness() {
        return mSharpness;
    }

    public void setSharpness(int sharpness) {
        mSharpness = sharpness;
    }

    public int getPrintscaling() {
        return mPrintscaling;
    }

    public void setPrintscaling(int printscaling) {
        mPrintscaling = printscaling;
    }

    public int getBorderlessextension() {
        return mBorderlessextension;
    }

    public void setBorderlessextension(int borderlessextension) {
        mBorderlessextension = borderlessextension;
    }

    public int getPrintColorModeIntent() {
        return mColorModeIntent;
    }

    public void setColorModeIntent(int colorModeIntent) {
        mColorModeIntent = colorModeIntent;
    }
}
