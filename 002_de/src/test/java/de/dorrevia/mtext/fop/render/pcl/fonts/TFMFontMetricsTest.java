package de.dorrevia.mtext.fop.render.pcl.fonts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/**
 * A TFM file holds one directory of tags per typeface, each directory pointing to the next.
 */
class TFMFontMetricsTest {

    @Test
    void everyTypefaceOfTheFileIsRead() throws Exception {
        ByteBuffer tfm = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        tfm.put((byte) 'I').put((byte) 'I').put((byte) 1).put((byte) 0).putInt(8);
        // Each directory: the tag count, one tag (the unique association ID, inline ASCII), the
        // offset of the next directory.
        tfm.putShort((short) 1).putShort(TFMFontMetrics.tagUNIQUEASSOCID).putShort(TFMFontMetrics.tagASCII)
                .putInt(2).put((byte) 'A').put((byte) 0).put((byte) 0).put((byte) 0).putInt(26);
        tfm.putShort((short) 1).putShort(TFMFontMetrics.tagUNIQUEASSOCID).putShort(TFMFontMetrics.tagASCII)
                .putInt(2).put((byte) 'B').put((byte) 0).put((byte) 0).put((byte) 0).putInt(0);

        TFMFontMetrics metrics = new TFMFontMetrics(new ByteArrayInputStream(tfm.array()), 300, 300);

        assertNotNull(metrics.getTypeface("A"));
        assertNotNull(metrics.getTypeface("B"));
        assertEquals("A", metrics.getTypeface(null).getId());
    }
}
