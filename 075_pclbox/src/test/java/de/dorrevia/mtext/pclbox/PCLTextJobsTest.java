package de.dorrevia.mtext.pclbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.pclbox.io.out.OutputStreamFactory;
import de.dorrevia.mtext.pclbox.layout.PCLPageLayout;
import de.dorrevia.mtext.pclbox.paint.PCLRandomAccessPagePainter;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.fonts.printer.PCLPrinterFonts;
import de.dorrevia.mtext.pclbox.paint.painters.G2DPCLBoxPainter;
import de.dorrevia.mtext.pclbox.tools.split.PCLSplitDecisionMaker;
import de.dorrevia.mtext.pclbox.tools.split.PCLSplitWorker;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The PCL jobs with text (painting and the split tool): text set in the printer fonts that
 * {@link PCLPrinterFonts} loads from its bundled font files.
 */
class PCLTextJobsTest {

	/** Latin-1, proportional, 24 point, upright. */
	private static final String FONT = "\u001b(0N\u001b(s1p24v0s";
	/** Liberation Sans regular (typeface 4, medium stroke). */
	private static final String SANS_REGULAR = "\u001b(s0b4T";
	/** Liberation Serif bold (typeface 16901, bold stroke). */
	private static final String SERIF_BOLD = "\u001b(s3b16901T";

	@BeforeAll
	static void globalContext() throws Exception {
		// The symbol sets log through LogFactory, which needs the global context.
		if (System.getProperty("dorrevia.env.globalcontext") == null) {
			System.setProperty("dorrevia.env.globalcontext", Paths.get(PCLTextJobsTest.class.getResource("/kwcontext.ini").toURI()).toString());
		}
	}

	@Test
	void paintsTextWhereTheCursorIs() throws IOException {
		// Two lines of "HHHH", regular at 1 inch and bold at 2 inches below the top margin, both 1
		// inch from the left edge of the logical page; the second reset ends the page.
		byte[] pcl = ("\u001bE\u001b&l0O" + FONT + SANS_REGULAR + "\u001b*p300x300YHHHH" + SERIF_BOLD + "\u001b*p300x600YHHHH\u001bE").getBytes(StandardCharsets.ISO_8859_1);

		try (PCLRandomAccessPagePainter pagePainter = new PCLRandomAccessPagePainter(new ByteArrayInputStream(pcl), new PCLPaintContext(72.0, PCLPrinterFonts.DEFAULT))) {
			assertEquals(1, pagePainter.getPageCount());
			PCLPageLayout layout = pagePainter.getPageLayout(0);
			int width = (int) Math.round(layout.mPageBoundaries.mPhysicalPageWidth);
			int height = (int) Math.round(layout.mPageBoundaries.mPhysicalPageHeight);

			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = image.createGraphics();
			g2d.setColor(Color.WHITE);
			g2d.fillRect(0, 0, width, height);
			pagePainter.paintPage(0, new G2DPCLBoxPainter(g2d, new AffineTransform()));
			g2d.dispose();

			// The first line is painted above row 144, the second below it.
			int split = (int) Math.round(1.5 * 72) + 36;
			Ink regular = ink(image, 0, split);
			Ink bold = ink(image, split, height);
			// 24 point capitals are about 17 pixels high at 72 dpi.
			assertTrue(regular.box.height >= 14 && regular.box.height <= 20, "regular " + regular.box);
			assertTrue(bold.box.height >= 14 && bold.box.height <= 20, "bold " + bold.box);
			// The baselines lie 1 and 2 inches below the half-inch top margin (36 pixels); the text
			// starts 1 inch right of the logical page's left edge, which is 18 pixels in.
			assertEquals(36 + 72, regular.box.y + regular.box.height, 1);
			assertEquals(36 + 144, bold.box.y + bold.box.height, 1);
			assertEquals(18 + 72, regular.box.x, 3);
			assertEquals(18 + 72, bold.box.x, 3);
			// The bold face paints visibly heavier stems than the regular one.
			assertTrue(bold.count > regular.count * 1.3, regular.count + " / " + bold.count);
		}
	}

