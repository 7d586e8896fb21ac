package de.dorrevia.mtext.util.source;

/**
 * A single line of source text plus an optional tag. A null tag is allowed; snippets use the tag
 * to find the line again.
 */
public interface ISourceCodeLine {
	/**
     * Return the text of this line.
     */
    public String getText();

    /**
     * Return the tag associated to this line.
     */
    public Object getTag();

    /**
     * Set the tag associated with this line.
     */
    public void setTag(final Object tag);
    
    public int getLength();
}
