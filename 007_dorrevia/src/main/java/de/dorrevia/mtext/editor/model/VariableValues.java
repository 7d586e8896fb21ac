package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.dataprovider.DataProviderManager;

import java.util.Map;

/**
 * The interface to get values of a variable and attributes at a position. Both common variables and dynamic variables (dscVariables)
 * can be retrieved here.
 */
public interface VariableValues {

    /**
     * Gets the value of the variable with passed name.
     * 
     * @param name the instance of VariableName. Simple and complex variables are handled here, complex variables contain the index.
     * @param documentOffset the offset of the part in the document where the variable is parsed from.
     * @param parent the parent object used to interpret the index and variables depending on the index value.
     * @return the value of the variable or null if it is undefined.
     */
    String valueOf(VariableName name, int documentOffset, AbstractDocumentPart parent) throws FieldEvaluationException;

    /**
     * Gets the value of a variable as a result of a set command.
     * 
     * @param command the command with variable name and index to compute the value for.
     * @return the value of the variable or null if it is undefined.
     */
    String valueOf(AbstractSetCommand command) throws FieldEvaluationException;

    /**
     * Gets the value of the variable with passed name.
     * 
     * @param name the name of the variable
     * @param fullName the full name of the variable, for simple variables this is the same as name. For complex variables this is the
     *            variable name with the index appended.
     * @param documentOffset the offset of the part in the document where the variable is parsed from.
     * @param parent the parent object used to interpret the index and variables depending on the index value.
     * @param formatValue True to format the value before returned, otherwise the value is unformatted.
     * @param ignoredCommand If set specifies the command, that changes the value of the field. The value of the field in this command
     *            is ignored and not returned to avoid self-referencing calculation. Pass null to return any value
     * @return the value of the variable or null if it is undefined.
     */
    String valueOf(String name, String fullName, int documentOffset, AbstractDocumentPart parent, boolean formatValue,
            AbstractSetCommand ignoredCommand)
            throws FieldEvaluationException;

    /**
     * Gets the value of the variable with passed name.
     * 
     * @param name the name of the variable
     * @param fullName the full name of the variable, for simple variables this is the same as name. For complex variables this is the
     *            variable name with the index appended.
     * @param documentOffset the offset of the part in the document where the variable is parsed from.
     * @param parent the parent object used to interpret the index and variables depending on the index value.
     * @param formatValue True to format the value before returned, otherwise the value is unformatted.
     * @param validate True to validate the value
     * @param resolveValue True to resolve the value
     * @param ignoredCommand If set specifies the command, that changes the value of the field. The value of the field in this command
     *            is ignored and not returned to avoid self-referencing calculation. Pass null to return any value
     * @return the value of the variable or null if it is undefined.
     */
    String valueOf(String name, String fullName, int documentOffset, AbstractDocumentPart parent, boolean formatValue,
            boolean validate, boolean resolveValue, AbstractSetCommand ignoredCommand) throws FieldEvaluationException;

    /**
     * Gets a flag to force field values to be read eagerly from a source before any fields values are read.
     */
    boolean requiresEagerEvaluation();

    /**
     * Gets all variable and dscVariable values at a position.
     * 
     * @param documentPosition the position to get the values from.
     * @param allValues a map adding an entry for every variable>value pair at this position.
     * @param dscVariableValues a map for adding the same values as in the allValues map but only if the value of a variable is from the
     *            dsc file.
     */
    void getValuesAt(int documentPosition, Map<String, Field> allValues, Map<String, Field> dscVariableValues);

    /**
     * Gets the <code>DataProviderManager</code> associated with this values.
     */
    DataProviderManager getDataProviderManager();

    /**
     * Gets the <code>MTextConfiguration</code> associated with this values.
     */
    MTextConfiguration getMTextConfiguration();

    /**
     * Flag determining if a variable is defined as a local variable.
     * 
     * @param name the name of a variable
     * @return True if the passed variable name is used for local variables. Otherwise false is returned.
     */
    boolean isLocalVariable(String name);
}
