package de.dorrevia.mtext.tonic.dom.style;

/**
 * Marks operations, whose style element to be modified is accessible
 */
public interface IStyleElementOperation<C extends IStyleElement>
{
   /**
    * Returns style element the operation is applied on
    */
   C getStyleElement( );
}
