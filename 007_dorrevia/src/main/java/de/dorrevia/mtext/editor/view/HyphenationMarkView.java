/*
 * Wraps either a hyphenation mark or a single letter in an invisible view and hands its drawing to
 * a HyphenationMarkViewDelegate that shows one character. Hints show the factory's hyphenation
 * character for the element's font, and other marks show an underscore. Visibility is fixed when
 * the view is built.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.HyphenationHint;
import de.dorrevia.mtext.editor.model.HyphenationMark;
import de.dorrevia.mtext.editor.model.Letter;

/**
 * This view element is used to represent either
 * a user-defined hyphenate or a letter to prevent
 * hyphenation (special character).
 */
public class HyphenationMarkView extends InvisibleView implements Renderable
{
    // Character displayed for a mark that prevents hyphenation
    private static final char HYPHENATION_FORBID_CHAR = '_';
    
    private boolean mVisible;
            
    /**
     * A mark counts as a hint only when it is a HyphenationHint instance; every other mark gets
     * the forbid character.
     */
    private static String prepareText(ViewFactory factory, HyphenationMark mark)
    {
        boolean hyphenationHint = mark instanceof HyphenationHint;
        String result = prepareText(hyphenationHint, factory, mark.getFont());
        return result;
    }

    private static String prepareText(boolean hyphenationHint, ViewFactory factory, FontData font)
    {
        String result;
        if (hyphenationHint)
        {
            result = String.valueOf(factory.getHyphenationChar(font));
        }
        else
        {
            result = String.valueOf(HYPHENATION_FORBID_CHAR);
        }
        return result;
    }
    
    private static String prepareText(ViewFactory factory, Letter letter)
    {
        return prepareText(letter.getCharacter() == '\uf021', factory, letter.getFont());
    }
    
    public HyphenationMarkView(ViewFactory factory, HyphenationMark mark)
    {
        super(mark, new HyphenationMarkViewDelegate(factory, prepareText(factory, mark), mark.getFont()));
        // Read once here; isVisible returns this stored flag and does not ask the mark again.
        mVisible = mark.isVisible();
    }

    /**
     * For letters, the caller decides visibility because a Letter carries no visibility flag of
     * its own here.
     */
    public HyphenationMarkView(ViewFactory factory, Letter letter, boolean visible)
    {
        super(letter, new HyphenationMarkViewDelegate(factory, prepareText(factory, letter), letter.getFont()));
        mVisible = visible;
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        // Uses the model element's text, so debug output shows the underlying mark or letter.
        return getElement().toString();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isVisible()
    {
        return mVisible;
    }
}
