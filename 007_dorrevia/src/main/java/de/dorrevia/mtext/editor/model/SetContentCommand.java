/*
 * A SETCONTENT model command that is either a start marker tied to a variable name or an end
 * marker. Evaluating it produces no text, it ignores page changes, and it writes itself back as a
 * .SETCONTENT line.
 */
package de.dorrevia.mtext.editor.model;

public class SetContentCommand extends Command implements Field {

    private final boolean mEndCommand;
    private final VariableName mVariableName;


    SetContentCommand(AbstractDocumentPart parent, FontData font, boolean isEnd, VariableName variableName) {
        super(parent, font, MTextCommand.SETCONTENT);
        mEndCommand = isEnd;
        mVariableName = variableName;
    }

    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        // The undo record carries the position, font, variable name and end flag of this marker.
        return new UndoSetContentCommand(true, position, getFont(), mVariableName, mEndCommand);
    }

    @Override
    public String evaluate(VariableValues variables, String fullName) throws FieldEvaluationException {
        return "";
    }

    @Override
    public boolean isNotifyOnPageChange() {
        return false;
    }

    @Override
    public String toMTextString(String crlf) {
        // Gives ".SETCONTENT END" or ".SETCONTENT START <variable>"; the variable name is only
        // read for a start marker.
        StringBuilder result = new StringBuilder();
        result.append(".SETCONTENT ");
        if (mEndCommand) {
            result.append("END");
        } else {
            result.append("START ");
            result.append(mVariableName.toMTextString());
        }
        return result.toString();
    }

    public boolean isEndCommand() {
        return mEndCommand;
    }

    public VariableName getVariableName() {
        return mVariableName;
    }
}
