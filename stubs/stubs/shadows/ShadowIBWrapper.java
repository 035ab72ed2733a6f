/*
 * Stands in for the maker's native image-correction library "ibhandler", the natives of
 * canon.sdk.imageprocessing.IBWrapper (jIbh*), which cannot be had. A Java engine on pixel
 * arrays does the work instead, so that it gives real pixels in every graphics mode.
 *
 * The engine keeps one session per image identifier, from jIbhSetup until jIbhFreeAllMemory:
 * - setup reads the raw original written by canon.sdk.rendering.Bmp (its format is written down
 *   there, and read with Bmp.loadRaw) and remembers the output paths, the preview size and the
 *   JPEG quality;
 * - four functions, each with its own history of settings: auto image fix (grey-world white
 *   balance when expWB, a contrast stretch per channel when cr and on the luminance otherwise, a
 *   brightening step per tap, red-eye removal when autoRedEye), red-eye removal (level 0-10:
 *   strongly red pixels lose their red), sepia (level 0-10: blend towards the sepia tone) and art
 *   filter (filterNo 0 none, 1 monochrome, 2 vivid, 3 posterize, 4 negative);
 *   transID 0 sets new parameters, 1 goes back one setting, 2 forward one; back and forward
 *   with nothing there fail; the getters tell the current setting and IsBackOK, IsForwardOK and
 *   IsFuncOn (level or filter above 0; auto fix once set);
 * - execNormal scales the original to the preview size (the shorter edge becomes image_size, or
 *   the longer one unless use_big_longside is 1; never enlarged), applies auto fix, red-eye,
 *   sepia and the art filter in that order, writes path_imageset as JPEG and calls back
 *   IBWrapper.jSetOutputJpegPath; execFinal does the same at full size into path_disp as BMP;
 * - the size limits: edges of IMAGE_SIZE_MIN to JPEG_DIMENSION_MAX pixels.
 */
package stubs.shadows;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import canon.sdk.imageprocessing.IBWrapper;
import canon.sdk.rendering.Bmp;
import canon.sdk.rendering.CAPException;

@Implements(value = IBWrapper.class, isInAndroidSdk = false)
public class ShadowIBWrapper {

    static final int IMAGE_SIZE_MIN = 16;
    static final int JPEG_DIMENSION_MAX = 65500;
    static final int LEVEL_MAX = 10;
    static final int FILTER_MAX = 4;

    static final int TRANS_SET = 0;
    static final int TRANS_BACK = 1;
    static final int TRANS_FORWARD = 2;

    private static final Map<String, Session> sessions = new HashMap<>();

    @Resetter
    public static synchronized void reset() {
        sessions.clear();
    }

    @Implementation
    protected boolean jIbhSetup(String id, int max_size_w, int max_size_h, String path_orig, String path_disp, String path_imageset, double image_size, int use_big_longside, int jpg_qualty) {
        if (id == null || path_orig == null || path_disp == null || path_imageset == null
                || !withinLimits(max_size_w) || !withinLimits(max_size_h)
                || image_size <= 0 || jpg_qualty < 0 || jpg_qualty > 100) {
            return false;
        }
        final Bitmap original;
        try {
            original = Bmp.loadRaw(path_orig, max_size_w, max_size_h);
        } catch (CAPException | IOException e) {
            return false;
        }
        final Session session = new Session(original, path_disp, path_imageset, image_size, use_big_longside, jpg_qualty);
        synchronized (ShadowIBWrapper.class) {
            final Session old = sessions.put(id, session);
            if (old != null) {
                old.original.recycle();
            }
        }
        return true;
    }

