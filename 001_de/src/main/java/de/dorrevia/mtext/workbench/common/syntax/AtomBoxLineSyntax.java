/*
 * Models a .BOX command line that may carry a free expression after the keyword. generateLine
 * writes the keyword alone or with the expression. setExpression commits only real changes through
 * modified, updateSnippet(true) and firePropertyChangeEvent. The property methods map "expression"
 * onto the same getter and setter.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomBoxLineSyntax extends AtomMTextSyntax
{
	//
	// -- Internal Fields --------------------------------------------------------
	//
	private String mExpression;

	//
	// -- Construction --------------------------------------------------------
	//
	public AtomBoxLineSyntax(ISyntaxElement parent, ISourceSnippet sourceSnippet, String expression)
	{
		super(parent, sourceSnippet, MTextCommand.BOX, "AtomBoxLineSyntax" + uniqueTagIdent());
		mExpression = expression;
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		StringBuffer result = new StringBuffer();
		result.append(".BOX");
		// The expression is appended as stored, after one space, only when isSet accepts it, and
		// otherwise the line is just ".BOX"; for example, "x > 1" yields ".BOX x > 1" if isSet
		// accepts it.
		result.append(isSet(mExpression)? " " + mExpression: "");
		return result.toString();
	}

	/**
	 * @return expression
	 */
	public String getExpression()
	{
		return mExpression;
	}

	public boolean isExpressionChanged(String expression)
	{
		// Null-safe: a switch between null and a string counts as a change, and equal strings do
		// not.
		if ((mExpression == null && expression != null) || (mExpression != null && !mExpression.equals(expression)))
			return true;
		return false;
	}
	
	/**
	 * @param expression 
	 */
	public void setExpression(String expression)
	{
		if (isExpressionChanged(expression))
		{
			mExpression = expression;
			modified();
			updateSnippet(true);
			// The literal "expression" matches PROP_EXPRESSION, so renaming one means renaming the
			// other.
			firePropertyChangeEvent(this, this, "expression");
		}
	}

	//
	// -- Overrides --------------------------------
	//
	@Override
	boolean isGlobalValue()
	{
		return false;
	}

	@Override
	public Object getPropertyValue(String name)
	{
		if (PROP_EXPRESSION.equals(name))
			return toObject(getExpression());
		return null;
	}

	@Override
	public void setPropertyValue(String name, Object value)
	{
		// A value that is not a String throws ClassCastException at the cast; other names are
		// ignored.
		if (PROP_EXPRESSION.equals(name))
			setExpression((String)value);			
	}

	//
	// -- Static fields -------------------------
	//
	private static final String PROP_EXPRESSION = "expression";

	private static final String[] PROPERTY_NAMES = new String[] 
		{ 
			PROP_EXPRESSION,
		};

	private static final String[] PROPERTY_CATEGORIES = new String[1];

	private static final Class<?>[] PROPERTY_CLASSES = new Class[] 
		{
			String.class,
		};

	@Override
	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}

	@Override
	public Class<?>[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}

	@Override
	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}
}
