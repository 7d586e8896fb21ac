package de.dorrevia.mtext.editor.model;

/**
 * Interface for variable field elements.
 * This element will also contain the selected table-field.
 */

public interface FieldElement extends Element
{
	/**
	 * Get value of the field variable.
	 * @return field value
	 */
	public String getValue();
}
