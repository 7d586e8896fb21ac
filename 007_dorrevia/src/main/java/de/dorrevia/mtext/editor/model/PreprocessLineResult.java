package de.dorrevia.mtext.editor.model;

import java.util.List;

/**
 * Defines the result of preprocessing a line.
 *
 */
public class PreprocessLineResult
{
    // unresolved variables
    private List<String> mUnresolvedVariables;
    // indicate if all variables were resolved
    private boolean mResolved;
    // indicate if this line should not be interpreted
    private boolean mIgnoreLine;
    // indicate if this line starts with a variable
    private Boolean mStartsWithVariable;

    /**
     * Creates an instance with {@link #hasUnresolvedVariables()} = <code>false</code>.
     */
    public PreprocessLineResult()
    {
        // isResolved() and hasUnresolvedVariables() are both false here.
        this(false, null);
    }

    /**
     * Creates an instance with the specified values.
     *
     * @param resolved                <code>true</code> if all variables were resolved
     * @param unresolvedVariables     the unresolved variable names
     */
    public PreprocessLineResult(boolean resolved, List<String> unresolvedVariables)
    {
        mResolved = resolved;
        // The two values are independent; nothing checks that a resolved result has no unresolved
        // names.
        mUnresolvedVariables = unresolvedVariables;
    }

    /**
     ** Returns the variable names that couldn't be resolved.
     */
    public List<String> getUnresolvedVariables()
    {
        return mUnresolvedVariables;
    }

    /**
     ** @return <code>true</code> if all variables have been resolved
     */
    public boolean isResolved()
    {
        return mResolved;
    }

    /**
     ** @return <code>true</code> if there were variables, in this line, that couldn't be resolved
     */
    public boolean hasUnresolvedVariables()
    {
        // Null and an empty list both mean none.
        return mUnresolvedVariables != null && !mUnresolvedVariables.isEmpty();
    }

    /**
     ** @return <code>true</code> if the specified variable wasn't resolved
     */
    public boolean isUnresolvedVariable(String varName)
    {
        // Upper-cases only the argument, so stored names must be upper case to match. A null
        // varName throws NullPointerException.
        return this.mUnresolvedVariables != null && this.mUnresolvedVariables.contains(varName.toUpperCase());
    }

    /**
     * Returns <code>true</code> if the line should not be interpreted.
     */
    public boolean isIgnoreLine()
    {
        return mIgnoreLine;
    }
    
    /**
     * Sets the line to "ignore" mode.
     */
    public void setIgnoreLine(boolean ignoreLine)
    {
        mIgnoreLine = ignoreLine;
    }
    
    /**
     * Can either be <code>null</code> or <code>true</code> if the line starts with a variable
     * or <code>false</code> if the variable appears in the middle.
     */
    public Boolean getStartsWithVariable()
    {
        return mStartsWithVariable;
    }
    
    /**
     * @param startsWithVariable <code>true</code> if this line starts with a variable
     */
    public void setStartsWithVariable(Boolean startsWithVariable)
    {
        mStartsWithVariable = startsWithVariable;
    }
}
