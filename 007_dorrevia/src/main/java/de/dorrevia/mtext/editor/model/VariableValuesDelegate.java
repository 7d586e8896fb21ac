/*
 * Implements VariableValues by forwarding each call, with its arguments unchanged, to the instance
 * given to the constructor, and returning that instance's result or exception. No state of its own
 * is kept besides that reference, so values, the eager-evaluation flag, the data provider manager
 * and the configuration all come from the wrapped source. The class is public and not final, so a
 * subclass can override single methods and inherit forwarding for the rest.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.dataprovider.DataProviderManager;

import java.util.Map;

public class VariableValuesDelegate implements VariableValues {

    /**
     * Set once in the constructor; a null delegate is accepted there and only raises a
     * NullPointerException at the first forwarded call.
     */
    private final VariableValues mDelegate;

    public VariableValuesDelegate(VariableValues delegate) {
        mDelegate = delegate;
    }

    @Override
    public String valueOf(VariableName name, int documentOffset, AbstractDocumentPart parent) throws FieldEvaluationException {
        return mDelegate.valueOf(name, documentOffset, parent);
    }

    @Override
    public String valueOf(AbstractSetCommand command) throws FieldEvaluationException {
        return mDelegate.valueOf(command);
    }

    @Override
    public String valueOf(String name, String fullName, int documentOffset, AbstractDocumentPart parent, boolean formatValue,
            AbstractSetCommand ignoredCommand)
            throws FieldEvaluationException {
        return mDelegate.valueOf(name, fullName, documentOffset, parent, formatValue, ignoredCommand);
    }

    @Override
    public String valueOf(String name, String fullName, int documentOffset, AbstractDocumentPart parent, boolean formatValue,
            boolean validate, boolean resolveValue, AbstractSetCommand ignoredCommand) throws FieldEvaluationException {
        return mDelegate.valueOf(name, fullName, documentOffset, parent, formatValue, validate, resolveValue, ignoredCommand);
    }

    /**
     * Variable reads this flag to choose between evaluating on insert and evaluating on each read,
     * so wrapping never changes that choice.
     */
    @Override
    public boolean requiresEagerEvaluation() {
        return mDelegate.requiresEagerEvaluation();
    }

    @Override
    public void getValuesAt(int documentPosition, Map<String, Field> allValues, Map<String, Field> dscVariableValues) {
        mDelegate.getValuesAt(documentPosition, allValues, dscVariableValues);
    }

    @Override
    public DataProviderManager getDataProviderManager() {
        return mDelegate.getDataProviderManager();
    }

    @Override
    public MTextConfiguration getMTextConfiguration() {
        return mDelegate.getMTextConfiguration();
    }

    @Override
    public boolean isLocalVariable(String name) {
        return mDelegate.isLocalVariable(name);
    }

}
