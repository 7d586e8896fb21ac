package de.dorrevia.mtext.editor.view;

import java.awt.Point;

/**
 * A listener interface that is used for asking for headers, footers and watermarks that will be
 * used at a certain position within the document.
 */
public interface PageBreakListener
{

   /**
    * The possible header types this listener can be asked for.
    *
    */
   public enum HeaderType
   {
      /**
       * These values are passed as the headerType varargs to choose which instances a
       * PageBreakResult should describe.
       */
      HEADER,
      FOOTER,
      /**
       * Corresponds to the watermark entry of PageBreakResult.
       */
      WATERMARK,
      /**
       * TABLE_HEADER and TABLE_FOOTER correspond to the table header and table footer entries of
       * PageBreakResult.
       */
      TABLE_HEADER,
      TABLE_FOOTER
   }

   /**
    * Called before a page break to query the page header, footer, watermark, table header and table
    * footer that will be used after this page break.
    *
    * @param page
    *           the page number
    * @param relLeft
    *           the horizontal position relative to this source's parent
    * @param relTop
    *           the element's top position
    * @param manualPageBreak
    *           <code>true</code> if this is a manual page break, <code>false</code> if this is a
    *           page break caused by automatic pagination
    * @param nextPageEmptyBackPage
    *           <code>true</code> if the next page is marked as an empty back page
    * @param firstOnPage
    *           <code>true</code> if this object is the first object that starts on the next page
    * @param headerType
    *           the header types to return information about
    * @return the instances that will be used with this page break
    */
   PageBreakResult beforePageBreak(int page, int relLeft, int relTop, boolean manualPageBreak,
                                          boolean nextPageEmptyBackPage, boolean firstOnPage,
                                          HeaderType ... headerType);

   /**
    * Called after a page break to define the page header, footer, watermark, table header and table
    * footer.
    *
    * @param page
    *           the page number
    * @param relLeft
    *           the horizontal position relative to this source's parent
    * @param relTop
    *           the element's top position
    * @param manualPageBreak
    *           <code>true</code> if this is a manual page break, <code>false</code> if this is a
    *           page break caused by automatic pagination
    * @param sizeOverride
    *           the new page dimensions if they have changed, otherwise <code>null</code>
    * @param headerType
    *           the header types to return information about
    * @return the instances that will be used with this page break
    */
   PageBreakResult afterPageBreak(int page, int relLeft, int relTop, boolean manualPageBreak,
                                         Point sizeOverride, HeaderType ... headerType);

   /**
    * Notifies this page break listener that the landscape property has changed.
    */
   void notifyLandscapeProperyChanged();

}
