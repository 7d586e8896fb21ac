package de.dorrevia.mtext.tonic.dom.style;

/**
 * Marks operation for moving a child style
 */
public interface IMoveChildStyleOperation
{
   /**
    * Returns index of style to be moved
    */
   int getIndex( );

   /**
    * Returns style to be moved
    */
   Style getChildStyle( );
}
