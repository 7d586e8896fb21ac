/*
 * Lets a command say which configuration entry it changes and derive separator characters from
 * variable values.
 */
package de.dorrevia.mtext.editor.model;

interface ConfigurationChangeCommand {
	static final int DECIMAL_SEPARATOR_CHANGE = 1;
	
	boolean changesConfigurationEntry(int entry);
	
	char getDecimalSeparator(VariableValues variableValues) throws FieldEvaluationException;
	
	char getThousandSeparator(VariableValues variableValues) throws FieldEvaluationException;
}
