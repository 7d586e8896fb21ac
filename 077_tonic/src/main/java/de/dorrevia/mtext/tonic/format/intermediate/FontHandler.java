/*
 * Tracks the font and color last sent to an FOP intermediate-format painter and forwards only what
 * changed. setFont looks up metrics through the font metrics manager. It then asks each parameter
 * getter whether family, style, weight or size differs from the stored font, passing null to
 * IFPainter.setFont for unchanged ones. The stored font and metrics then serve getFont,
 * getFontMetrics and getBaseline, so setFont must run before those.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;

import java.awt.Color;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;

/**
 * Handles setting fonts on the intermediate format painter
 */
public class FontHandler
{
    private final IFPainter mPainter;

    private final FontMetricsManager mFontManager;

    /**
     * Font last passed to setFont; null until the first call, which makes every parameter count as
     * changed.
     */
    private Font mCurrentFont;

    /**
     * Color last sent to the painter; it is updated only inside getChangedColor.
     */
    private Color mCurrentColor;

    private FontMetrics mCurrentFontMetrics;

    FontHandler(IFPainter painter, FontMetricsManager fontManager)
    {
        mPainter = painter;
        mFontManager = fontManager;
    }

    /**
     * Returns the getter's value only when it differs from the stored font, otherwise null so the
     * painter keeps its setting; e.g. stored Arial 10 and new Arial 12 give null for family and 12
     * for size. A null font yields null.
     */
    private <T> T getChangedFontParameter(Font font, FontParamGetter<T> getter)
    {
        if (font == null)
            return null;
        if (mCurrentFont == null)
            return getter.getFontParam(font);
        if (getter.equals(mCurrentFont, font))
            return null;
        return getter.getFontParam(font);
    }

    /**
     * Stores and returns the new color when it differs from the stored one, using black in place
     * of null; returns null when equal, so a repeat of the same color is not resent.
     */
    private Color getChangedColor(Color color)
    {
        if (mCurrentColor == null || mCurrentColor.equals(color) == false)
        {
            mCurrentColor = color;
            if (color != null)
                return color;
            return Color.BLACK;
        }
        return null; // Color unchanged
    }

    public void setFont(Font font, Color color) throws IFException
    {
        // Set font and color on FOP painter
        if (mCurrentFont == null || mCurrentFont.equals(font) == false || mCurrentColor == null
                || mCurrentColor.equals(color) == false)
        {
            try
            {
                mCurrentFontMetrics = mFontManager.getFontMetrics(font);
            } catch (MissingFontException e)
            {
                throw new IFException("A font used in the formatted view model could not be found"
                        + " when rendering (" + font + ")", e);
            }
            // These lookups must come before the assignment to mCurrentFont below, because they
            // compare against the previous font.
            String family = getChangedFontParameter(font, FAMILY_GETTER);
            String style = getChangedFontParameter(font, STYLE_GETTER);
            Integer weight = getChangedFontParameter(font, WEIGHT_GETTER);
            Integer size = getChangedFontParameter(font, SIZE_GETTER);
            Color awtColor = getChangedColor(color); // may return null if unchanged
            mPainter.setFont(family, style, weight, null, size, awtColor);
        }
        mCurrentFont = font;
    }

    Font getFont()
    {
        return mCurrentFont;
    }

    FontMetrics getFontMetrics()
    {
        return mCurrentFontMetrics;
    }

    /**
     * Baseline offset as leading plus ascent, both at the current font size; needs a prior
     * setFont, since both fields start null.
     */
    int getBaseline()
    {
        return mCurrentFontMetrics.getLeading(mCurrentFont.getSize())
                + mCurrentFontMetrics.getAscent(mCurrentFont.getSize());
    }

    public interface FontParamGetter<T>
    {
        T getFontParam(Font font);

        boolean equals(Font font1, Font font2);
    }

    private final FontParamGetter<String> FAMILY_GETTER = new FontParamGetter<String>()
    {
        public String getFontParam(Font font)
        {
            return font.getFamily();
        }

        public boolean equals(Font font1, Font font2)
        {
            return font1.getFamily().equals(font2.getFamily());
        }
    };

    private static final FontParamGetter<String> STYLE_GETTER = new FontParamGetter<String>()
    {
        public String getFontParam(Font font)
        {
            return getFontStyle(font);
        }

        private String getFontStyle(Font font)
        {
            return font.isItalic() ? "italic" : "normal";
        }

        @Override
        public boolean equals(Font font1, Font font2)
        {
            if (font1.getStyle() == font2.getStyle())
                return true;
            return getFontStyle(font1).equals(getFontStyle(font2));
        }
    };

    /**
     * Shared boxed weights so WEIGHT_GETTER hands back the same instances: 700 for bold, 400
     * otherwise.
     */
    private static final Integer W400 = 400;

    private static final Integer W700 = 700;

    private static final FontParamGetter<Integer> WEIGHT_GETTER = new FontParamGetter<Integer>()
    {
        public Integer getFontParam(Font font)
        {
            return font.isBold() ? W700 : W400;
        }

        @Override
        public boolean equals(Font font1, Font font2)
        {
            if (font1.getStyle() == font2.getStyle())
                return true;
            return getFontParam(font1).equals(getFontParam(font2));
        }
    };

    private static final FontParamGetter<Integer> SIZE_GETTER = new FontParamGetter<Integer>()
    {
        private Integer mCached;

        // Reuses the last boxed size when the value repeats; synchronized since this static getter
        // and its cache are shared by every FontHandler instance.
        private synchronized Integer valueOf(int i)
        {
            if (mCached == null || mCached.intValue() != i)
                mCached = i;
            return mCached;
        }

        public Integer getFontParam(Font font)
        {
            return valueOf(font.getSize());
        }

        @Override
        public boolean equals(Font font1, Font font2)
        {
            return font1.getSize() == font2.getSize();
        }
    };
}
