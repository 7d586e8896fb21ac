package de.dorrevia.mtext.editor.view;

/**
 * A listener for page break views added to the document view.
 */
public interface PageBreakViewListener
{

   /**
    * Notification that a new page break view has been added.
    * 
    * @param pageBreakView the new page break view
    * @param parentChildIndex the child index in its parent
    */
   void pageBreakViewAdded(PageBreakView pageBreakView, int parentChildIndex);

}
