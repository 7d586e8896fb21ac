package de.dorrevia.mtext.tonic.dom.style;

/**
 * Marks all operations which deal with a dedicated {@link Property}
 */
public interface IStylePropertyOperation
{
   /**
    * Returns property to be handled by operation
    */
   Property getProperty( );

}
