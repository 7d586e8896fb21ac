/*
 * Subtype of SystemField that adds nothing of its own; its constructor passes position, variable
 * name, name and value unchanged to SystemField.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Systemfeld für Model-Name.
 */

public class ModelNameSystemField extends SystemField
{
	// ----------------------------------------------------------------------------
	// Konstruktoren
	// ----------------------------------------------------------------------------

	public ModelNameSystemField(int position, VariableName variable, String name, String value)
	{
		super(position, variable, name, value);
	}
}
