package de.dorrevia.mtext.editor.view;

/**
 * General interface defining the hyphenation result
 * of a word.
 *
 */
public interface HyphenationResult
{
    /**
     * @return The number of hyphenation positions
     */
    public int getCount();
    
    /**
     * @param index The hyphenation position index
     * @return The character position of the hyphenation point at the given index.
     */
    public int getPosition(int index);
    
    /**
     * Shifts all hyphenation positions equal or greater than a given position by one.
     * This method is used to correct position by passing thru characters, for which
     * no hyphenation is possible.
     * 
     * @param index The position from which on positions are shifted.
     */
    public void shift(int index);
    
}
