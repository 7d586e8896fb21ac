package de.dorrevia.mtext.editor.model;

/**
 * Template for footer to be displayed on each page.
 */
public class PageFooter extends AbstractPageHeader {
    /** 
     * Footer element to be used if no footer is available.
     */
    public final static PageFooter NONE = new PageFooter(NONE_HEADER_FOOTER);

    /** 
     * @param modelName the template element identifier (case-insensitive)
     */
    public PageFooter(String modelName) {
        super(modelName);
    }
    
    /**
     * Package-private. Builds the footer from a char array instead of a model name.
     */
    PageFooter(char[] lines) {
    	super(lines);
    }
}
