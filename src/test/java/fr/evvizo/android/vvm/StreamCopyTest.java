/*
 * Copies 8209 bytes (4096 * 2 + 17) through IOUtils.copy. It checks that the returned count equals
 * the input length and that every byte arrives unchanged and in order.
 */
package fr.evvizo.android.vvm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IOUtils.copy: every byte, past one buffer. */
@RunWith(RobolectricTestRunner.class)
public class StreamCopyTest {
    @Test
    public void copiesEveryByteAcrossBuffers() throws Exception {
        byte[] data = new byte[4096 * 2 + 17];
        // i * 31 cast to byte varies from byte to byte, so a dropped or repeated chunk would fail
        // the array comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(data.length, IOUtils.copy(new ByteArrayInputStream(data), out));
        assertArrayEquals(data, out.toByteArray());
    }
}
