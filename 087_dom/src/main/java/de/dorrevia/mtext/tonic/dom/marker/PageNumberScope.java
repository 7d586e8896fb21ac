package de.dorrevia.mtext.tonic.dom.marker;

/**
 * Type for the scope of the {@link PageCount} SpanItem.
 * 
 */
public enum PageNumberScope
{  
   /**
    * The section within the source document in which the span item occurs.
    */
   SECTION,
   /**
    * The whole working document the span item occurs in.
    */
   DOCUMENT,
   
   /**
    * The whole logical document that the span item belongs to.
    */
   LOGICALDOCUMENT;
}
