package de.dorrevia.mtext.editor.model;

/**
 * Factory of LOCAL_VARIABLE commands.
 * 
 */
public interface LocalVariableCommandFactory {
	/**
	 * Adds a LOCAL_VARIABLE command for the given name and value.
	 */
	public void appendLocalVariable(VariableName name, String value);	
}
