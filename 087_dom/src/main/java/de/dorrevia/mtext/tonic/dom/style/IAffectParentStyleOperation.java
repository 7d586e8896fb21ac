package de.dorrevia.mtext.tonic.dom.style;

/**
 * Marks operations to be applied to parent context
 */
public interface IAffectParentStyleOperation
{
   /**
    * The default is true. Implementations override this to keep the operation out of the parent
    * context.
    */
   default boolean affectParentStyles( )
   {
      return true;
   }
}
