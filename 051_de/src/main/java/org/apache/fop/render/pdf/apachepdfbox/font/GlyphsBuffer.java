package org.apache.fop.render.pdf.apachepdfbox.font;

import de.dorrevia.pdfbox.g2d.PDFBoxG2DExtension;
import de.dorrevia.pdfbox.g2d.PDFBoxG2DExtensionUtil;

import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This is an utility class intended to optimize the painting of glyphs.
 * <br>
 * Consecutive characters with equal font, composite and paint are collected and
 * painted together as one glyph vector, each glyph with its own AffineTransform.
 * <br>
 * Note that the whole useability of the class depends on the actual buffer handling:
 * The buffer has to be flushed again at some point where no further characters are added.
 */
public class GlyphsBuffer {
	/**
	 * Shared, never modified. Each glyph is placed at the origin so its own transform alone
	 * positions it.
	 */
	private static final Point2D.Double POINT_ORIGIN = new Point2D.Double();
	
	private Font mFont = null;
	private Composite mComposite = null;
	private Paint mPaint = null;
	private StringBuilder mText = new StringBuilder();
	private List<AffineTransform> mTransforms = new ArrayList<AffineTransform>();

	/**
	 * Add the given character to the buffer.
	 * This may also flush the current buffer if the given parameters do not match with
	 * the current values.
	 * @param g2d The Graphics2D instance to use for painting (if needed)
	 * @param character The next character to print
	 * @param font The font to use
	 * @param transform The transformation to use
	 * @param composite The composite to use
	 * @param paint The paint to use
	 */
	public void addCharacter(Graphics2D g2d, char character, Font font, AffineTransform transform, Composite composite, Paint paint){
		// A change of font, composite or paint ends the current run, so each painted vector uses
		// exactly one state.
		if( !canAppend(font, composite, paint) ){
			flushBuffer(g2d);
		}
		// State is taken only at the start of a run. Later characters are matched against it by
		// canAppend.
		if( mText.length() == 0 ){
			mFont = font;
			mComposite = composite;
			mPaint = paint;
		}
		mText.append(character);
		// Copied so the caller may reuse or change its transform after this call.
		mTransforms.add(new AffineTransform(transform));
	}

	/**
	 * Flush the current buffer to the Graphics2D instance.
	 * The buffer is cleared afterwards. 
	 * @param g2d The Graphics2D instance
	 */
	public void flushBuffer(Graphics2D g2d){
		if( mText.length() == 0 ){
			return; // Nothing to paint
		}
		// Transforms are applied by glyph index, which assumes the text yields one glyph per
		// character.
		final GlyphVector glyphVector = makeGlyphVector(g2d, mFont, mText.toString(), mTransforms);
		// The caller's font, composite and paint are restored even if painting throws. The buffer
		// is cleared only after a successful fill.
		final Font backupFont = g2d.getFont();
		final Composite backupComp = g2d.getComposite();
		final Paint backupPaint = g2d.getPaint();
		try {
			g2d.setFont(mFont);
			g2d.setComposite(mComposite);
			g2d.setPaint(mPaint);
			final PDFBoxG2DExtension pdfBoxG2DExtension = PDFBoxG2DExtensionUtil.getPDFBoxG2DExtension(g2d);
			pdfBoxG2DExtension.fillGlyphVector(glyphVector);
			mText.setLength(0);
			mTransforms.clear();
		} finally {
			g2d.setPaint(backupPaint);
			g2d.setComposite(backupComp);
			g2d.setFont(backupFont);
		}
	}

	private static GlyphVector makeGlyphVector(Graphics2D g2d, Font font, String text, List<AffineTransform> transforms) {
		final GlyphVector glyphVector = font.createGlyphVector(g2d.getFontRenderContext(), text);
		int i = 0;
		for( AffineTransform transform : transforms ){
			glyphVector.setGlyphPosition(i, POINT_ORIGIN);
			glyphVector.setGlyphTransform(i, transform);
			i++;
		}
		return glyphVector;		
	}

	/**
	 * Check if the given parameters can be directly appended to the current buffer.
	 * @param font The font must match
	 * @param composite The composite must match
	 * @param paint The paint must match
	 * @return Have all the parameters matching the current buffer?
	 */
	private boolean canAppend(Font font, Composite composite, Paint paint) {
		if( mText.length() == 0 ){
			// Text is empty so we can always append
			return true;
		}
		if( !Objects.equals(font, mFont) ||
				!Objects.equals(composite, mComposite) ||
				!Objects.equals(paint, mPaint)){
			return false;
		}
		return true;
	}
}
