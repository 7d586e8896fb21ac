package de.dorrevia.fontbox.type1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.fontbox.cff.Type1CharString;
import org.junit.jupiter.api.Test;

class CIDFontParserTest {

	private static final String HEADER = "%!PS-Adobe-3.0 Resource-CIDFont\n"
			+ "%%DocumentNeededResources: ProcSet (CIDInit)\n"
			+ "/CIDInit /ProcSet findresource begin\n"
			+ "12 dict begin\n"
			+ "/CIDFontName /Test-CID def\n"
			+ "/CIDFontType 0 def\n"
			+ "/CIDSystemInfo 3 dict dup begin\n"
			+ "  /Registry (Adobe) def /Ordering (Identity) def /Supplement 0 def\n"
			+ "end def\n"
			+ "/FontBBox [0 0 100 100] def\n"
			+ "/FontInfo 2 dict dup begin\n"
			+ "  /FullName (Test \\(CID\\) Font) def /ItalicAngle -12.5 def\n"
			+ "end readonly def\n"
			+ "/CIDMapOffset 0 def /FDBytes 1 def /GDBytes 2 def /CIDCount @CIDCOUNT@ def\n"
			+ "/FDArray 1 array\n"
			+ "dup 0\n"
			+ "%ADOBeginFontDict\n"
			+ "4 dict begin\n"
			+ "/FontName /Test-CID-Regular def\n"
			+ "/FontType 1 def\n"
			+ "/FontMatrix [0.001 0 0 0.001 0 0] def\n"
			+ "/Private 5 dict dup begin\n"
			+ "  /lenIV 4 def /SubrMapOffset 9 def /SDBytes 2 def /SubrCount 0 def\n"
			+ "  /BlueValues [-10 0 700 710] def\n"
			+ "end def\n"
			+ "currentdict end\n"
			+ "%ADOEndFontDict\n"
			+ "put\n"
			+ "def\n";

	/** 0 0 hsbw endchar */
	private static final byte[] EMPTY_GLYPH = { (byte) 139, (byte) 139, 13, 14 };
	/** 0 500 hsbw 0 0 rmoveto 100 0 rlineto 0 100 rlineto -100 0 rlineto closepath endchar */
	private static final byte[] SQUARE_GLYPH = { (byte) 139, (byte) 248, (byte) 136, 13, (byte) 139, (byte) 139, 21,
			(byte) 239, (byte) 139, 5, (byte) 139, (byte) 239, 5, 39, (byte) 139, 5, 9, 14 };

	@Test
	void parsesCIDFontIntoGlyphsThatRenderThroughFontBox() throws IOException {
		Type1Font font = new CIDFontParser().parse(cidFont(2, 0));

		assertEquals("Test (CID) Font", font.getFullName());
		assertEquals(List.of("CID_0x0000", "CID_0x0001"), List.copyOf(font.getCharStringsDict().keySet()));
		Type1CharString square = font.getType1CharString(CIDFontUtils.formatCID(1));
		assertEquals(500, square.getWidth());
		assertEquals(new Rectangle2D.Double(0, 0, 100, 100), square.getBounds());
		assertEquals(0, font.getType1CharString(CIDFontUtils.formatCID(0)).getWidth());
	}

	@Test
	void rejectsDataThatDoesNotMatchTheHeader() {
		// a CID map of 41 entries would run past the binary data
		IOException tooManyCIDs = assertThrows(IOException.class, () -> new CIDFontParser().parse(cidFont(40, 0)));
		assertEquals("Missing or invalid CIDFont entry 'CIDMapOffset'.", tooManyCIDs.getMessage());
		// a declared length that disagrees with the data between StartData and %%EndData
		IOException badLength = assertThrows(IOException.class, () -> new CIDFontParser().parse(cidFont(2, 1)));
		assertEquals("Binary data cannot be exactly localized.", badLength.getMessage());
	}

	/**
	 * A CIDFont with glyphs CID 0 (empty) and CID 1 (a square 500 units wide).
	 *
	 * @param cidCount CIDCount written to the header
	 * @param lengthError added to the binary length that the header declares
	 */
	private static byte[] cidFont(int cidCount, int lengthError) throws IOException {
		byte[] glyph0 = encrypt(EMPTY_GLYPH);
		byte[] glyph1 = encrypt(SQUARE_GLYPH);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int[] offsets = { 9, 9 + glyph0.length, 9 + glyph0.length + glyph1.length };
		for (int offset : offsets) {
			data.write(0);
			data.write(offset >> 8);
			data.write(offset);
		}
		data.write(glyph0);
		data.write(glyph1);

		int length = data.size() + lengthError;
		ByteArrayOutputStream font = new ByteArrayOutputStream();
		font.write(HEADER.replace("@CIDCOUNT@", Integer.toString(cidCount)).getBytes(StandardCharsets.US_ASCII));
		font.write(("%%BeginData: " + length + " Binary Bytes\n(Binary) " + length + " StartData ")
				.getBytes(StandardCharsets.US_ASCII));
		data.writeTo(font);
		font.write("%%EndData\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
		return font.toByteArray();
	}

	/** Type 1 charstring encryption (key 4330) with lenIV 4 leading bytes. */
	private static byte[] encrypt(byte[] plain) {
		byte[] cipher = new byte[plain.length + 4];
		int key = 4330;
		for (int i = 0; i < cipher.length; ++i) {
			int p = (i < 4) ? 0 : (plain[i - 4] & 0xff);
			int c = p ^ (key >> 8);
			cipher[i] = (byte) c;
			key = ((c + key) * 52845 + 22719) & 0xFFFF;
		}
		return cipher;
	}
}