	@Test
	void splitsTextPagesIntoOneFilePerPage() throws IOException {
		// Two pages of text; the form feed ends the first, the reset the second.
		byte[] pcl = ("\u001bE" + FONT + SANS_REGULAR + "\u001b*p300x300YFirst page\f" + SERIF_BOLD + "\u001b*p300x300YSecond page\u001bE").getBytes(StandardCharsets.ISO_8859_1);
		Map<String, ByteArrayOutputStream> files = new LinkedHashMap<>();
		OutputStreamFactory<String> out = name -> files.computeIfAbsent(name, n -> new ByteArrayOutputStream());
		int[] count = {0};

		new PCLSplitWorker(new ByteArrayInputStream(pcl), out, new PCLSplitDecisionMaker.ConstantNumPages(1, request -> "page" + (++count[0]) + ".pcl")).run();

		assertEquals(2, files.size());
		String first = files.get("page1.pcl").toString(StandardCharsets.ISO_8859_1);
		String second = files.get("page2.pcl").toString(StandardCharsets.ISO_8859_1);
		assertTrue(first.contains("First page") && !first.contains("Second page"), first);
		assertTrue(second.contains("Second page") && !second.contains("First page"), second);
		// Each file is a PCL job of its own, with its one page.
		for (ByteArrayOutputStream file : files.values()) {
			try (PCLRandomAccessPagePainter pagePainter = new PCLRandomAccessPagePainter(new ByteArrayInputStream(file.toByteArray()), new PCLPaintContext(72.0, PCLPrinterFonts.DEFAULT))) {
				assertEquals(1, pagePainter.getPageCount());
			}
		}
	}

	@Test
	void splitOutputResumesAtTheCursorOfTheSkippedPage() throws IOException {
		// A square on the first page, text on the second, and on the third a square that has no
		// position of its own: it stands where the text of the second page left the cursor.
		String square = "\u001b*c60a60b0P";
		byte[] pcl = ("\u001bE" + FONT + SANS_REGULAR + "\u001b*p300x300Y" + square + "\f\u001b*p300x900YSecond page\f" + square + "\u001bE").getBytes(StandardCharsets.ISO_8859_1);
		Map<String, ByteArrayOutputStream> files = new LinkedHashMap<>();
		OutputStreamFactory<String> out = name -> files.computeIfAbsent(name, n -> new ByteArrayOutputStream());

		// Pages 1 and 3 go to "a", page 2 to "b".
		new PCLSplitWorker(new ByteArrayInputStream(pcl), out, new PCLSplitDecisionMaker() {
			@Override
			public Set<String> getOutputs(int page) {
				return Set.of(page == 2 ? "b" : "a");
			}

			@Override
			public boolean isOutputFinishedAfterPage(String outputId, int page) {
				return page == 3;
			}
		}).run();

		assertEquals(squareOnPage(pcl, 2), squareOnPage(files.get("a").toByteArray(), 1));
	}

	private static Rectangle squareOnPage(byte[] pcl, int pageIndex) throws IOException {
		try (PCLRandomAccessPagePainter pagePainter = new PCLRandomAccessPagePainter(new ByteArrayInputStream(pcl), new PCLPaintContext(72.0, PCLPrinterFonts.DEFAULT))) {
			PCLPageLayout layout = pagePainter.getPageLayout(pageIndex);
			int width = (int) Math.round(layout.mPageBoundaries.mPhysicalPageWidth);
			int height = (int) Math.round(layout.mPageBoundaries.mPhysicalPageHeight);
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = image.createGraphics();
			g2d.setColor(Color.WHITE);
			g2d.fillRect(0, 0, width, height);
			pagePainter.paintPage(pageIndex, new G2DPCLBoxPainter(g2d, new AffineTransform()));
			g2d.dispose();
			return ink(image, 0, height).box;
		}
	}

	private static final class Ink {
		Rectangle box;
		int count;
	}

	private static Ink ink(BufferedImage image, int fromRow, int toRow) {
		Ink ink = new Ink();
		for (int y = fromRow; y < toRow; y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if ((image.getRGB(x, y) & 0xFF) < 128) {
					ink.count++;
					ink.box = ink.box == null ? new Rectangle(x, y, 1, 1) : ink.box.union(new Rectangle(x, y, 1, 1));
				}
			}
		}
		assertTrue(ink.count > 0, "no text painted in rows " + fromRow + " to " + toRow);
		return ink;
	}
}
