/*
 * Checks two byte-search helpers and the concatenation helper in Util against short arrays, using
 * the three-byte key ABC.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilTest {

    private static final byte[] KEY = {'A', 'B', 'C'};

    @Test
    public void extractFindsTheWholeKeyOnly() {
        // The buffer starts with a lone A before ABC; extract must pass over that partial match
        // and return from the whole key on, here the key and the byte after it.
        assertArrayEquals(new byte[] {'A', 'B', 'C', 1}, Util.extract(KEY, new byte[] {'A', 'A', 'B', 'C', 1}, 3));
        // Only A and B come at the end, so a key cut off by the end of the buffer is not found.
        assertFalse(Util.exist(KEY, new byte[] {1, 2, 'A', 'B'}, 3));
    }

    @Test
    public void bufcatWithoutSecondBufferGivesNoZeroFilledResult() {
        // One byte of the second buffer is added: {1, 2} and {3} give {1, 2, 3}; with no second
        // buffer the result is null.
        assertArrayEquals(new byte[] {1, 2, 3}, Util.bufcat(new byte[] {1, 2}, new byte[] {3, 4}, 1));
        assertNull(Util.bufcat(new byte[] {1, 2}, null, 1));
    }
}
