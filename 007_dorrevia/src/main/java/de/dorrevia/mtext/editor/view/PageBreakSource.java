package de.dorrevia.mtext.editor.view;

/**
 * Elements that can act as the source of page breaks implement this interface.
 */
public interface PageBreakSource
{

   /**
    * Adds a page break listener to this page break source.
    * 
    * @param listener
    *           the listener to add
    */
   void addPageBreakListener(PageBreakListener listener);

   /**
    * Removes a page break listener from this page break source.
    * 
    * @param listener
    *           the listener to remove
    */
   void removePageBreakListener(PageBreakListener listener);

}
