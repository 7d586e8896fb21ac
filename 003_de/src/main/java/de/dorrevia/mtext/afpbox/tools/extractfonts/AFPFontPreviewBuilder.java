/*
 * Renders a preview image of the characters in one rotation of an AFP paint font. The builder
 * wraps the font in a coded font whose code page is a private mock that hands out code points as
 * character GIDs are registered. buildShapes registers each GID from the chosen metrics, encodes
 * its new code point with the double-byte codec and runs it through a glyph vector builder to get
 * an outline. buildImage then scales all outlines by one shared factor and draws them in a grid of
 * 24 per row under a title, marking bounds, axes, reference and escapement points, with two labels
 * under each cell.
 */
package de.dorrevia.mtext.afpbox.tools.extractfonts;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.codepage.AFPCodePage;
import de.dorrevia.mtext.afpbox.foca.codepage.AFPCodePointCodec;
import de.dorrevia.mtext.afpbox.foca.codepage.AFPCodePointCodec.DoubleByte;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex.CPIRepeatingGroup;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.paint.foca.codedfont.AFPPaintCodedFont;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPGlyphVectorBuilder;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPGlyphVectorUtil;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics.AFPPaintCharacterMetrics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AFPFontPreviewBuilder {
	private static final Integer FONT_VERTICAL_SIZE = 100;
	private static final Integer FONT_HORIZONTAL_SIZE = null;
	private static final Integer FONT_HORIZONTAL_SCALE = 100;
	/**
	 * Both axes use 72 user units per inch; this is passed to each AFPGlyphVectorBuilder created
	 * in buildShapes.
	 */
	private static final Point2D USER_UNITS_PER_INCH = new Point2D.Double(72, 72);
	// scale factor for all preview dimensions
	private static final double SC = 2;

	/**
	 * Each pixel size is its base value times SC, truncated to int: with SC = 2, padding is 56,
	 * header 112, glyph box 144 by 144, inner box 124 by 124 and row gap 56.
	 */
	private static final int PREVIEW_PADDING = (int) (28 * SC);
	private static final int PREVIEW_HEADER_H = (int) (56 * SC);
	private static final int PREVIEW_GLYPH_BOX_W = (int) (72 * SC);
	private static final int PREVIEW_GLYPH_BOX_H = (int) (72 * SC);
	/**
	 * The inner box is what the largest glyph bounds are fitted into, leaving a margin of 10 * SC
	 * inside each cell.
	 */
	private static final int PREVIEW_GLYPH_BOX_INNER_W = (int) (PREVIEW_GLYPH_BOX_W - (10 * SC));
	private static final int PREVIEW_GLYPH_BOX_INNER_H = (int) (PREVIEW_GLYPH_BOX_H - (10 * SC));
	private static final int PREVIEW_H_GAP = (int) (28 * SC);

	private final AFPPaintFont mPaintFont;
	private final AFPFontPreviewMockCodePage mMockCodePage;
	private final AFPPaintCodedFont mPaintCodedFont;
	private final boolean mAntialiasing;

	public AFPFontPreviewBuilder(AFPPaintFont paintFont, boolean antialiasing) throws IOException {
		mPaintFont = paintFont;
		mMockCodePage = new AFPFontPreviewMockCodePage();
		// The mock code page is still empty here; buildShapes fills it later, one GID at a time.
		mPaintCodedFont = new AFPPaintCodedFont(mPaintFont, mMockCodePage, FONT_VERTICAL_SIZE, FONT_HORIZONTAL_SIZE, FONT_HORIZONTAL_SCALE);
		mAntialiasing = antialiasing;
	}

	public AFPPaintCodedFont getAfpPaintCodedFont() {
		return mPaintCodedFont;
	}

	public BufferedImage createPreview(String title) throws AFPException {
		// Unrotated metrics are preferred; otherwise any available rotation is used, and an empty
		// metrics map throws IllegalStateException.
		AFPPaintFontMetrics metrics = mPaintFont.mMetricsMap.get(AFPRotation.ROTATION_0);
		if (metrics == null) {
			metrics = mPaintFont.mMetricsMap.values().stream().findAny().orElseThrow(() -> new IllegalStateException("No rotation defined"));
		}
		return buildImage(title, buildShapes(metrics));
	}

	private Map<String, GlyphEntry> buildShapes(AFPPaintFontMetrics metrics) throws AFPException {
		// The LinkedHashMap keeps the metrics' iteration order, which becomes the left-to-right,
		// top-to-bottom grid order in buildImage.
		Map<String, GlyphEntry> result = new LinkedHashMap<>();
		for (Map.Entry<String, AFPPaintCharacterMetrics> entry : metrics.mCharacters.entrySet()) {
			String gid = entry.getKey();

			AFPCodePointCodec codePointCodec = mMockCodePage.getCodePointCodec();
			// The GID must be registered before the lookup, which throws for unknown GIDs; the
			// first GID gets code point 0, the second 1, and so on.
			mMockCodePage.addCharacterGID(gid);
			int codePoint = mMockCodePage.getRepeatingGroupByCharacterGID(gid).mCharacterCodePoint;

			AFPGlyphVectorBuilder builder = new AFPGlyphVectorBuilder(USER_UNITS_PER_INCH);
			builder.setCodedFont(mPaintCodedFont);
			// A single-element array, so each glyph vector describes exactly one character.
			builder.append(codePointCodec.encodeCodePoints(new int[] { codePoint }));
			List<AFPPositionedGlyph> glyphVector = builder.toGlyphVector();

			GlyphEntry e = new GlyphEntry();
			e.mGid = gid;
			// When the builder yields no glyph, mGlyph stays null and buildImage skips the
			// reference and escapement dots for that cell.
			e.mGlyph = !glyphVector.isEmpty() ? glyphVector.get(0) : null;
			e.mShape = AFPGlyphVectorUtil.toShape(glyphVector);
			e.mMetrics = entry.getValue();
			result.put(gid, e);
		}
		return result;
	}

	private BufferedImage buildImage(String title, Map<String, GlyphEntry> maps) {
		// Bounds start at zero, so the union always contains the origin, where the baseline and
		// vertical axis are drawn.
		double minX = 0;
		double maxX = 0;
		double minY = 0;
		double maxY = 0;
		for (GlyphEntry glyphEntry : maps.values()) {
			minX = Math.min(minX, glyphEntry.mShape.getBounds().getMinX());
			maxX = Math.max(maxX, glyphEntry.mShape.getBounds().getMaxX());
			minY = Math.min(minY, glyphEntry.mShape.getBounds().getMinY());
			maxY = Math.max(maxY, glyphEntry.mShape.getBounds().getMaxY());
		}
		Rectangle2D maxBounds = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
		// One factor for all glyphs keeps their relative sizes: a union 500 wide and 1000 tall
		// gives min(124/1000, 124/500) = 0.124.
		double sc = Math.min(PREVIEW_GLYPH_BOX_INNER_H / maxBounds.getHeight(), PREVIEW_GLYPH_BOX_INNER_W / maxBounds.getWidth());
		int hCount = 24;
		// Rows needed for 24 columns: 50 glyphs give ceil(50 / 24) = 3 rows.
		int vCount = (int) Math.ceil(1.0 * maps.size() / hCount);
		// With 24 columns the width is 112 + 144 * 24 = 3568; three rows give a height of 112 +
		// 200 * 3 + 112 = 824.
		int dimW = PREVIEW_PADDING * 2 + PREVIEW_GLYPH_BOX_W * hCount;
		int dimH = PREVIEW_PADDING * 2 + (PREVIEW_GLYPH_BOX_H + PREVIEW_H_GAP) * vCount + PREVIEW_HEADER_H;
		BufferedImage image = new BufferedImage(dimW, dimH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		try {
			g2d.setPaint(Color.YELLOW);
			g2d.fillRect(0, 0, dimW, dimH);
			g2d.setPaint(Color.BLACK);
			// Antialiasing stays on for the title and guides; only the glyph fill below switches
			// to mAntialiasing and back.
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Font origFont = g2d.getFont();
			Font titleFont = new Font(origFont.getName(), Font.BOLD, (int) (32 * SC));
			g2d.setFont(titleFont);
			g2d.drawString(title, PREVIEW_PADDING, PREVIEW_PADDING + g2d.getFontMetrics().getAscent());
			g2d.setFont(origFont);
			int charactersPrinted = 0;
			int hPos = 0;
			int vPos = 0;
			for (GlyphEntry glyphEntry : maps.values()) {
				Rectangle2D bounds = glyphEntry.mShape.getBounds2D();
				// Each preConcatenate applies after the previous steps: shift the union's corner
				// to the origin, scale with y flipped so glyph y points up, then move into the
				// cell.
				AffineTransform t = new AffineTransform();
				t.preConcatenate(AffineTransform.getTranslateInstance(-minX, -minY));
				t.preConcatenate(AffineTransform.getScaleInstance(sc, -sc));
				int offX = PREVIEW_PADDING + hPos * PREVIEW_GLYPH_BOX_W;
				// offY is the bottom edge of the cell, because the flipped y maps the union's minY
				// there and its maxY to offY minus height times sc.
				int offY = PREVIEW_HEADER_H + PREVIEW_PADDING + vPos * (PREVIEW_GLYPH_BOX_H + PREVIEW_H_GAP) + PREVIEW_GLYPH_BOX_H;
				t.preConcatenate(AffineTransform.getTranslateInstance(offX, offY));
				g2d.setPaint(new Color(0xFBFFA3));
				// The pale box shows the shared union bounds, the white box this glyph's own
				// bounds, with the glyph drawn on top.
				g2d.fill(t.createTransformedShape(maxBounds));
				g2d.setPaint(Color.WHITE);
				g2d.fill(t.createTransformedShape(bounds));
				g2d.setPaint(Color.BLACK);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, mAntialiasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
				g2d.fill(t.createTransformedShape(glyphEntry.mShape));
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setPaint(Color.BLACK);
				// Horizontal baseline at y = 0 and vertical axis at x = 0, each spanning the
				// shared union bounds.
				g2d.draw(t.createTransformedShape(new Line2D.Double(maxBounds.getMinX(), 0, maxBounds.getMaxX(), 0)));
				g2d.draw(t.createTransformedShape(new Line2D.Double(0, maxBounds.getMinY(), 0, maxBounds.getMaxY())));
				g2d.setPaint(Color.RED);
				g2d.draw(t.createTransformedShape(bounds));
				if (glyphEntry.mGlyph != null) {
					double pixel;
					// Mapping one device pixel back through the inverse gives glyph units per
					// pixel, so the dots get a radius of about three pixels: sc 0.124 gives 3 /
					// 0.124, about 24.2 units.
					Point2D.Double pixelTest = new Point2D.Double(1, 0);
					try {
						t.createInverse().deltaTransform(pixelTest, pixelTest);
						pixel = pixelTest.x * 3;
					} catch (NoninvertibleTransformException e) {
						// Only reached when the transform cannot be inverted, which happens when
						// sc is zero.
						pixel = 0.25;
					}
					Point2D escP = glyphEntry.mGlyph.mEscapementPoint;
					Ellipse2D.Double escPd = new Ellipse2D.Double(escP.getX() - pixel, escP.getY() - pixel, pixel * 2, pixel * 2);
					g2d.fill(t.createTransformedShape(escPd));
					Point2D refP = glyphEntry.mGlyph.mReferencePoint;
					Ellipse2D.Double refPd = new Ellipse2D.Double(refP.getX() - pixel, refP.getY() - pixel, pixel * 2, pixel * 2);
					g2d.fill(t.createTransformedShape(refPd));
				}
				g2d.setPaint(Color.BLACK);
				int h = g2d.getFontMetrics().getHeight();
				float x = offX;
				// Both labels sit below the cell's bottom edge, in the row gap.
				float y = offY + h;
				g2d.drawString(glyphEntry.mMetrics.mGlyphID.toString(), x, y);
				g2d.drawString(glyphEntry.mGid, x, y + h);
				// After 24 cells the counter resets and drawing continues at the start of the next
				// row.
				if (++charactersPrinted >= hCount) {
					charactersPrinted = 0;
					vPos++;
					hPos = 0;
				} else {
					hPos++;
				}
			}
		} finally {
			g2d.dispose();
		}
		return image;
	}

	/**
	 * Code page that exists only for the preview: it has no space character, always uses the
	 * double-byte codec, and defines code points only for GIDs added through addCharacterGID.
	 */
	private static class AFPFontPreviewMockCodePage implements AFPCodePage {
		private Map<String, CPIRepeatingGroup> mMapCharacterGIDToRepeatingGroup = new LinkedHashMap<>();
		private Map<Integer, CPIRepeatingGroup> mMapCharacterCodePointToRepeatingGroup = new LinkedHashMap<>();

		@Override
		public AFPCodePointCodec getCodePointCodec() {
			return DoubleByte.INSTANCE;
		}

		@Override
		public int getSpaceCharacterCodePoint() {
			return -1;
		}

		@Override
		public boolean isVariableSpace() {
			return false;
		}

		public void addCharacterGID(String characterGID) {
			// The next code point is the number of entries registered so far; adding a GID twice
			// gives it a second code point and the GID map keeps only the newer one.
			int codePoint = mMapCharacterCodePointToRepeatingGroup.size();
			CPIRepeatingGroup cpiRepeatingGroup = new CPIRepeatingGroup(characterGID, 0, codePoint, null);
			mMapCharacterCodePointToRepeatingGroup.put(codePoint, cpiRepeatingGroup);
			mMapCharacterGIDToRepeatingGroup.put(characterGID, cpiRepeatingGroup);
		}

		@Override
		public CPIRepeatingGroup getRepeatingGroupByCharacterGID(String characterGID) {
			CPIRepeatingGroup cpiRepeatingGroup = mMapCharacterGIDToRepeatingGroup.get(characterGID);
			if (cpiRepeatingGroup == null) {
				throw new IllegalStateException(String.format("Unknown Character GID %s.", FormatUtil.formatString(characterGID)));
			}
			return cpiRepeatingGroup;
		}

		@Override
		public CPIRepeatingGroup getRepeatingGroupByCharacterCodePoint(int codePoint) {
			CPIRepeatingGroup cpiRepeatingGroup = mMapCharacterCodePointToRepeatingGroup.get(codePoint);
			if (cpiRepeatingGroup == null) {
				throw new IllegalStateException(String.format("Unknown codepoint %s.", codePoint));
			}
			return cpiRepeatingGroup;
		}
	}

	private static class GlyphEntry {
		String mGid;
		AFPPositionedGlyph mGlyph;
		AFPPaintCharacterMetrics mMetrics;
		Shape mShape;
	}
}
