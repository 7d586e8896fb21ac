/*
 * Represents a delayed variable as a horizontal row of glyph views, one per letter of the element.
 * The constructor builds the glyphs from the element's current letters. A single later resolve
 * call asks the element to resolve at a document offset and then rebuilds the glyphs. Width is the
 * sum of the glyph widths, and the height, descent and cap height come from the first glyph.
 * Rendering draws the glyphs left to right.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.CaseCorrectionType;
import de.dorrevia.mtext.editor.model.DelayedVariable;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.NoHyphenationMarkerPosition;

public class DelayedVariableView extends View
{
    private final DelayedVariable mElement;
    private final FontData mFont;
    private final NoHyphenationMarkerPosition mNoHyphenationState;
    private final CaseCorrectionType mCaseCorrection;

    /**
     * Replaced by a new array on each createLetters call, so getChild results obtained before
     * resolve refer to the old glyphs.
     */
    private GlyphView[] mLetters;
    private int mWidth;
    private ViewFactory mViewFactory;
    /**
     * Set once resolve has run, so further resolve calls neither resolve the element again nor
     * rebuild the glyphs.
     */
    private boolean mResolved;

    DelayedVariableView(
            DelayedVariable element,
            ViewFactory viewFactory,
            FontData font,
            NoHyphenationMarkerPosition noHyphenationState,
            CaseCorrectionType caseCorrection)
    {
        mElement = element;
        mFont = font;
        mViewFactory = viewFactory;
        mNoHyphenationState = noHyphenationState;
        mCaseCorrection = caseCorrection;

        // The glyphs are built here, before any resolve call, so width, height and children are
        // valid from construction on.
        createLetters();
    }

    /**
     * Builds the glyph views for the element's letters; the case correction
     * is applied to the first letter only.
     */
    private void createLetters()
    {
        Letter[] letters = mElement.getLetters();
        mLetters = new GlyphView[letters.length];
        int w = 0;
        for (int i=0; i<mLetters.length; i++)
        {
            char c = letters[i].getCharacter();
            // Only index 0 is switched; the other letters keep their own case.
            if (i == 0 && mCaseCorrection != null)
                c = mCaseCorrection.switchCase(c);
            mLetters[i] = mViewFactory.getCharView(c, mFont);
            // The running total becomes the view width, e.g. glyph widths 5, 7 and 6 give mWidth
            // 18.
            w += mLetters[i].getWidth();
        }

        mWidth = w;
    }

    public void resolve(int documentOffset)
    {
        // Resolving happens at most once per view, whatever offset later calls pass.
        if (!mResolved)
        {
            mElement.resolve(documentOffset, mNoHyphenationState);
            // The letters are read again after the element resolves, so the glyphs and mWidth
            // follow whatever letters it then holds.
            createLetters();
            mResolved = true;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dorrevia.mtext.editor.view.View#getElement()
     */
    public Element getElement()
    {
        return mElement;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dorrevia.mtext.editor.view.View#render(de.dorrevia.mtext.editor.device
     * .Device, de.dorrevia.mtext.editor.device.Rectangle, int, int, boolean)
     */
    public void render(Device device, Rectangle clipRect, int x, int y,
            boolean selected)
    {
        for (int i=0; i<mLetters.length; i++)
        {
            mLetters[i].render(device, clipRect, x, y, false);
            // Each glyph starts where the previous one ended; with widths 5 and 7 and x = 10, they
            // are drawn at 10 and 15.
            x += mLetters[i].getWidth();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dorrevia.mtext.editor.view.View#renderBackground(de.dorrevia.mtext.editor
     * .device.Device, de.dorrevia.mtext.editor.device.Rectangle, int, int, boolean, boolean)
     */
    public void renderBackground(Device device, Rectangle clipRect, int x, int y, boolean selected,
        boolean selectable)
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dorrevia.mtext.editor.view.View#getLayer()
     */
    public Layer getLayer()
    {
        return Layer.TEXT;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dorrevia.mtext.editor.view.View#getChildCount()
     */
    public int getChildCount()
    {
        return mLetters.length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dorrevia.mtext.editor.view.View#getWidth()
     */
    public int getWidth()
    {
        return mWidth;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dorrevia.mtext.editor.view.View#getHeight()
     */
    public int getHeight()
    {
        // An element with no letters yields height 0; otherwise the first glyph stands for the
        // whole run.
        return (mLetters.length > 0) ? mLetters[0].getHeight() : 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dorrevia.mtext.editor.view.View#getDescent()
     */
    public int getDescent()
    {
        return (mLetters.length > 0) ? mLetters[0].getDescent() : 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dorrevia.mtext.editor.view.View#getChild(int)
     */
    public View getChild(int index)
    {
        // The index must lie in 0 to getChildCount() - 1, or the array access throws
        // ArrayIndexOutOfBoundsException.
        return mLetters[index];
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        for (int i=0; i<mLetters.length; i++)
            result.append(mLetters[i].toString());

        return result.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dorrevia.mtext.editor.view.View#getCapHeight()
     */
    public int getCapHeight()
    {
        return (mLetters.length > 0 ? mLetters[0].getCapHeight() : 0);
    }
}
