package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Represents an MText box command.
 */
public class CommandBox extends Command {

    /**
     * Positions in twips. Values parsed from an expression get half an MText character added, and
     * toMTextString subtracts it again.
     */
    private int[] mParameters;

    /** If contains a box parameter expression, result is copied to parameter array */
    private String mOptionalExpression;

    /**
     * May stay null until an expression is evaluated. checkEvaluated sets it to BOX_LINE unless a
     * keyword is found.
     */
    private BoxCommandType mBoxType;

    /**
     * Represents a box command type. 
     * <code>BOX_LINE</code> is used for a box line with position parameters. 
     * <code>BOX_END</code> is used for a .box end line without any parameters
     * <code>BOX_AUTO</code> is used for a box auto line
     * <code>BOX_NOAUTO</code> is used for a box noauto line
     * <code>BOX_TOP</code> is used for a box top command line
     * <code>BOX_BOT</code> is used for a box bot command line 
     */
    public static class BoxCommandType {
        private int mId;
        BoxCommandType(int id) {
            mId = id;
        }

        /**
         * Matches equals, which compares only the id.
         */
        @Override
        public int hashCode() {
            return mId;
        }

        int getIdent() {
            return mId;
        }
        @Override
        public boolean equals(Object o) {
            if (o instanceof BoxCommandType) {
                if (mId == ((BoxCommandType) o).mId) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * These ids drive the switch in toMTextString, so each type needs its own id.
     */
    private static final int BOX_LINE_ID = 0;
    public static final BoxCommandType BOX_LINE = new BoxCommandType(BOX_LINE_ID);
    private static final int BOX_END_ID = 1;
    public static final BoxCommandType BOX_END = new BoxCommandType(BOX_END_ID);
    
    private static final int BOX_AUTO_ID = 2;
    public static final BoxCommandType BOX_AUTO = new BoxCommandType(BOX_AUTO_ID);
    private static final int BOX_NOAUTO_ID = 3;
    public static final BoxCommandType BOX_NOAUTO = new BoxCommandType(BOX_NOAUTO_ID);
    private static final int BOX_TOP_ID = 4;
    public static final BoxCommandType BOX_TOP = new BoxCommandType(BOX_TOP_ID);
    private static final int BOX_BOT_ID = 5;
    public static final BoxCommandType BOX_BOT = new BoxCommandType(BOX_BOT_ID);

    /**
     * Creates a the box command.
     * 
     * @param parent parent of the command
     * @param font the font of the command
     * @param boxType is one of the box command types. If this is <code>null</code>,
     *            <code>optionalExpression</code> must be given.
     * @param parameters optional parameters. For <code>BOX_LINE</code> either these or
     *            <code>optionalExpression</code> must be given.
     * @param optionalExpression string field expression for box parameters. If not <code>null</code>
     *            it is evaluated during evaluation of the command
     */
    public CommandBox(AbstractDocumentPart parent, FontData font, BoxCommandType boxType, int[] parameters, String optionalExpression) {
        super(parent, font, MTextCommand.BOX);
        // Only the type and the expression are checked here; parameters alone do not satisfy this
        // test.
        if (boxType == null && optionalExpression == null) {
            throw new IllegalArgumentException("At least one of box type, parameters or optionalExpression must be set.");
        }
        if (BOX_LINE.equals(boxType) &&  parameters == null && optionalExpression == null) {
            throw new IllegalArgumentException("Parameters or optionalExpression must be set for box line.");
        }
        mParameters = parameters;
        mOptionalExpression = optionalExpression;
        mBoxType = boxType;
        // Such an expression is resolved once and, if that succeeds, discarded, so toMTextString later writes
        // the resolved type and parameters instead of the expression.
        if (mParameters == null && mOptionalExpression != null && mOptionalExpression.indexOf('*') < 0) {
            // an expression without '*' is evaluated once here and dropped when it resolves
            mParent = parent;
            checkEvaluated();
            mParent = null;
            if (mIsEvaluated) {
                mOptionalExpression = null;
            }
        }
    }

    @Override
    public String evaluate(VariableValues variables, String fullName) {
        return "";
    }

    @Override
    public String toMTextString(String crlf) {
        // Resolves a pending expression first. If the expression is still set afterwards, it is
        // written as it is.
        checkEvaluated();
        StringBuffer result = new StringBuffer(".BOX");
        if (mOptionalExpression != null) {
            result.append(' ');
            result.append(mOptionalExpression);
        } else if (mBoxType != null) {
            switch (mBoxType.getIdent()) {
            case BOX_LINE_ID:
                // Inverse of the conversion in checkEvaluated: a parsed value v is stored as
                // mtextToTwipsX(v) + halfChar, so subtracting halfChar before converting back
                // yields v again.
                int halfChar = Constants.mtextToTwipsX(1, false) / 2;
                if (mParameters != null) {
                    for (int i = 0; i < mParameters.length; i++) {
                        int param = Constants.twipsToMTextX(mParameters[i] - halfChar, true);
                        result.append(' ');
                        result.append(param);
                    }
                }
                break;
            case BOX_END_ID:
                result.append(" END");
                break;
            case BOX_AUTO_ID:
                result.append(" AUTO");
                break;
            case BOX_NOAUTO_ID:
                result.append(" NOAUTO");
                break;
            case BOX_TOP_ID:
                result.append(" TOP");
                break;
            case BOX_BOT_ID:
                result.append(" BOT");
                break;
            }
        }
        return result.toString();
    }

    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        return new UndoInsertBoxCommand(true, position, getFont(), mBoxType, mParameters, mOptionalExpression);
    }


    @Override
    public ElementType getType() {
        return ElementType.COMMAND_BOX;
    }

    /**
     * Check if the expression parameters must be evaluated. If this is the case. Evaluate it and
     * extract the values into values array.
     */
    private void checkEvaluated() {
        // mIsEvaluated is set only on success, so a failed evaluation is retried on every later
        // call.
        if (!mIsEvaluated && mOptionalExpression != null && mOptionalExpression != null) {
            try {
                Document document = mParent.getDocument();
                String val = EditSet.resolveValue(document.getVariableValues(), document
                        .getVariableValues().getDataProviderManager(), getDocumentOffset(),
                        mOptionalExpression, getParent());
                StringBuilder param = new StringBuilder();
                int len = val.length();
                int pos = 0;
                // Default when no keyword is found. A keyword overrides it and stops the parsing.
                mBoxType = BOX_LINE;
                ArrayList values = new ArrayList();
                boolean doContinue = true;
                while (pos < len && doContinue) {
                    pos = EditSet.extractNextParameter(val, pos, true, param);
                    String paramStr = param.toString();
                    // An empty token ends the parsing.
                    if ("".equals(paramStr)) {
                        break;
                    }
                    // The first letter only selects a keyword test. A token that is not an exact
                    // keyword falls through to integer parsing.
                    char c = paramStr.charAt(0);
                    switch (c) {
                    case 'E':
                        if ("END".equals(paramStr)) {
                            mParameters = new int[0];
                            mBoxType = BOX_END;
                            doContinue = false;
                        }
                        break;
                    case 'A':
                        if ("AUTO".equals(paramStr)) {
                            mParameters = new int[0];
                            mBoxType = BOX_AUTO;
                            doContinue = false;
                        }
                        break;
                    case 'N':
                        if ("NOAUTO".equals(paramStr)) {
                            mParameters = new int[0];
                            mBoxType = BOX_NOAUTO;
                            doContinue = false;
                        }
                        break;
                    case 'T':
                        if ("TOP".equals(paramStr)) {
                            mParameters = new int[0];
                            mBoxType = BOX_TOP;
                            doContinue = false;
                        }
                        break;
                    case 'B':
                        if ("BOT".equals(paramStr)) {
                            mParameters = new int[0];
                            mBoxType = BOX_BOT;
                            doContinue = false;
                        }
                        break;
                    }
                    if (doContinue) {
                        try {
                            // A non-numeric token is logged and skipped, and parsing goes on with
                            // the next token.
                            values.add(Integer.parseInt(paramStr));
                        } catch (NumberFormatException e) {
                            Debug
                                    .message("Error in box command evaluation: "
                                            + mOptionalExpression, 3);
                        }
                    }
                    // The buffer is reused for the next token.
                    param.setLength(0);
                }
                int cnt = values.size();
                // Numbers read before a keyword are still stored here, but getParameterCount
                // reports 0 for non-line types.
                mParameters = new int[cnt];
                int halfChar = Constants.mtextToTwipsX(1, false) / 2;
                for (int i = 0; i < cnt; i++) {
                    Integer v = (Integer) values.get(i);
                    mParameters[i] = Constants.mtextToTwipsX(v.intValue(), true) + halfChar;
                }
                mIsEvaluated = true;
            } catch (InvalidVariableNameException e) {
                Debug.message("Error in box command evaluation: " + mOptionalExpression,
                        3);
            } catch (FieldEvaluationException e) {
                Debug.message("Error in box command evaluation: " + mOptionalExpression,
                        3);
                Debug.message("Invalid field value: " + e.getMessage(), 3);
            }
        }
        
    }

    public int getParameterCount() {
        checkEvaluated();
        // Only BOX_LINE exposes parameters, whatever the array holds.
        if (!BOX_LINE.equals(mBoxType)) {
            return 0;
        }
        return mParameters.length;
    }

    /**
     * Get one of the box parameters.
     * 
     * @param index parameter index
     * @return parameter
     */
    public int getParameter(int index) {
        checkEvaluated();
        // The bound comes from getParameterCount, so any index throws for non-line types.
        if (index < 0 || index >= getParameterCount()) {
            throw new IndexOutOfBoundsException("Index out of bounds (" + index + ")");
        }
        return mParameters[index];
    }
    
    public BoxCommandType getBoxType() {
        checkEvaluated();
        return mBoxType;
    }
    
    @Override
    public boolean isVisible() {
        return true;
    }
    
    @Override
    public boolean isProtected() {
        return getFont().isProtected();
    }    

    /**
     * Returns null when the command has no parent, or when the search finds only this command.
     */
    public CommandBox getPrevious() {
        if (mParent == null) {
            return null;
        }
        Document document = mParent.getDocument();
        int searchOffset = getDocumentOffset();
        if (BOX_END.equals(mBoxType)) {
            // An END box sits at the last offset of its parent, which is one past the search start
            // otherwise used.
            searchOffset++;     // test this box element too
        }
        CommandBox result = document.getCommands().findPreviousBoxCommand(this, searchOffset);
        if (result == this) {
            return null;
        }
        return result;
    }

    /**
     * A box line is placed at the start of its parent and a box end at its last offset. Other
     * types use the inherited offset.
     */
    @Override
    public int getDocumentOffset() {
        if (mParent != null) {
            BoxCommandType type = mBoxType;
            if (BOX_LINE.equals(type)) {
                return mParent.getStartOffset();
            }
            if (BOX_END.equals(type)) {
                return mParent.getEndOffset() - 1;
            }
        }
        return super.getDocumentOffset();
    }
  
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer("<");
        result.append("c");
        result.append(" i=\"" + getDocumentOffset() + "\"");
        result.append(" t=\"");
        // Triggers evaluation of a pending expression.
        result.append(toMTextString("\n"));
        result.append("\"/>");
        return result.toString();
    }

