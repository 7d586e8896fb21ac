package de.dorrevia.mtext.fop.fonts.opentype;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

/** The character map of a TrueType font, as the PCL soft font converters read it. */
class OpenTypeCmapTableTest {

    @Test
    void loadsCmapWithVariationSelectorSubtable() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header and two entries: Windows Unicode BMP (format 4 at 20), Unicode variation
        // sequences (format 14 at 52).
        out.writeShort(0);
        out.writeShort(2);
        out.writeShort(3); out.writeShort(1); out.writeInt(20);
        out.writeShort(0); out.writeShort(5); out.writeInt(52);
        // Format 4, 32 bytes: 'A' maps to glyph 1, then the closing 0xFFFF segment.
        out.writeShort(4); out.writeShort(32); out.writeShort(0);
        out.writeShort(4); out.writeShort(4); out.writeShort(1); out.writeShort(0);
        out.writeShort('A'); out.writeShort(0xFFFF);
        out.writeShort(0);
        out.writeShort('A'); out.writeShort(0xFFFF);
        out.writeShort(1 - 'A'); out.writeShort(1);
        out.writeShort(0); out.writeShort(0);
        // Format 14, 21 bytes: 32-bit length, one selector record (U+FE00, no UVS tables).
        out.writeShort(14); out.writeInt(21); out.writeInt(1);
        out.write(new byte[] { 0, (byte) 0xFE, 0 });
        out.writeInt(0); out.writeInt(0);

        OpenTypeCmapTable cmap = (OpenTypeCmapTable) new OpenTypeCmapTable()
                .setLoadLength(bytes.size())
                .load(new TTFFileReader(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(1, cmap.getCharIndex('A'));
        assertEquals(0, cmap.getCharIndex('B'));
    }
}
