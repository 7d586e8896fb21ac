package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;

/**
 * Common interface to provide an access to the page type
 * 
 *
 */
public interface ModelPageTypeProvider
{
    /**
     * Returns the current page type.
     * 
     * @return if the page type could not be read, <code>null</code> is returned
     */
    public PageType getPageType();

}
