/*
 * Ties a style object to the variant it edits, typed by content element E, style S and variant V,
 * and adds the variant's own edits to the style object contract.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;

public interface IStyleVariantObject<E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>>  extends IStyleObject, IStyleVariantModificationHandler {

	V getStyleVariant();

}
