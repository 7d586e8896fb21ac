package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;

/**
 * Marks operations, which insert or add a new style variant
 */
public interface IInsertStyleVariantOperation<E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>>
{
   /**
    * Returns style variant to be inserted
    */
   V getStyleVariant( );
}
