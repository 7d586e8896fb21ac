package de.dorrevia.fontbox.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class AWTFontLoaderTest {

	/** Shipped by Debian's fonts-dejavu-core, which the build machines have. */
	private static final File FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

	@Test
	void cachedFontIsStoredOnceUnderItsContentHashWhateverTheStream() throws Exception {
		assumeTrue(FONT.isFile(), "needs " + FONT);
		byte[] ttf = Files.readAllBytes(FONT.toPath());
		// configure as FontLoaderConfigHelper does when the font cache is switched on
		AWTFontLoader.configure(false, true, 512, 64, true);

		Font fromMemory = AWTFontLoader.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(ttf), true);
		File cached = new File(System.getProperty("java.io.tmpdir"),
				HexFormat.of().formatHex(MessageDigest.getInstance("SHA").digest(ttf)) + ".kwf");
		assertEquals("DejaVu Sans", fromMemory.getFamily());
		assertTrue(cached.isFile());
		assertEquals(ttf.length, cached.length());

		// a stream that cannot be hashed ahead is hashed while copied, finds the same file and
		// leaves no new file behind
		int cacheFiles = countCacheFiles();
		Font fromStream = AWTFontLoader.createFont(Font.TRUETYPE_FONT,
				new BufferedInputStream(new ByteArrayInputStream(ttf)), false);
		assertEquals(fromMemory.getFontName(), fromStream.getFontName());
		assertEquals(cacheFiles, countCacheFiles());
		assertEquals(ttf.length, cached.length());
	}

	private static int countCacheFiles() {
		return new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.endsWith(".kwf")).length;
	}
}
