package de.dorrevia.mtext.editor.model;

/**
 * Supplies the current page number and the page's position within the document.
 */
public interface PageNumberProvider {
    enum PagePosition {
        FIRST, MIDDLE, LAST
    };

    /**
     * Get the position of the page within the document.
     * 
     * @return The position of the page within the document.
     */
    PagePosition getPagePosition();

    /**
     * Get the number of the current page.
     * 
     * @return The number of the current page.
     */
    int getPageNumber();
    
    public boolean isCurrentPageEmptyBackPage();
}
