/*
 * Models a box command, either as a fixed kind (a line with column positions, END, AUTO, NOAUTO,
 * TOP or BOT) or as an expression that is later resolved into one of those kinds. checkEvaluated
 * is the lazy step that the getters and toMTextString share. It resolves the expression against
 * the document's variables, picks the kind by keyword, and turns numeric columns into twips
 * shifted by half a character. toMTextString reverses that shift when writing a box line. The kind
 * also decides the document offset, which getPrevious uses to search the document's command list.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.Arrays;

/*
 * Represents a MTEXT box command, either evaluated or not evaluated.
 */
public class CommandBox extends Command {
    /**
     * Possible types of a box command.
     */
    public static class BoxCommandType {
        /**
         * Identity of the kind: equals and hashCode compare only this value, and toMTextString
         * switches on it.
         */
        private int mId;

        /**
         * The constants declared below in CommandBox are the instances this class compares
         * against.
         */
        BoxCommandType(int id) {
            mId = id;
        }
        @Override
        public int hashCode() {
            return mId;
        }
        int getIdent() {
            return mId;
        }
        @Override
        public boolean equals(Object o) {
            if (o instanceof BoxCommandType) 
                return mId == ((BoxCommandType)o).mId;
            return false;
        }
    }
    
    /**
     * Each id is the previous one plus one, giving the distinct values 0 to 5. As compile-time
     * constants they can serve as case labels in toMTextString.
     */
    private static final int BOX_LINE_ID = 0;
    public static final BoxCommandType BOX_LINE = new BoxCommandType(BOX_LINE_ID);
    
    private static final int BOX_END_ID = BOX_LINE_ID + 1;
    public static final BoxCommandType BOX_END = new BoxCommandType(BOX_END_ID);
    
    private static final int BOX_AUTO_ID = BOX_END_ID + 1;
    public static final BoxCommandType BOX_AUTO = new BoxCommandType(BOX_AUTO_ID);
    
    private static final int BOX_NOAUTO_ID = BOX_AUTO_ID + 1;
    public static final BoxCommandType BOX_NOAUTO = new BoxCommandType(BOX_NOAUTO_ID);
    
    private static final int BOX_TOP_ID = BOX_NOAUTO_ID + 1;
    public static final BoxCommandType BOX_TOP = new BoxCommandType(BOX_TOP_ID);
    
    private static final int BOX_BOT_ID = BOX_TOP_ID + 1;
    public static final BoxCommandType BOX_BOT = new BoxCommandType(BOX_BOT_ID);

    /**
     * Column positions in twips for a box line. They stay null while an expression is still
     * unresolved.
     */
    private int[] mParameters;
    /**
     * While this is non-null, toMTextString writes it verbatim instead of the kind and parameters.
     */
    private String mOptionalExpression;
    private BoxCommandType mBoxType;
    
    public CommandBox(AbstractDocumentPart parent, FontData font, BoxCommandType boxType,
            int[] parameters, String optionalExpression) {
        super(parent, font, MTextCommand.BOX);

        // A null box type is accepted only when an expression is given, so the kind can come from
        // resolving it.
        if (boxType == null && optionalExpression == null)
            throw new IllegalArgumentException("At least one of box type, parameters or optionalExpression must be set.");
        // A box line needs either explicit positions or an expression that yields them.
        if (BOX_LINE.equals(boxType) && parameters == null && optionalExpression == null)
            throw new IllegalArgumentException("Parameters or optionalExpression must be set for box line.");

        mParameters = parameters;
        mOptionalExpression = optionalExpression;
        mBoxType = boxType;
        // An expression without '*' is resolved right away. The parent is set only for this
        // evaluation, because checkEvaluated reaches the document through it, and is reset to null
        // afterwards. The expression is dropped once it resolves, so later output is built from the
        // resolved type and parameters.
        if (mParameters == null && mOptionalExpression != null && mOptionalExpression.indexOf('*') < 0) {
            mParent = parent; // evaluation needs access to the document
            checkEvaluated();
            mParent = null;
            // If resolution failed, the flag stays false and the expression is kept as the
            // command's text.
            if (mIsEvaluated)
                mOptionalExpression = null;
        }
    }
    /* 
     * @see de.dorrevia.mtext.editor.model.Command#evaluate(de.dorrevia.mtext.editor.model.VariableValues, java.lang.String)
     */
    @Override
    public String evaluate(VariableValues variables, String fullName) {
        // A box command adds no text to the evaluated output.
        return ""; //$NON-NLS-1$
    }

