package canon.sdk.rendering;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the image directory tidy. Every file of a prepared image starts with its identifier
 * (PrintImage: a UUID, "asis_" before it for PNG) and goes on with a suffix such as "_orig.tmp",
 * "_thubmnail.jpg", ".bmp", ".jpg" or a piece number; "params.xml" and "params_tmp.xml" hold one
 * entry per identifier.
 */
public class ImageManager {

    private static final String TAG = "ImageManager";

    private static final String PARAMS_FILE = "params.xml";
    private static final String PARAMS_TMP_FILE = "params_tmp.xml";

    private static final Pattern IDENTIFIER = Pattern.compile(
            "^((?:asis_)?[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})");

    public static void createImageDir(Context context) throws IOException {
        FileUtil.getImageFilesDir(context);
    }

    /**
     * Deletes the files of every image whose preparation never saved its parameters (no entry in
     * params.xml), and drops the parameter entries of images that have no file left.
     */
    public static void cleanUnusedImages(Context context) throws IOException, CAPException {
        final File dir = FileUtil.getImageFilesDir(context);
        final Set<String> used = SVG.getImageParamIds(dir.getAbsolutePath(), PARAMS_FILE);
        final Map<String, List<File>> images = listImages(dir);

        for (Map.Entry<String, List<File>> image : images.entrySet()) {
            if (!used.contains(image.getKey())) {
                delete(image.getValue());
            }
        }
        used.retainAll(images.keySet());
        retainParams(dir, used);
    }

    /**
     * Keeps the maxSize images changed last and deletes the files and parameter entries of all the
     * others; 0 deletes every image.
     */
    public static void cleanUp(Context context, int maxSize) throws IOException, CAPException {
        final File dir = FileUtil.getImageFilesDir(context);
        final Map<String, List<File>> images = listImages(dir);

        final List<String> ids = new ArrayList<>(images.keySet());
        final Map<String, Long> changed = new HashMap<>();
        for (String id : ids) {
            long last = 0;
            for (File file : images.get(id)) {
                last = Math.max(last, file.lastModified());
            }
            changed.put(id, last);
        }
        // newest first
        Collections.sort(ids, (a, b) -> Long.compare(changed.get(b), changed.get(a)));

        final Set<String> kept = new HashSet<>();
        for (int i = 0; i < ids.size(); i++) {
            if (i < maxSize) {
                kept.add(ids.get(i));
            } else {
                delete(images.get(ids.get(i)));
            }
        }
        SDKCustomLog.d(TAG, "cleanUp: kept " + kept.size() + " of " + ids.size() + " images");
        retainParams(dir, kept);
    }

    private static Map<String, List<File>> listImages(File dir) {
        final Map<String, List<File>> images = new HashMap<>();
        final File[] files = dir.listFiles();
        if (files == null) {
            return images;
        }
        for (File file : files) {
            final Matcher matcher = IDENTIFIER.matcher(file.getName());
            if (file.isFile() && matcher.find()) {
                List<File> list = images.get(matcher.group(1));
                if (list == null) {
                    list = new ArrayList<>();
                    images.put(matcher.group(1), list);
                }
                list.add(file);
            }
        }
        return images;
    }

    private static void retainParams(File dir, Set<String> ids) throws IOException, CAPException {
        SVG.retainImageParams(dir.getAbsolutePath(), PARAMS_FILE, ids);
        SVG.retainImageParams(dir.getAbsolutePath(), PARAMS_TMP_FILE, ids);
    }

    private static void delete(List<File> files) {
        for (File file : files) {
            if (!file.delete()) {
                SDKCustomLog.d(TAG, "Failed to delete " + file.getPath());
            }
        }
    }
}
