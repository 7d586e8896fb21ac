/*
 * Supplies font metrics from an AWT font: each value is measured at the font's own size and scaled
 * linearly to the requested size. Vertical metrics are read once from the line metrics of 'H' and
 * kept in fields, while widths are measured on each call.
 */
package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.tonic.resource.font.FontMetrics;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Implementation of a FontMetrics for AWT.
 *
 */
public class AwtFontMetrics implements FontMetrics {

    /**
     * Identity transform with antialiasing and fractional metrics on, so measurements stay
     * unrounded until scaling.
     */
    private final FontRenderContext mRenderContext;
    private final Font mAwtFont;
    /**
     * Every getter divides by this size; ascent 8.0 at size 10, asked for size 12, gives (int)(8.0
     * * 12 / 10) = 9.
     */
    private final float mInitialFontSize;

    /**
     * -1 means "not measured yet"; only mCharHeight is tested, and all fields are filled together.
     */
    private float mCharHeight = -1;
    private float mDescent = -1;
    private float mLeading = -1;
    private float mAscent = -1;

    private int mUnderlineWidth = 0;
    private int mUnderlinePos = 0;

    public AwtFontMetrics(Font font) {
        mAwtFont = font;
        mInitialFontSize = font.getSize();
        mRenderContext = new FontRenderContext(new AffineTransform(), true, true);
    }

    @Override
    public boolean isBase14Font() {
        return false;
    }

    @Override
    public String getFontFamily() {
        return mAwtFont.getFamily();
    }

    @Override
    public int getCharWidth(char c, int fontSize) {
        Rectangle2D bounds = mAwtFont.getStringBounds(new char[] {c}, 0, 1, mRenderContext);
        // The width is scaled from the font's own size and truncated toward zero.
        return (int)(bounds.getWidth() * fontSize / mInitialFontSize);
    }

    @Override
    public int getDefaultCharWidth(char c, int fontSize) {
        return getCharWidth(c, fontSize);
    }

    private void calcCharHeights() {
        // The measuring is done on the first metric request and reused after that.
        if((int)mCharHeight == -1) {
            LineMetrics metrics = mAwtFont.getLineMetrics(new char[] {'H'}, 0, 1, mRenderContext);
            mCharHeight = metrics.getHeight();
            mAscent = metrics.getAscent();
            mDescent = metrics.getDescent();
            mLeading = metrics.getLeading();
            // Truncated to int before any scaling, so an offset of 1.5 is stored as 1.
            mUnderlineWidth = (int)metrics.getUnderlineThickness();
            mUnderlinePos = (int)metrics.getUnderlineOffset();
        }
    }

    @Override
    public int getAscent(int fontSize) {
        calcCharHeights();
        return (int)(mAscent * fontSize / mInitialFontSize);
    }

    @Override
    public int getDescent(int fontSize) {
        calcCharHeights();
        return (int)(mDescent * fontSize / mInitialFontSize);
    }

    @Override
    public int getLeading(int fontSize) {
        calcCharHeights();
        return (int)(mLeading * fontSize / mInitialFontSize);
    }

    @Override
    public int getLineHeight(int fontSize) {
        calcCharHeights();
        return (int)(mCharHeight * fontSize / mInitialFontSize);
    }

    @Override
    public int getUnderlineOffset(int fontSize) {
        calcCharHeights();
        return (int)(mUnderlinePos * fontSize / mInitialFontSize);
    }

    @Override
    public int getUnderlineThickness(int fontSize) {
        calcCharHeights();
        return (int)(mUnderlineWidth * fontSize / mInitialFontSize);
    }

    @Override
    public int hasChar(char c) {
        // Reports 1 when the font can display the character, else 0.
        return mAwtFont.canDisplay(c) ? 1 : 0;
    }
}
