/*
 * Checks PrinterUtil.copyAnnotatedFields on a Settings object whose fields carry SaveDevice or
 * SaveFunction keys and cover an enum, a double, a double array, a byte array, a nested object of
 * a subclass and an object array with a null element. The test fills a source, copies it into a
 * fresh Settings and compares field by field.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;

@RunWith(RobolectricTestRunner.class)
public class PrinterUtilTest {

    enum Mode { PLAIN, FINE }

    static class Part {
        @SaveFunction(key = "size")
        int size;
    }

    /**
     * Adds a field only the subclass has, so the copy must keep the runtime class, not just the
     * declared type Part.
     */
    static class BigPart extends Part {
        @SaveFunction(key = "weight")
        int weight;
    }

    /**
     * Mixes both annotations; part and parts hold objects whose own fields are annotated too, so
     * the copy has to reach into them.
     */
    static class Settings {
        @SaveDevice(key = "mode")
        Mode mode;
        @SaveDevice(key = "scale")
        double scale;
        @SaveDevice(key = "levels")
        double[] levels;
        @SaveDevice(key = "code")
        byte[] code;
        @SaveFunction(key = "part")
        Part part;
        @SaveFunction(key = "parts")
        Part[] parts;
    }

    @Test
    public void copyKeepsEnumsOtherPrimitivesSubclassesAndNullElements() {
        Settings src = new Settings();
        src.mode = Mode.FINE;
        src.scale = 1.5;
        src.levels = new double[] {0.25, 0.5};
        src.code = new byte[] {1, 2};
        BigPart big = new BigPart();
        big.size = 3;
        big.weight = 7;
        src.part = big;
        // The same BigPart sits in part and in parts, and the array begins with null.
        src.parts = new Part[] {null, big};

        Settings dst = new Settings();
        PrinterUtil.copyAnnotatedFields(src, dst);

        assertEquals(Mode.FINE, dst.mode);
        assertEquals(1.5, dst.scale, 0);
        assertArrayEquals(new double[] {0.25, 0.5}, dst.levels, 0);
        assertArrayEquals(new byte[] {1, 2}, dst.code);
        // The cast works only if the copied part is a BigPart, and weight 7 shows the subclass
        // field came along.
        assertEquals(7, ((BigPart) dst.part).weight);
        // The null element must stay null, and the element after it must still be copied.
        assertNull(dst.parts[0]);
        assertEquals(3, dst.parts[1].size);
        assertEquals(7, ((BigPart) dst.parts[1]).weight);
    }
}
