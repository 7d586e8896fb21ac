package de.dorrevia.mtext.editor.model;

import java.util.List;

/**
 * Result of a preprocessed source line.
 * 
 *
 */

public class PreprocessLineResult 
{
	// List of unresolved variables
	private List<String> mUnresolvedVariables;
	
	// Flag if this textline was resolved
	private boolean mResolved;

	// Indicates if this line should be ignored (i.e. skipped)
	private boolean mIgnoreLine;

	// Indicates if line starts with a variable (e.g. $vsto:1,1$) which is not a condition variable (e.g. $If$)
	private Boolean mStartsWithVariable;

	/**
	 * Simple constructor to initialize this object with unresolved.
	 */
	public PreprocessLineResult()
	{
		// Starts unresolved with a null list; hasUnresolvedVariables then returns false.
		this(false, null);
	}

	/**
	 * Simple constructor to initialize this object.
	 * @param isResolved flag if this line was resolved
	 * @param unresolvedVariables list with unresolved variables
	 */
	public PreprocessLineResult(boolean isResolved, List<String> unresolvedVariables)
	{
		mResolved = isResolved;
		// The list is stored as given, so later changes by the caller are visible here.
		mUnresolvedVariables = unresolvedVariables;
	}

	/**
	 * Return list containing all unresolved variables.
	 * @return list with unresolved variables
	 */
	public List<String> getUnresolvedVariables()
	{
		// May return null, as the default constructor stores no list.
		return mUnresolvedVariables;
	}

	/**
	 * Returns true if this text line was resolved.
	 * @return true if text line was resolved
	 */
	public boolean isResolved()
	{
		return mResolved;
	}

	/**
	 * Return true if this line contained some unresolved variables.
	 * @return true if line contains unresolved variables
	 */
	public boolean hasUnresolvedVariables()
	{
		boolean retVal = false;
		// A null list and an empty list both count as no unresolved variables.
		if((mUnresolvedVariables != null) && !mUnresolvedVariables.isEmpty())
		{
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Return true if the given variable name (compared in upper case) is part of the list
	 * of variables which could not be resolved.
	 * @param varName variable name
	 * @return true if variable is unresolved
	 */
	public boolean isUnresolvedVariable(String varName)
	{
		boolean retVal = false;
		
		if(mUnresolvedVariables != null)
		{
			// Only the argument is upper-cased, in the default locale, so entries must already be
			// upper case to match; a null name throws.
			retVal = mUnresolvedVariables.contains(varName.toUpperCase());
		}
		return retVal;
	}

	/**
	 * Returns true if this line should be ignored.
	 * @return true to ignore this line
	 */
	public boolean isIgnoreLine()
	{
		return mIgnoreLine;
	}

	/**
	 * Sets flag that this line should be ignored.
	 * @param ignoreLine true to ignore this line
	 */
	public void setIgnoreLine(boolean ignoreLine)
	{
		mIgnoreLine = ignoreLine;
	}

	/**
     * Gets the flag if line starts with a variable (which is not attached to a condition variable (e.g. $If$)).
	 * @return the flag if line starts with a variable
	 */
    public Boolean getStartsWithVariable() {
		// Null until setStartsWithVariable is called, so unboxing without a check can throw.
		return mStartsWithVariable;
	}

    /**
     * Sets flag if line starts with a variable (which is not attached to a condition variable (e.g. $If$)).
     * @param startsWithVariable the flag if line starts with a variable
     */
	public void setStartsWithVariable(Boolean startsWithVariable) {
		mStartsWithVariable = startsWithVariable;
	}
}
