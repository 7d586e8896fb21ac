/*
 * Formatting error tied to one variable; the variable's MText form is exposed as the extra data.
 */
package de.dorrevia.mtext.editor.model;

public class MTextFormatInvalidVariableValue extends MTextFormatException {

    private static final long serialVersionUID = 7357388690580366267L;
    
    private final VariableName mVariableName;

    public MTextFormatInvalidVariableValue(MTextFormattingErrorType errorId, VariableName variableName, String message, String localizedMessage) {
        super(errorId, message, localizedMessage);
        mVariableName = variableName;
    }
    
    public VariableName getVariableName() {
        return mVariableName;
    }

    @Override
    public String getExtraData() {
        // Returns null when no variable was given, matching the base class.
        return mVariableName == null ? null : mVariableName.toMTextString();
    }
    
}