    /*
     * (non-Javadoc)
     * @see de.dorrevia.mtext.editor.model.Command#isNotifyOnPageChange()
     */
    @Override
    public boolean isNotifyOnPageChange() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see de.dorrevia.mtext.editor.model.Command#isAlwaysStoreInList()
     */
    @Override
    public boolean isAlwaysStoreInList() {
        return true;
    }

    /**
     * Compares box type, optional expression and parameters. Used for comparing two
     * commands over their MText syntax.
     * 
     * @param obj object to check
     * @return <code>true</code> when box commands are equal
     */
    public boolean equalBox(Object obj) {
        // Compares the stored fields without evaluating first, so a command holding an expression
        // differs from one holding its resolved parameters. Subclasses never equal this class.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CommandBox other = (CommandBox) obj;
        if (mBoxType == null) {
            if (other.mBoxType != null) {
                return false;
            }
        } else if (!mBoxType.equals(other.mBoxType)) {
            return false;
        }
        if (mOptionalExpression == null) {
            if (other.mOptionalExpression != null) {
                return false;
            }
        } else if (!mOptionalExpression.equals(other.mOptionalExpression)) {
            return false;
        }
        if (!Arrays.equals(mParameters, other.mParameters)) {
            return false;
        }
        return true;
    }
    
    
}
