package de.dorrevia.mtext.editor.model;

/**
 * Template for header to be displayed on each page.
 */
public class PageHeader extends AbstractPageHeader {
    /** 
     * Header element to be used if no header is available.
     */
    public final static PageHeader NONE = new PageHeader(NONE_HEADER_FOOTER);
    
    /** 
     * @param modelName the template element identifier (case-insensitive)
     */
    public PageHeader(String modelName) {
        super(modelName);
    }
    
    /**
     * Package-private. Builds the header from a char array instead of a model name.
     */
    PageHeader(char[] lines) {
    	super(lines);
    }
}