    @Override
    public String toMTextString(String crlf) {
        // Evaluation here does not clear mOptionalExpression, so a command resolved after
        // construction still writes its expression.
        checkEvaluated();
        StringBuffer result = new StringBuffer(".BOX"); //$NON-NLS-1$
        if (mOptionalExpression != null)  {
            result.append(' ');
            result.append(mOptionalExpression);
        }
        else if (mBoxType != null) {
            switch (mBoxType.getIdent()) {
                case BOX_LINE_ID: {
                    // Half of one MTEXT column in twips, rounded down by integer division. It is
                    // the same offset that checkEvaluated adds.
                    int halfChar = Constants.mtextToTwipsX(1, false) / 2;
                    if (mParameters != null) {
                        for (int i=0; i < mParameters.length; i++) {
                            // Subtracting halfChar before converting undoes the shift applied in
                            // checkEvaluated, so stored twips map back to MTEXT columns.
                            int param = Constants.twipsToMTextX(mParameters[i] - halfChar, true);
                            result.append(' ');
                            result.append(param);
                        }
                    }
                    break;
                }
                case BOX_END_ID: result.append(" END"); //$NON-NLS-1$ 
                   break;
                case BOX_AUTO_ID: result.append(" AUTO"); //$NON-NLS-1$
                   break;
                case BOX_NOAUTO_ID: result.append(" NOAUTO"); //$NON-NLS-1$
                   break;
                case BOX_TOP_ID: result.append(" TOP"); //$NON-NLS-1$
                   break;
                case BOX_BOT_ID: result.append(" BOT"); //$NON-NLS-1$
                   break;
                // An unknown id writes only ".BOX".
                default: // nothing to be done here
            }
        }
        return result.toString();
    }

