package de.dorrevia.mtext.editor.model;

/**
 * Instances of this interface represent an evaluated field along with its value after evaluation.
 */
public interface EvaluatedField extends Field {

	/**
	 * Return a string representation of the field value.
	 * 
	 * @return Returns a string representation of the field value.
	 */
	String getValue();
}
