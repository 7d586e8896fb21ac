package de.dorrevia.mtext.tonic.dom.marker;

/**
 * Type for the position of a page number span item.
 * The position defines for which page you want a number to display.
 */
public enum PageNumberPosition
{
   /**
    * The current page number in the document.
    */
   CURRENT,
   
   /**
    * The page number of the next page within the document.
    */
   NEXT,
   
   /**
    * The page number of the previous page within the document.
    */
   PREVIOUS,
   
   /**
    * The page number of the last page within the document.
    */
   LAST;
}
