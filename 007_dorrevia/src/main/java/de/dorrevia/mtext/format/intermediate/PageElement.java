/*
 * A page element sits on one layer, can be disposed, and reports whether it has content.
 */
package de.dorrevia.mtext.format.intermediate;

interface PageElement
{
    int getLayer();
    
    void dispose();
    
    boolean isDisposed();
    
    boolean hasContent();
}
