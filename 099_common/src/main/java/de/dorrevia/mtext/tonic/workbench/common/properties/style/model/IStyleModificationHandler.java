package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;

/**
 * Changes to a style's own attributes (name, title, index, id, hiding, numbering level, field
 * types) and to its child styles and variants.
 */
public interface IStyleModificationHandler {

	void changeStyleName( String name );

	void changeStyleTitle( Localizable title );

	void changeIndexProperty( String index );

	void changeIdProperty( String id );

	/**
	 * Hides style in editor
	 *
	 * @param hideInEditor true means it will be hidden.
	 */
	void changeHideInEditorProperty( Boolean hideInEditor );

	/**
	 * Sets numbering level for this style
	 *
	 * @param level numbering level
	 */
	void changeNumberingLevelProperty( Integer level );

	/**
	 * Set the field types
	 *
	 * @param fieldTypes array of field types
	 */
	void changeFieldTypeProperty( InlineFieldType[] fieldTypes );

	/**
	 * Add a new (child) style to this style. This method is intended to be implemented by styles
	 * only. Variants are not allowed to have children styles.
	 */
	void addChildStyle( Style newStyle );

	void deleteStyle();

	/**
	 * Add a new style variant to this style. This method is intended to be implemented by styles
	 * only.
	 */
	 <E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>>
	void addStyleVariant( V newVariant );

	/**
	 * IStyleObject declares the same method, so a class implementing both interfaces gives one
	 * answer for both.
	 */
	boolean canBeEdited();

}
