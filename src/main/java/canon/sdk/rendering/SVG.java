package canon.sdk.rendering;

import android.graphics.RectF;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What the SVG pages need of the prepared images: the pieces an image is split into, and the
 * size of each image, kept by identifier in a parameter file of the image directory.
 *
 * <p>A parameter file ("params.xml", "params_tmp.xml") holds one entry per identifier:
 * <pre>
 * &lt;images&gt;
 *   &lt;image id="&lt;identifier&gt;" width="&lt;px&gt;" height="&lt;px&gt;"/&gt;
 * &lt;/images&gt;
 * </pre>
 */
public class SVG {

    private static final String TAG = "SVG";

    /** Pixels in one piece on a device with more than 1.5 GiB of RAM. */
    private static final int PIECE_PIXELS = 8000000;
    /** Pixels in one piece on a device with at most 1.5 GiB of RAM. */
    private static final int PIECE_PIXELS_LOW_MEMORY = 4000000;
    static final float LOW_MEMORY_RAM_SIZE = 1.6106127E9F;

    private static final String TAG_IMAGES = "images";
    private static final String TAG_IMAGE = "image";
    private static final String ATTR_ID = "id";
    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_HEIGHT = "height";

    /**
     * Cuts the rectangle into full-width bands from the top, each of at most the pixel budget
     * that ramSize allows; the last band takes what is left.
     *
     * @return the bands, in order from the top; one band when the whole rectangle fits
     */
    public static RectF[] splitRect(float x, float y, float w, float h, float ramSize) {
        final int budget = ramSize <= LOW_MEMORY_RAM_SIZE ? PIECE_PIXELS_LOW_MEMORY : PIECE_PIXELS;
        final float bandHeight = Math.max(1F, (float) Math.floor(budget / Math.max(1F, w)));
        final int count = Math.max(1, (int) Math.ceil(h / bandHeight));

        final RectF[] bands = new RectF[count];
        for (int i = 0; i < count; i++) {
            final float top = y + i * bandHeight;
            final float bottom = Math.min(y + h, top + bandHeight);
            bands[i] = new RectF(x, top, x + w, bottom);
        }
        return bands;
    }

    /**
     * Records the size of the image in the parameter file fileName of dir, replacing the entry the
     * identifier had.
     */
    public static synchronized void saveImageParams(String dir, String id, String fileName, int w, int h) throws IOException, CAPException {
        final File file = new File(dir, fileName);
        final Map<String, int[]> params = readParams(file);
        params.put(id, new int[]{w, h});
        writeParams(file, params);
    }

    /**
     * @return the identifiers that the parameter file fileName of dir holds; none when it does not
     * exist
     */
    static synchronized Set<String> getImageParamIds(String dir, String fileName) throws IOException, CAPException {
        return readParams(new File(dir, fileName)).keySet();
    }

    /**
     * Drops from the parameter file fileName of dir every entry whose identifier is not in ids.
     */
    static synchronized void retainImageParams(String dir, String fileName, Collection<String> ids) throws IOException, CAPException {
        final File file = new File(dir, fileName);
        if (!file.exists()) {
            return;
        }
        final Map<String, int[]> params = readParams(file);
        if (params.keySet().retainAll(ids)) {
            writeParams(file, params);
        }
    }

    private static Map<String, int[]> readParams(File file) throws IOException, CAPException {
        final Map<String, int[]> params = new LinkedHashMap<>();
        if (!file.exists()) {
            return params;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && TAG_IMAGE.equals(parser.getName())) {
                    final String id = parser.getAttributeValue(null, ATTR_ID);
                    final int width = Integer.parseInt(parser.getAttributeValue(null, ATTR_WIDTH));
                    final int height = Integer.parseInt(parser.getAttributeValue(null, ATTR_HEIGHT));
                    params.put(id, new int[]{width, height});
                }
            }
        } catch (XmlPullParserException | NumberFormatException | NullPointerException e) {
            SDKCustomLog.d(TAG, "readParams " + file.getPath() + ": " + e);
            throw new CAPException(CAPException.CAPResultCode.FAILED.code, "Broken image params: " + file.getPath());
        }
        return params;
    }

    private static void writeParams(File file, Map<String, int[]> params) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            final XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, TAG_IMAGES);
            for (Map.Entry<String, int[]> entry : params.entrySet()) {
                serializer.startTag(null, TAG_IMAGE);
                serializer.attribute(null, ATTR_ID, entry.getKey());
                serializer.attribute(null, ATTR_WIDTH, String.valueOf(entry.getValue()[0]));
                serializer.attribute(null, ATTR_HEIGHT, String.valueOf(entry.getValue()[1]));
                serializer.endTag(null, TAG_IMAGE);
            }
            serializer.endTag(null, TAG_IMAGES);
            serializer.endDocument();
        }
    }
}
