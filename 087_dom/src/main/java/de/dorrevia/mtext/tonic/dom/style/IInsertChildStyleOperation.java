package de.dorrevia.mtext.tonic.dom.style;

/**
 * Marks operations, which insert a child style
 */
public interface IInsertChildStyleOperation
{
   /**
    * Returns style to be inserted
    */
   Style getChildStyle( );
}