    @Implementation
    protected boolean jIbhExecNormal(String id) {
        final Session s = session(id);
        if (s == null) {
            return false;
        }
        final int w = s.original.getWidth();
        final int h = s.original.getHeight();
        final double edge = s.useBigLongside == 1 ? Math.min(w, h) : Math.max(w, h);
        final double scale = Math.min(1.0, s.imageSize / edge);
        final Bitmap preview = Bitmap.createScaledBitmap(s.original,
                Math.max(1, (int) Math.round(w * scale)), Math.max(1, (int) Math.round(h * scale)), true);
        final Bitmap result = s.apply(preview);
        try (OutputStream out = new FileOutputStream(s.pathImageset)) {
            if (!result.compress(Bitmap.CompressFormat.JPEG, s.jpegQuality, out)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        } finally {
            result.recycle();
            if (preview != s.original) {
                preview.recycle();
            }
        }
        IBWrapper.jSetOutputJpegPath(s.pathImageset);
        return true;
    }

    @Implementation
    protected boolean jIbhExecFinal(String id) {
        final Session s = session(id);
        if (s == null) {
            return false;
        }
        final Bitmap result = s.apply(s.original);
        try {
            Bmp.saveBitmap(result, s.pathDisp);
            return true;
        } catch (CAPException e) {
            return false;
        } finally {
            result.recycle();
        }
    }

    @Implementation
    protected boolean jIbhSetAutoImageFixParam(String id, int transID, boolean autoRedEyeFlag, boolean expWBFlag, boolean crFlag, int _tapCnt) {
        final Session s = session(id);
        if (s == null || _tapCnt < 0) {
            return false;
        }
        synchronized (s) {
            return s.autoFix.move(transID, new int[]{autoRedEyeFlag ? 1 : 0, expWBFlag ? 1 : 0, crFlag ? 1 : 0, _tapCnt});
        }
    }

    @Implementation
    protected boolean jIbhSetAutoRedeyeRemovalParam(String id, int transID, int level) {
        return setLevel(id, transID, level, LEVEL_MAX, Session.RED_EYE);
    }

    @Implementation
    protected boolean jIbhSetArtFilterParam(String id, int transID, int filterNo) {
        return setLevel(id, transID, filterNo, FILTER_MAX, Session.ART_FILTER);
    }

    @Implementation
    protected boolean jIbhSetSepiaTransParam(String id, int transID, int level) {
        return setLevel(id, transID, level, LEVEL_MAX, Session.SEPIA);
    }

    @Implementation
    protected boolean jIbhGetAutoImageFixParam(String id, int[] rtn) {
        final Session s = session(id);
        if (s == null || rtn == null || rtn.length < 5) {
            return false;
        }
        synchronized (s) {
            final int[] current = s.autoFix.current();
            rtn[0] = current == null ? 0 : current[0];
            rtn[1] = current == null ? 0 : current[1];
            rtn[2] = s.autoFix.canGoBack() ? 1 : 0;
            rtn[3] = s.autoFix.canGoForward() ? 1 : 0;
            rtn[4] = current != null ? 1 : 0;
        }
        return true;
    }

    @Implementation
    protected boolean jIbhGetAutoRedeyeRemovalParam(String id, int[] rtn) {
        return getLevel(id, rtn, Session.RED_EYE);
    }

    @Implementation
    protected boolean jIbhGetArtFilterParam(String id, int[] rtn) {
        return getLevel(id, rtn, Session.ART_FILTER);
    }

    @Implementation
    protected int jIbhGetCIBImageSizeMIN() {
        return IMAGE_SIZE_MIN;
    }

    @Implementation
    protected int jIbhGetJpegDimensionMAX() {
        return JPEG_DIMENSION_MAX;
    }

    @Implementation
    protected void jIbhFreeAllMemory() {
        synchronized (ShadowIBWrapper.class) {
            for (Session s : sessions.values()) {
                s.original.recycle();
            }
            sessions.clear();
        }
    }

    private static boolean withinLimits(int edge) {
        return edge >= IMAGE_SIZE_MIN && edge <= JPEG_DIMENSION_MAX;
    }

    private static synchronized Session session(String id) {
        return sessions.get(id);
    }

    private static boolean setLevel(String id, int transID, int value, int max, int function) {
        final Session s = session(id);
        if (s == null || value < 0 || value > max) {
            return false;
        }
        synchronized (s) {
            return s.levels[function].move(transID, new int[]{value});
        }
    }

    private static boolean getLevel(String id, int[] rtn, int function) {
        final Session s = session(id);
        if (s == null || rtn == null || rtn.length < 4) {
            return false;
        }
        synchronized (s) {
            final History history = s.levels[function];
            final int value = history.current() == null ? 0 : history.current()[0];
            rtn[0] = value;
            rtn[1] = history.canGoBack() ? 1 : 0;
            rtn[2] = history.canGoForward() ? 1 : 0;
            rtn[3] = value > 0 ? 1 : 0;
        }
        return true;
    }

    /**
     * The settings one function has had; the first is "not set" (null).
     */
    static class History {
        private final List<int[]> states = new ArrayList<>();
        private int cursor = 0;

        History() {
            states.add(null);
        }

        boolean move(int transID, int[] params) {
            switch (transID) {
                case TRANS_SET:
                    while (states.size() > cursor + 1) {
                        states.remove(states.size() - 1);
                    }
                    states.add(params);
                    cursor++;
                    return true;
                case TRANS_BACK:
                    if (!canGoBack()) {
                        return false;
                    }
                    cursor--;
                    return true;
                case TRANS_FORWARD:
                    if (!canGoForward()) {
                        return false;
                    }
                    cursor++;
                    return true;
                default:
                    return false;
            }
        }

        int[] current() {
            return states.get(cursor);
        }

        boolean canGoBack() {
            return cursor > 0;
        }

        boolean canGoForward() {
            return cursor < states.size() - 1;
        }
    }

    static class Session {
        static final int RED_EYE = 0;
        static final int SEPIA = 1;
        static final int ART_FILTER = 2;

        final Bitmap original;
        final String pathDisp;
        final String pathImageset;
        final double imageSize;
        final int useBigLongside;
        final int jpegQuality;

        final History autoFix = new History();
        final History[] levels = {new History(), new History(), new History()};

        Session(Bitmap original, String pathDisp, String pathImageset, double imageSize, int useBigLongside, int jpegQuality) {
            this.original = original;
            this.pathDisp = pathDisp;
            this.pathImageset = pathImageset;
            this.imageSize = imageSize;
            this.useBigLongside = useBigLongside;
            this.jpegQuality = jpegQuality;
        }

        /**
         * @return a new bitmap: src with the current settings applied
         */
        synchronized Bitmap apply(Bitmap src) {
            final int w = src.getWidth();
            final int h = src.getHeight();
            final int[] px = new int[w * h];
            src.getPixels(px, 0, w, 0, 0, w, h);

            final int[] fix = autoFix.current();
            if (fix != null) {
                autoImageFix(px, fix[1] == 1, fix[2] == 1, fix[3]);
                if (fix[0] == 1) {
                    redEye(px, LEVEL_MAX);
                }
            }
            final int[] redEye = levels[RED_EYE].current();
            if (redEye != null && redEye[0] > 0) {
                redEye(px, redEye[0]);
            }
            final int[] sepia = levels[SEPIA].current();
            if (sepia != null && sepia[0] > 0) {
                sepia(px, sepia[0]);
            }
            final int[] art = levels[ART_FILTER].current();
            if (art != null && art[0] > 0) {
                artFilter(px, art[0]);
            }

            final Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            out.setPixels(px, 0, w, 0, 0, w, h);
            return out;
        }
    }

    static void autoImageFix(int[] px, boolean expWB, boolean cr, int tapCnt) {
        if (expWB) {
            long sr = 0, sg = 0, sb = 0;
            for (int p : px) {
                sr += r(p);
                sg += g(p);
                sb += b(p);
            }
            final double mr = Math.max(1, sr / (double) px.length);
            final double mg = Math.max(1, sg / (double) px.length);
            final double mb = Math.max(1, sb / (double) px.length);
            final double grey = (mr + mg + mb) / 3;
            for (int i = 0; i < px.length; i++) {
                px[i] = rgb(r(px[i]) * grey / mr, g(px[i]) * grey / mg, b(px[i]) * grey / mb);
            }
        }

        final int[][] lut = new int[3][];
        if (cr) {
            final int[][] hist = new int[3][256];
            for (int p : px) {
                hist[0][r(p)]++;
                hist[1][g(p)]++;
                hist[2][b(p)]++;
            }
            for (int c = 0; c < 3; c++) {
                lut[c] = stretch(hist[c], px.length, tapCnt);
            }
        } else {
            final int[] hist = new int[256];
            for (int p : px) {
                hist[luma(p)]++;
            }
            lut[0] = lut[1] = lut[2] = stretch(hist, px.length, tapCnt);
        }
        for (int i = 0; i < px.length; i++) {
            px[i] = rgb(lut[0][r(px[i])], lut[1][g(px[i])], lut[2][b(px[i])]);
        }
    }

    /**
     * @return the table that maps the 0.5% and 99.5% points of the histogram to 0 and 255, then
     * brightens by one gamma step per tap
     */
    private static int[] stretch(int[] hist, int total, int tapCnt) {
        final int clip = total / 200;
        int lo = 0;
        for (int n = 0; lo < 255 && n + hist[lo] <= clip; lo++) {
            n += hist[lo];
        }
        int hi = 255;
        for (int n = 0; hi > 0 && n + hist[hi] <= clip; hi--) {
            n += hist[hi];
        }
        if (hi <= lo) {
            lo = 0;
            hi = 255;
        }
        final double gamma = 1.0 / (1.0 + 0.1 * tapCnt);
        final int[] lut = new int[256];
        for (int v = 0; v < 256; v++) {
            final double t = Math.min(1.0, Math.max(0.0, (v - lo) / (double) (hi - lo)));
            lut[v] = (int) Math.round(255 * Math.pow(t, gamma));
        }
        return lut;
    }

    static void redEye(int[] px, int level) {
        final double strength = level / (double) LEVEL_MAX;
        for (int i = 0; i < px.length; i++) {
            final int r = r(px[i]);
            final int g = g(px[i]);
            final int b = b(px[i]);
            if (r >= 80 && r > 1.6 * Math.max(g, b)) {
                px[i] = rgb(r + strength * ((g + b) / 2.0 - r), g, b);
            }
        }
    }

    static void sepia(int[] px, int level) {
        final double strength = level / (double) LEVEL_MAX;
        for (int i = 0; i < px.length; i++) {
            final int r = r(px[i]);
            final int g = g(px[i]);
            final int b = b(px[i]);
            final double sr = 0.393 * r + 0.769 * g + 0.189 * b;
            final double sg = 0.349 * r + 0.686 * g + 0.168 * b;
            final double sb = 0.272 * r + 0.534 * g + 0.131 * b;
            px[i] = rgb(r + strength * (sr - r), g + strength * (sg - g), b + strength * (sb - b));
        }
    }

    static void artFilter(int[] px, int filterNo) {
        for (int i = 0; i < px.length; i++) {
            final int r = r(px[i]);
            final int g = g(px[i]);
            final int b = b(px[i]);
            final int y = luma(px[i]);
            switch (filterNo) {
                case 1: // monochrome
                    px[i] = rgb(y, y, y);
                    break;
                case 2: // vivid: saturation x1.5
                    px[i] = rgb(y + 1.5 * (r - y), y + 1.5 * (g - y), y + 1.5 * (b - y));
                    break;
                case 3: // posterize: 4 levels per channel
                    px[i] = rgb(r / 64 * 85, g / 64 * 85, b / 64 * 85);
                    break;
                case 4: // negative
                    px[i] = rgb(255 - r, 255 - g, 255 - b);
                    break;
                default:
                    break;
            }
        }
    }

    private static int r(int p) {
        return (p >> 16) & 0xFF;
    }

    private static int g(int p) {
        return (p >> 8) & 0xFF;
    }

    private static int b(int p) {
        return p & 0xFF;
    }

    private static int luma(int p) {
        return (299 * r(p) + 587 * g(p) + 114 * b(p)) / 1000;
    }

    private static int rgb(double r, double g, double b) {
        return 0xFF000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
