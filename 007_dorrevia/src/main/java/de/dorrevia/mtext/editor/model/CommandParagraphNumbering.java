/*
 * Evaluates a paragraph-numbering command once and caches the result. On the first call it reads
 * the current value of the command's variable, then either resets or increases one numbering level
 * of it through EditSet, choosing the operation and the level from the command ident. Later calls
 * return the cached mValue without reading the variable again. Serialization writes back only the
 * command's own text.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Implementation of the various .SEtxxx commands.
 */
public class CommandParagraphNumbering extends CommandAritmNoOperand
{

    public CommandParagraphNumbering(final AbstractDocumentPart parent,
        final FontData font, final MTextCommand command,
        final VariableName variable,
        final String expression)
    {
        super(parent, font, command, variable, expression);
    }

    /**
     * @see de.dorrevia.mtext.editor.model.Command#evaluate(de.dorrevia.mtext.
     *      format.VariableValues)
     */
    public String evaluate(
        final VariableValues variableValues,
        final String completeName) throws FieldEvaluationException
    {

        // The flag is set before the switch, so every later call returns the same mValue and an
        // increase is never applied twice to this command.
        if (!mIsEvaluated)
        {
            mIsEvaluated = true;
            int commandId = mCommand.getIdent();
            // The lookup uses this command's document offset and parent, so the value read is the
            // one VariableValues reports for this position in the document.
            String current =
                variableValues.valueOf(this.getVariable(),
                    getDocumentOffset(), getParent());
            // Idents 79 to 87 reset levels 1 to 9 (level = ident - 78) and idents 69 to 77
            // increase levels 1 to 9 (level = ident - 68). For example, ident 81 calls
            // resetNumbering(current, 3) and ident 71 calls increaseNumbering(current, 3).
            switch (commandId)
            {
                case 79:
                    mValue = EditSet.resetNumbering(current, 1);
                    break;
                case 80:
                    mValue = EditSet.resetNumbering(current, 2);
                    break;
                case 81:
                    mValue = EditSet.resetNumbering(current, 3);
                    break;
                case 82:
                    mValue = EditSet.resetNumbering(current, 4);
                    break;
                case 83:
                    mValue = EditSet.resetNumbering(current, 5);
                    break;
                case 84:
                    mValue = EditSet.resetNumbering(current, 6);
                    break;
                case 85:
                    mValue = EditSet.resetNumbering(current, 7);
                    break;
                case 86:
                    mValue = EditSet.resetNumbering(current, 8);
                    break;
                case 87:
                    mValue = EditSet.resetNumbering(current, 9);
                    break;

                case 69:
                    mValue = EditSet.increaseNumbering(current, 1);
                    break;
                case 70:
                    mValue = EditSet.increaseNumbering(current, 2);
                    break;
                case 71:
                    mValue = EditSet.increaseNumbering(current, 3);
                    break;
                case 72:
                    mValue = EditSet.increaseNumbering(current, 4);
                    break;
                case 73:
                    mValue = EditSet.increaseNumbering(current, 5);
                    break;
                case 74:
                    mValue = EditSet.increaseNumbering(current, 6);
                    break;
                case 75:
                    mValue = EditSet.increaseNumbering(current, 7);
                    break;
                case 76:
                    mValue = EditSet.increaseNumbering(current, 8);
                    break;
                case 77:
                    mValue = EditSet.increaseNumbering(current, 9);
                    break;
                // Any other ident leaves mValue as it was, and because mIsEvaluated is already
                // true, later calls keep returning that value.
                default:
                    break;
            }
        }

        return mValue;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.Command#toMTextString()
     */
    public String toMTextString(final String crlf)
    {
        // The output is the command's raw text from MTextCommand, with no variable or expression
        // appended.
        return this.mCommand.getValue();
    }

}
