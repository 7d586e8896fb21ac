/*
 * Holds a local variable whose value may refer to other variables and resolves it lazily. The
 * first evaluate call keeps the raw text and caches the resolved text in mValue, so later calls
 * skip resolution.
 */
package de.dorrevia.mtext.editor.model;

/** A local variable, that has a value with references to other variables. */
public class LocalVariableValueUnresolved extends LocalVariableValue {
    private String mUnresolvedValue;

    public LocalVariableValueUnresolved(final AbstractDocumentPart parent, final FontData font,
                final VariableName targetVariable, final String value, final boolean defaultLocalVariable) {
        super(parent, font, targetVariable, value, defaultLocalVariable);
    }

    @Override
    public String evaluate(final VariableValues variables, final String fullName) {
        // A null raw value means nothing has been resolved yet.
        if (mUnresolvedValue == null) {
            mUnresolvedValue = mValue;
            mValue = EditSet.resolveValue(variables, variables.getDataProviderManager(),
                    getDocumentOffset(), mValue, mParent);
        }

        return mValue;
    }

    public String getUnresolvedValue() {
        return mUnresolvedValue;
    }

    @Override
    void setValue(String value) {
        super.setValue(value);

        // Setting the raw text marks the value as already resolved, so evaluate returns it as
        // given.
        mUnresolvedValue = value;
    }
}
