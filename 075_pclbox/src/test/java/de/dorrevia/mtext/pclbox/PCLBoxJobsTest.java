package de.dorrevia.mtext.pclbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.pclbox.layout.PCLPageLayout;
import de.dorrevia.mtext.pclbox.paint.PCLRandomAccessPagePainter;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLLogicalOperations;
import de.dorrevia.mtext.pclbox.paint.painters.G2DPCLBoxPainter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The PCL job: a page that the test writes as PCL commands is parsed and painted to an image.
 */
class PCLBoxJobsTest {

	@Test
	void parsesAndPaintsAFilledRectangle() throws IOException {
		// Reset, portrait, cursor to (300, 300) PCL units, a 600 x 150 unit black rectangle
		// (pattern 0: solid), reset again, which ends the page.
		byte[] pcl = "\u001bE\u001b&l0O\u001b*p300x300Y\u001b*c600a150b0P\u001bE".getBytes(StandardCharsets.ISO_8859_1);
		// The page has no text, so the printer fonts are never bound.
		PCLPaintContext context = new PCLPaintContext(72.0, List.of(symbolSet -> {
			throw new IllegalStateException("No text on this page.");
		}));

		try (PCLRandomAccessPagePainter pagePainter = new PCLRandomAccessPagePainter(new ByteArrayInputStream(pcl), context)) {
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

			// At 72 dpi the rectangle is 144 x 36 pixels, 72 pixels from the left of the logical
			// page.
			int minX = width, maxX = -1, minY = height, maxY = -1, dark = 0;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if ((image.getRGB(x, y) & 0xFFFFFF) == 0) {
						dark++;
						minX = Math.min(minX, x);
						maxX = Math.max(maxX, x);
						minY = Math.min(minY, y);
						maxY = Math.max(maxY, y);
					}
				}
			}
			assertEquals(144 * 36, dark);
			assertEquals(143, maxX - minX);
			assertEquals(35, maxY - minY);
			assertTrue(minX >= 72 && minX <= 72 + 18, "left edge at " + minX);
		}
	}

	@Test
	void strokesWithTheLogicalOperation() throws IOException {
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		g2d.setColor(Color.WHITE);
		g2d.fillRect(0, 0, 20, 20);
		G2DPCLBoxPainter painter = new G2DPCLBoxPainter(g2d, new AffineTransform());
		// Operation 170 (D) keeps the destination, so a black line leaves the white page as it was.
		painter.setLogicalOperation(PCLLogicalOperations.getCompiledLogicalOperation(170));
		painter.draw(new Line2D.Double(0, 10, 20, 10), Color.BLACK, (path, userUnitInPixels, hints) -> new BasicStroke(4));
		g2d.dispose();

		assertEquals(0xFFFFFF, image.getRGB(10, 10) & 0xFFFFFF);
	}

	@Test
	void parsesAnHPGLPageEndingInANewline() throws IOException {
		// Reset, enter HP-GL/2, draw a line; the input ends in HP-GL/2 mode after a newline.
		byte[] pcl = "\u001bE\u001b%0BIN;SP1;PA0,0;PD720,0;\n".getBytes(StandardCharsets.ISO_8859_1);
		PCLPaintContext context = new PCLPaintContext(72.0, List.of(symbolSet -> {
			throw new IllegalStateException("No text on this page.");
		}));

		try (PCLRandomAccessPagePainter pagePainter = new PCLRandomAccessPagePainter(new ByteArrayInputStream(pcl), context)) {
			assertEquals(1, pagePainter.getPageCount());
		}
	}
}