    /**
     * Return the appropriate insert UndoRedoOperation we use to undo a delete.
     * @param position document position where the element was deleted
     * @return operation to undo the delete
     */
    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        // The undo record keeps the type, parameters and expression, so re-inserting rebuilds an
        // equal command.
        return new UndoInsertBoxCommand(true, position,
                        getFont(), mBoxType, mParameters, mOptionalExpression);
    }

    /*
     * @see de.dorrevia.mtext.editor.model.AbstractESElement#getType()
     */
    @Override
    public ElementType getType() {
        return ElementType.COMMAND_BOX;
    }

    /**
     * Does nothing once evaluated or when there is no expression. It reaches the document through
     * mParent, so a parent must be set when it runs.
     */
    private void checkEvaluated() {
        if (!mIsEvaluated && mOptionalExpression != null && mOptionalExpression != null) {
            try {
                Document document = mParent.getDocument();
                // The expression is resolved at this command's own document offset, using the
                // document's variable values and data providers.
                String val = EditSet.resolveValue(document.getVariableValues(),
                            document.getVariableValues().getDataProviderManager(), 
                            getDocumentOffset(), mOptionalExpression, getParent());
                StringBuilder param = new StringBuilder();
                int len = val.length();
                int pos = 0;
                // Box line is the default kind, and any recognised keyword replaces it.
                mBoxType = BOX_LINE;
                ArrayList<Object> values = new ArrayList<Object>();
                boolean doContinue = true;
                // Reads one token per pass. The loop stops at the end of the text, at an empty
                // token, or after a keyword clears doContinue.
                while (pos < len && doContinue) {
                    pos = EditSet.extractNextParameter(val, pos, true, param);
                    String paramStr = param.toString();
                    if ("".equals(paramStr)) { //$NON-NLS-1$
                        break;
                    }
                    // The first character picks which keyword to compare against. A token that
                    // starts with one of those letters but is not the keyword falls through to the
                    // numeric parse.
                    char c = paramStr.charAt(0);
                    switch (c) {
                        case 'A':
                            if ("AUTO".equals(paramStr)) { //$NON-NLS-1$
                                mParameters = new int[0];
                                mBoxType = BOX_AUTO;
                                doContinue = false;
                            }
                            break;
                        case 'B':
                            if ("BOT".equals(paramStr)) { //$NON-NLS-1$
                                mParameters = new int[0];
                                mBoxType = BOX_BOT;
                                doContinue = false;
                            }
                            break;
                        case 'E':
                            if ("END".equals(paramStr)) { //$NON-NLS-1$
                                mParameters = new int[0];
                                mBoxType = BOX_END;
                                doContinue = false;
                            }
                            break;
                        case 'N':
                            if ("NOAUTO".equals(paramStr)) { //$NON-NLS-1$
                                mParameters = new int[0];
                                mBoxType = BOX_NOAUTO;
                                doContinue = false;
                            }
                            break;
                        case 'T':
                            if ("TOP".equals(paramStr)) { //$NON-NLS-1$
                                mParameters = new int[0];
                                mBoxType = BOX_TOP;
                                doContinue = false;
                            }
                            break;
                        default: // nothing to be done here
                    }
                    if (doContinue) {
                        try {
                            values.add(Integer.valueOf(paramStr));
                        }
                        catch (NumberFormatException e) {
                            Debug.message("Error in box command evaluation: " + mOptionalExpression, 3); //$NON-NLS-1$
                        }
                    }
                    // The buffer is cleared so that each token starts empty.
                    param.setLength(0);
                }
                int cnt = values.size();
                // The array is rebuilt from the collected numbers. For "AUTO" alone nothing was
                // collected, so the parameters end up empty. For "10 20" they hold two converted
                // positions.
                mParameters = new int[cnt];
                int halfChar = Constants.mtextToTwipsX(1, false) / 2;
                for (int i = 0; i < cnt; i++)  {
                    Integer v = (Integer)values.get(i);
                    // Each column becomes twips plus halfChar, the offset that toMTextString
                    // subtracts again.
                    mParameters[i] = Constants.mtextToTwipsX(v.intValue(), true) + halfChar;
                }
                // This is reached only when no exception was thrown. After a failure the flag
                // stays false and a later call tries again.
                mIsEvaluated = true;
            }
            catch (InvalidVariableNameException e) {
                Debug.message("Error in box command evaluation: " + mOptionalExpression, 3); //$NON-NLS-1$
            }
            catch (FieldEvaluationException e) {
                Debug.message("Error in box command evaluation: " + mOptionalExpression, 3); //$NON-NLS-1$
                Debug.message("Invalid field value: " + e.getMessage(), 3); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Returns zero for every kind except box line, whatever the parameter array holds.
     */
    public int getParameterCount() {
        checkEvaluated();
        if (!BOX_LINE.equals(mBoxType)) {
            return 0;
        }
        return mParameters.length;
    }
    
    public int getParameter(int index) {
        checkEvaluated();
        // The bound comes from getParameterCount, so any index throws for a kind that is not a box
        // line.
        if (index < 0 || index >= getParameterCount()) {
            throw new IndexOutOfBoundsException("Index out of bounds (" + index + ")");
        }
        return mParameters[index];
    }
    
    public BoxCommandType getBoxType() {
        checkEvaluated();
        return mBoxType;
    }
    
    /*
     * @see de.dorrevia.mtext.editor.model.AbstractESElement#isVisible()
     */
    @Override
    public boolean isVisible() {
        return true;
    }

    /*
     * @see de.dorrevia.mtext.editor.model.AbstractESElement#isProtected()
     */
    @Override
    public boolean isProtected() {
        // Protection follows the font assigned to this command.
        return getFont().isProtected();
    }
    
    /**
     * Return the previous box command in the document. Returns null
     * if this command has no parent or no other box command is found.
     * @return a CommandBox start element
     */
    public CommandBox getPrevious() {
        if (mParent == null) {
            return null;
        }
        Document document = mParent.getDocument();
        int searchOffset = getDocumentOffset();
        // An END sits at the last offset of its part, so the search starts one position later, at
        // the part's end offset.
        if (BOX_END.equals(mBoxType)) searchOffset++;
        CommandBox result = document.getCommands().findPreviousBoxCommand(this, searchOffset);
        // If the search finds this command itself, it is reported as no previous box command.
        if (result == this) return null;
        return result;
    }

    /**
     * Return the document position for this object. A box line uses the start
     * offset of its part, a box end the last offset of its part.
     * @return document position
     */
    @Override
    public int getDocumentOffset() {
        // A box line uses the start of its part and a box end uses the last position of its part.
        // Other kinds, and commands without a parent, use the inherited offset.
        if (mParent != null) {
            BoxCommandType type = mBoxType;
            if (BOX_LINE.equals(type)) {
                return mParent.getStartOffset();
            }
            else if (BOX_END.equals(type)) {
                return mParent.getEndOffset() - 1;
            }
        }
        return super.getDocumentOffset(); 
    }
    
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer("<"); //$NON-NLS-1$
        result.append("c"); //$NON-NLS-1$
        // Building this text calls toMTextString and so can trigger evaluation.
        result.append(" i=\"" + getDocumentOffset() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        result.append(" t=\""); //$NON-NLS-1$
        result.append(toMTextString("\n")); //$NON-NLS-1$
        result.append("\"/>"); //$NON-NLS-1$
        return result.toString();
    }
    
    @Override
    public boolean isNotifyOnPageChange() {
        return false;
    }
    
    @Override
    public boolean isAlwaysStoreInList() {
        // Box commands are always kept in the command list, which getPrevious searches.
        return true;
    }
    
    /**
     * Compares the current state without evaluating first: the same class, the same kind and
     * expression (null-aware), and parameter arrays equal element by element.
     */
    public boolean equalBox(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final CommandBox other = (CommandBox) obj;
        if (mBoxType == null) {
            if (other.mBoxType != null) return false;
        }
        else if (!mBoxType.equals(other.mBoxType)) return false;
        if (mOptionalExpression == null) {
            if (other.mOptionalExpression != null) return false;
        }
        else if (!mOptionalExpression.equals(other.mOptionalExpression)) return false;
        if (!Arrays.equals(mParameters, other.mParameters)) return false;
        return true;
    }
}
