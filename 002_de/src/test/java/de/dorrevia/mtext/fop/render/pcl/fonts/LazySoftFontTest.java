package de.dorrevia.mtext.fop.render.pcl.fonts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.pcl.command.PCLSoftFont;
import de.dorrevia.mtext.fop.pcl.command.PCLSoftFontTrueType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/**
 * The metrics of a loaded soft font come from its font header.
 */
class LazySoftFontTest {

    private static final File FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    @Test
    void ascenderIsTheBaselineDistance() {
        assumeTrue(FONT.isFile(), "no DejaVu font on this machine");
        LazySoftFont font = new LazySoftFont() {
            @Override
            protected PCLSoftFont loadFont() throws IOException {
                try (InputStream in = new FileInputStream(FONT)) {
                    return PCLSoftFontTrueType.convert(in, PCLCodepage.ISO8859_1);
                }
            }
        };
        // The baseline lies that far below the top of the character cell.
        assertEquals(font.getBaselinePosition(), font.getAscender());
    }
}
