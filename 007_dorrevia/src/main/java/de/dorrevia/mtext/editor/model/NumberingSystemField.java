/*
 * A SystemField subtype whose constructor passes all its arguments unchanged to SystemField.
 */
package de.dorrevia.mtext.editor.model;

public class NumberingSystemField extends SystemField {

    public NumberingSystemField(int position, VariableName variable, String name, String value) {
        super(position, variable, name, value);
    }

}
