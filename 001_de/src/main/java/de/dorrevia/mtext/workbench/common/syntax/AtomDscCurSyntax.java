/*
 * Represents the global '.DSC CUR' line naming an optional variable. Unlike the per-line atoms, it
 * uses a fixed tag name without uniqueTagIdent, reports isGlobalValue true and is configured in
 * the constructor to be inserted at the top of the snippet with sort order -2. Changing the
 * variable through setVariable or the 'variable' property marks the atom modified, refreshes the
 * snippet and fires a change event, but only when the new name differs.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Syntax .DSC CUR [variable]
 */

public final class AtomDscCurSyntax extends AtomMTextSyntax
{
	private VariableName mVariable;

	public AtomDscCurSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName variable)
	{
		super(parent, snippet, MTextCommand.DSC, "AtomDscCurSyntax");

		mVariable = variable;
		// The same SNIPPET_TOP insertion and sort order -2 are used by the other global .DSC atoms
		// here, .DSC DPY and .DSC GUI HIDE.
		setInsertAt(InsertionPoint.SNIPPET_TOP);
		setSortOrder(-2);
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		StringBuffer result = new StringBuffer();
		result.append(".DSC CUR ");
		result.append(ifSet(mVariable));

		return result.toString();
	}

	public VariableName getVariable()
	{
		return mVariable;
	}

	public boolean isVariableChanged(VariableName variable)
	{
		// Null-aware comparison through VariableName.equals; two nulls count as unchanged.
		if (mVariable == null && variable != null || mVariable != null && !mVariable.equals(variable))
			return true;

		return false;
	}

	public void setVariable(VariableName variable)
	{
		if (isVariableChanged(variable))
		{
			mVariable = variable;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "variable");
		}
	}

	@Override
	boolean isGlobalValue()
	{
		return true;
	}

	@Override
	public Object getPropertyValue(String propertyName)
	{
		if ("variable".equals(propertyName))
			return toObject(getVariable());

		return null;
	}

	@Override
	public void setPropertyValue(String propertyName, Object value)
	{
		if ("variable".equals(propertyName))
			setVariable((VariableName) value);
	}

	private static final String[] PROPERTY_NAMES = new String[] { "variable" };

	private static final String[] PROPERTY_CATEGORIES = new String[1];

	private static final Class[] PROPERTY_CLASSES = new Class[] { VariableName.class };

	@Override
	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}

	@Override
	public Class[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}

	@Override
	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}
}
