/*
 * Carries one set of print settings as 32 int fields, each named like the element CLSSXml reads or
 * writes for it, with 65535 (0xffff) meaning not given. A new object starts with every field at
 * 65535 through init, set fills all of them at once, and CLSSXml.fill overwrites only the fields
 * that appear in the reply node it is given. When sent through CLSSSetConfigurationParam,
 * CLSSXml.write emits every field, since an int is never null, so unset settings go out as 65535
 * rather than being left out.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * Print settings: those of a configuration reply, or those a job sends with SetConfiguration. 65535 = not given.
 * Every field is saved with the printer (@SaveDevice), so a saved or copied printer keeps it.
 */
public class CLSSPrintSettingsInfo {
    /**
     * Element and saved key are both papersize; a reply value is parsed with Integer.parseInt, so
     * non-numeric text fails the whole fill.
     */
    @SaveDevice(key = "papersize")
    public int papersize;
    @SaveDevice(key = "mediatype")
    public int mediatype;
    @SaveDevice(key = "borderlessprint")
    public int borderlessprint;
    @SaveDevice(key = "colormode")
    public int colormode;
    @SaveDevice(key = "duplexprint")
    public int duplexprint;
    @SaveDevice(key = "printquality")
    public int printquality;
    @SaveDevice(key = "inputbin")
    public int inputbin;
    @SaveDevice(key = "papergap")
    public int papergap;
    @SaveDevice(key = "loadmediatype")
    public int loadmediatype;
    @SaveDevice(key = "multitraytype")
    public int multitraytype;
    @SaveDevice(key = "multitraypos")
    public int multitraypos;
    @SaveDevice(key = "qualitydetail")
    public int qualitydetail;
    @SaveDevice(key = "custompapertype")
    public int custompapertype;
    @SaveDevice(key = "printpurpose")
    public int printpurpose;
    @SaveDevice(key = "printcolormodeintent")
    public int printcolormodeintent;
    @SaveDevice(key = "paperorient")
    public int paperorient;
    /**
     * The four print-area values each keep 65535 on their own, so a caller may get some of them
     * and not others; check each before use.
     */
    @SaveDevice(key = "printarea_left")
    public int printarea_left;
    @SaveDevice(key = "printarea_top")
    public int printarea_top;
    @SaveDevice(key = "printarea_width")
    public int printarea_width;
    @SaveDevice(key = "printarea_height")
    public int printarea_height;
    @SaveDevice(key = "rollfit")
    public int rollfit;
    @SaveDevice(key = "papersave")
    public int papersave;
    @SaveDevice(key = "grayscalethroughmode")
    public int grayscalethroughmode;
    @SaveDevice(key = "imagerotate")
    public int imagerotate;
    @SaveDevice(key = "fitpage")
    public int fitpage;
    @SaveDevice(key = "renderingresolution")
    public int renderingresolution;
    /**
     * Custom size is a single int here, while CLSSInputbinInfo holds custom widths as long[]; a
     * reply value above Integer.MAX_VALUE makes fill throw.
     */
    @SaveDevice(key = "papersize_custom_width")
    public int papersize_custom_width;
    @SaveDevice(key = "papersize_custom_height")
    public int papersize_custom_height;
    @SaveDevice(key = "photoimagecorrection")
    public int photoimagecorrection;
    @SaveDevice(key = "photosharpness")
    public int photosharpness;
    @SaveDevice(key = "printscaling")
    public int printscaling;
    @SaveDevice(key = "borderlessextension")
    public int borderlessextension;

    /**
     * Calling init here makes a fresh object read as not given rather than as Java's default 0.
     */
    public CLSSPrintSettingsInfo() {
        init();
    }

    /** Resets every field to "not given". */
    public void init() {
        // 65535 is the largest unsigned 16-bit value; a caller testing for not given must compare
        // against exactly this number.
        papersize = 65535;
        mediatype = 65535;
        borderlessprint = 65535;
        colormode = 65535;
        duplexprint = 65535;
        printquality = 65535;
        inputbin = 65535;
        papergap = 65535;
        loadmediatype = 65535;
        multitraytype = 65535;
        multitraypos = 65535;
        qualitydetail = 65535;
        custompapertype = 65535;
        printpurpose = 65535;
        printcolormodeintent = 65535;
        paperorient = 65535;
        printarea_left = 65535;
        printarea_top = 65535;
        printarea_width = 65535;
        printarea_height = 65535;
        rollfit = 65535;
        papersave = 65535;
        grayscalethroughmode = 65535;
        imagerotate = 65535;
        fitpage = 65535;
        renderingresolution = 65535;
        papersize_custom_width = 65535;
        papersize_custom_height = 65535;
        photoimagecorrection = 65535;
        photosharpness = 65535;
        printscaling = 65535;
        // A field added to the class must also be reset here, or new objects leave it at 0 instead
        // of 65535.
        borderlessextension = 65535;
    }

    /** Sets all settings, in the order of the fields. */
    public void set(int papersize,
                    int mediatype,
                    int borderlessprint,
                    int colormode,
                    int duplexprint,
                    int printquality,
                    int inputbin,
                    int papergap,
                    int loadmediatype,
                    int multitraytype,
                    int multitraypos,
                    int qualitydetail,
                    int custompapertype,
                    int printpurpose,
                    int printcolormodeintent,
                    int paperorient,
                    int printarea_left,
                    int printarea_top,
                    int printarea_width,
                    int printarea_height,
                    int rollfit,
                    int papersave,
                    int grayscalethroughmode,
                    int imagerotate,
                    int fitpage,
                    int renderingresolution,
                    int papersize_custom_width,
                    int papersize_custom_height,
                    int photoimagecorrection,
                    int photosharpness,
                    int printscaling,
                    int borderlessextension) {
        // Arguments are positional and all int, so two swapped ones compile silently; for example
        // set(9, 4, ...) gives papersize 9 and mediatype 4. Every field is overwritten, so pass
        // 65535 for any setting that should read as not given.
        this.papersize = papersize;
        this.mediatype = mediatype;
        this.borderlessprint = borderlessprint;
        this.colormode = colormode;
        this.duplexprint = duplexprint;
        this.printquality = printquality;
        this.inputbin = inputbin;
        this.papergap = papergap;
        this.loadmediatype = loadmediatype;
        this.multitraytype = multitraytype;
        this.multitraypos = multitraypos;
        this.qualitydetail = qualitydetail;
        this.custompapertype = custompapertype;
        this.printpurpose = printpurpose;
        this.printcolormodeintent = printcolormodeintent;
        this.paperorient = paperorient;
        this.printarea_left = printarea_left;
        this.printarea_top = printarea_top;
        this.printarea_width = printarea_width;
        this.printarea_height = printarea_height;
        this.rollfit = rollfit;
        this.papersave = papersave;
        this.grayscalethroughmode = grayscalethroughmode;
        this.imagerotate = imagerotate;
        this.fitpage = fitpage;
        this.renderingresolution = renderingresolution;
        this.papersize_custom_width = papersize_custom_width;
        this.papersize_custom_height = papersize_custom_height;
        this.photoimagecorrection = photoimagecorrection;
        this.photosharpness = photosharpness;
        this.printscaling = printscaling;
        // No range checks: negative values and 65535 are stored exactly as given.
        this.borderlessextension = borderlessextension;
    }
}
