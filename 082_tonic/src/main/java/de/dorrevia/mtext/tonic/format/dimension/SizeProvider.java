package de.dorrevia.mtext.tonic.format.dimension;

/**
 * Manages size changes for an element. This affects the breaking size used in the layout process as well as
 * content size recording.
 */

public interface SizeProvider
{
    /**
     * Get content size for the element.
     * 
     * @return size in mpt
     */
    int getContentSize();

    /**
     * Add to content size for the element.
     * 
     * @param size size in mpt
     */
    void addContentSize(int size);
    
    /**
     * Set content size for the element.
     * 
     * @param size size in mpt
     */
    void setContentSize(int size);
    
    /**
     * Get combined (own and sub element) content size for the element.
     * 
     * @return size in mpt
     */
    int getCombinedContentSize();
    
    /**
     * Get breaking size for the element.
     * 
     * @return size in mpt
     */
    int getBreakingSize();

    /**
     * Set breaking size for the element.
     * 
     * @param size size in mpt
     */
    void setBreakingSize(int size);
    
    /**
     * Get breaking width for the element.
     * 
     * @return size in mpt
     */
    int getBreakingWidth();

    /**
     * Set breaking width for the element.
     * 
     * @param size size in mpt
     */
    void setBreakingWidth(int size);
    
    /**
     * Set content width for the element.
     * 
     * @param width width of the current content in mpt
     */
    void setContentWidth(int width);

    /**
     * Get the maximum width of the current content.
     * 
     * @return width of current content in mpt
     */
    int getContentWidth();
}
