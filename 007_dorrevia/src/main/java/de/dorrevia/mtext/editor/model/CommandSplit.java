package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Implementation of the .split command.
 */
public class CommandSplit extends AbstractSetCommand
{

    /**
     * The string which defines the split position(s). If this contains more than
     * one character, every character is treated as an individual split
     * position.
     */
    private final String mSplitOn;

    /** The values for the target variables created by this command. */
    private String[] mValue;

    /**
     * Main constructor.
     * @param parent
     * @param font
     * @param splitOn The string which defines the split position(s). If this
     *            contains more than one character, every character is treated
     *            as an individual split position.
     * @param expression The expression to be split apart.
     */
    public CommandSplit(
        final AbstractDocumentPart parent,
        final FontData font,
        final VariableName variable,
        final String splitOn,
        final String expression)
    {
        super(parent, font, MTextCommand.SPLIT, variable, expression);
        this.mSplitOn = splitOn;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.Command#evaluate(de.dorrevia.mtext.format.VariableValues)
     */
    public String evaluate(
        final VariableValues variableValues,
        final String completeName) throws FieldEvaluationException
    {
        // The parts are computed once per command and reused. Null means they have not been
        // evaluated yet.
        if (this.mValue == null)
        {
            final int documentOffset = this.getDocumentOffset();
            final String value =
                EditSet.executeSet(variableValues,
                    variableValues.getDataProviderManager(), documentOffset,
                    this.mExpression, this.mParent, this);
            // With returnDelims true, each split character comes back as its own token, and the
            // check below drops it. StringTokenizer never returns empty tokens, so "a,,b" split on
            // "," gives ["a", "b"], not three parts.
            final StringTokenizer tok = new StringTokenizer(value,
                this.mSplitOn, true);
            final ArrayList<String> tokens = new ArrayList<String>();
            while (tok.hasMoreTokens())
            {
                final String next = tok.nextToken();
                if (this.mSplitOn.indexOf(next) < 0)
                {
                    tokens.add(next);
                }
            }
            this.mValue = tokens.toArray(new String[tokens.size()]);
        }
        // "$X(2)" asks for the second part; "$X" asks for the number of parts.
        final int pos = completeName.indexOf('(');
        if (pos > -1)
        {
            // calculate the value of the indexed access
            try
            {
                // Takes everything between '(' and the last character, assuming a closing ')'.
                // Parts are numbered from 1.
                final int idx = Integer.parseInt(completeName.substring(pos + 1,
                    completeName.length() - 1));
                // An index of 0, below 0 or past the last part yields an empty string, not an
                // error.
                if (idx > this.mValue.length || idx < 1)
                {
                    return "";
                }
                return this.mValue[idx - 1];
            }
            catch (final RuntimeException e)
            {
                // Parse failures, such as a non-numeric index, are reported as a
                // FieldEvaluationException on this command.
                throw new FieldEvaluationException(e.getMessage(),
                    e.getLocalizedMessage(), this, e);
            }
        }
        else
        {
            // return the number of values
            return String.valueOf(this.mValue.length);
        }
    }

    /**
     * Returns whether the completeName parsed in the given variableValues
     * matches this command.
     * @param variableValues
     * @return true
     */
    public boolean isMatchingField(
        final VariableValues variableValues,
        final String completeName)
    {
        String name = completeName;
        int vi = -1;
        // Only the name before '(' is matched against the target variable.
        final int idx = completeName.indexOf('(');
        if (idx > -1)
        {
            name = completeName.substring(0, idx);
        }
        if (super.isMatchingField(variableValues, name))
        {
            if (idx > -1)
            {
                try
                {
                    // A non-numeric index makes the name not match.
                    vi = Integer.parseInt(completeName.substring(idx + 1,
                        completeName.length() - 1));
                    if (this.mValue == null)
                    {
                        // necessary to calculate the value because otherwise
                        // it may not be included yet in the variableValues
                        // at this point
                        this.evaluate(variableValues, name);
                    }
                }
                catch (final RuntimeException e)
                {
                    return false;
                }
                // Only positive indices match. An index above the part count still matches and
                // later evaluates to "".
                return vi > 0;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * @see de.dorrevia.mtext.editor.model.Command#toMTextString()
     */
    public String toMTextString(final String crlf)
    {
        // Written as ".SPLIT <variable>,'<splitOn>',<expression>".
        return ".SPLIT " + this.changesVariable() + ",'" + this.mSplitOn + "',"
            + this.mExpression;
    }

    /**
     * Returns a list of all the variables that get a value by a command (these
     * are the variables created by a split). The result array contains of
     * fully-qualified variable names (with leading $).
     * @return A list variables (including leading $). This must not return
     *         null. If no additional target variables are generated, an empty
     *         array is to be returned instead.
     */
    public VariableName[] getAdditionalTargetVariables(
        final VariableValues variableValues)
    {
        final String name = changesVariable().getName();
        if (this.mValue == null)
        {
            // Evaluated on demand so that the number of target variables is known.
            this.evaluate(variableValues, name);
        }
        final VariableName[] result = new VariableName[this.mValue.length];
        for (int i = 0; i < result.length; i++)
        {
            // Indexed from 1 to match the "(n)" access, so three parts give name(1), name(2) and
            // name(3).
            result[i] = VariableName.newVariableName(name, i + 1);
        }
        return result;
    }

    /**
     * Returns whether this command supports additional target variables.
     * @return true
     */
    public boolean isSupportAdditionalTargetVariables()
    {
        return true;
    }

    public UndoRedoOperation newUndoDeleteOperation(final int position)
    {
        // The split characters and the expression are passed in this order together with the
        // target variable, which .PLAINTEXT and unknown commands leave null.
        return new UndoInsertArithmeticCommand(true, position, this.getFont(),
            MTextCommand.SPLIT, changesVariable(), this.mSplitOn,
            this.mExpression, isTemporary());
    }

}
