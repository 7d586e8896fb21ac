package de.dorrevia.mtext.pclbox.paint.fonts.glyphvector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Text of several lines laid out in one call.
 */
class PCLGlyphVectorBuilderTest {

    /** Two lines, each ended by CR LF, leave the pen at the left edge two rows down. */
    @Test
    void eachCarriageReturnLineFeedStartsTheNextRow() throws Exception {
        PCLGlyphVectorBuilder builder = new PCLGlyphVectorBuilder();
        builder.mFontShiftListener = fontSetKey -> { };
        builder.setTransform(AffineTransform.getTranslateInstance(50, 100));
        builder.setCarriageReturnPoint(new Point2D.Double(10, 100));
        builder.setRowHeight(12);

        byte[] text = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        builder.append(text, 0, text.length);

        assertEquals(new Point2D.Double(10, 124), builder.getCurrentPosition());
    }
}
