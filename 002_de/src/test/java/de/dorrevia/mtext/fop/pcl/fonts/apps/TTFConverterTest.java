/*
 * Runs the two soft font converters on a system TrueType font and reads the written file back:
 * fontHeader finds the font header command at the start of the file and cuts out the descriptor it
 * announces, and fontName reads the name field from that descriptor. Each test is skipped through
 * an assumption when its font file is absent, so the class passes on machines without those fonts.
 */
package de.dorrevia.mtext.fop.pcl.fonts.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.pcl.command.PCLSoftFontTrueType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Debian TrueType font becomes a PCL soft font whose font header reads back. */
class TTFConverterTest {

    private static final File FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    /** The font descriptor after "ESC )s&lt;size&gt;W". */
    private static byte[] fontHeader(Path softFont) throws Exception {
        byte[] data = Files.readAllBytes(softFont);
        // Only the first 16 bytes are decoded, and ISO-8859-1 maps each byte to one char, so the
        // match end is also a byte offset into data. The anchor requires the command at the very
        // start, and a file shorter than 16 bytes throws here.
        Matcher m = Pattern.compile("^\u001B\\)s(\\d+)W").matcher(new String(data, 0, 16, StandardCharsets.ISO_8859_1));
        assertTrue(m.find(), "no font header command");
        int size = Integer.parseInt(m.group(1));
        byte[] header = new byte[size];
        // The descriptor is the size bytes after the command. For example, with "ESC )s88W" the 88
        // bytes from offset 6 are copied; a size that runs past the end of the file makes the copy
        // throw.
        System.arraycopy(data, m.end(), header, 0, size);
        return header;
    }

    private static String fontName(byte[] header) {
        // The name field is 16 bytes at offset 48, kept with any padding, which is why the tests
        // use startsWith and contains rather than equals.
        return new String(header, 48, 16, StandardCharsets.ISO_8859_1);
    }

    @Test
    void rasterSoftFont(@TempDir Path dir) throws Exception {
        assumeTrue(FONT.isFile(), "no DejaVu font on this machine");
        Path out = dir.resolve("dejavu.sfp");
        TTFConverterRaster.main(new String[] { "-size", "12", "-cp", "Cp1252", FONT.getPath(), out.toString() });
        byte[] header = fontHeader(out);
        assertEquals(0, header[2], "header format: bitmap");
        assertTrue(fontName(header).startsWith("DejaVu Sans"), fontName(header));
    }

    @Test
    void scalableSoftFont(@TempDir Path dir) throws Exception {
        assumeTrue(FONT.isFile(), "no DejaVu font on this machine");
        Path out = dir.resolve("dejavu.sfs");
        TTFConverterScalable.main(new String[] { "-cp", "Cp1252", FONT.getPath(), out.toString() });
        byte[] header = fontHeader(out);
        assertEquals(15, header[2], "header format: TrueType scalable");
        assertTrue(fontName(header).contains("DejaVu"), fontName(header));
    }

    @Test
    void scalableSoftFontWithoutCodepageUsesTheDefaultCodepage() throws Exception {
        assumeTrue(FONT.isFile(), "no DejaVu font on this machine");
        try (InputStream in = new FileInputStream(FONT)) {
            assertEquals(PCLCodepage.ISO8859_1, PCLSoftFontTrueType.convert(in).getCodepage());
        }
    }

    @Test
    void scalableSoftFontOfObliqueFontIsItalic(@TempDir Path dir) throws Exception {
        // The oblique face is looked up beside the regular one, in the same directory.
        File oblique = new File(FONT.getParentFile(), "DejaVuSans-Oblique.ttf");
        assumeTrue(oblique.isFile(), "no DejaVu oblique font on this machine");
        Path out = dir.resolve("dejavu-oblique.sfs");
        TTFConverterScalable.main(new String[] { "-cp", "Cp1252", oblique.getPath(), out.toString() });
        // The post table leans the glyphs right with a negative angle; bit 0 of the style LSB is
        // the italic posture.
        assertEquals(1, fontHeader(out)[23] & 0x01, "style: italic");
    }
}
