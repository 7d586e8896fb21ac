/*
 * Base class for single-line arithmetic commands that each work on one local variable. The
 * generated source line is the operation code, a space, and the variable's MText text. The
 * variable is offered as the single property "targetVariable", so property editors read and write
 * it through getPropertyValue and setPropertyValue.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public abstract class AbstractArithmeticSyntax extends AtomMTextSyntax
{
	private VariableName mVariableName;

	public AbstractArithmeticSyntax(ISyntaxElement parent, ISourceSnippet snippet, MTextCommand operationCode, VariableName variableName)
	{
		super(parent, snippet, operationCode, operationCode.getValue() + uniqueTagIdent());
		mVariableName = variableName;
	}
	
	boolean isGlobalValue()
	{
		return false; // all arithmetic operations work on local variables
	}
	
	String generateLine()
	{
		StringBuffer line = new StringBuffer(getOperationCode().toString());
		
		line.append(" ");
		line.append(mVariableName.toMTextString());
		
		return line.toString();
	}
	
	public VariableName getVariableName()
	{
		return mVariableName;
	}

	public void setVariableName(VariableName variableName)
	{
		// The current value is always replaced when it is null; an equal name changes nothing, so
		// the element is neither marked modified nor regenerated.
		if (mVariableName == null || !mVariableName.equals(variableName))
		{
			mVariableName = variableName;
			modified();
			// This runs after the assignment so the regenerated line uses the new variable.
			updateSnippet(true);
		}
	}

	public Object getPropertyValue(String propertyName)
	{
		if (VARIABLE_PROPERTY.equals(propertyName))
		{
			return toObject(getVariableName());
		}
		// Any other property name gives null.
		return null;
	}

	public void setPropertyValue(String propertyName, Object value)
	{
		if (VARIABLE_PROPERTY.equals(propertyName))
		{
			// The value must be a VariableName, as PROPERTY_CLASSES declares.
			setVariableName((VariableName) value);
		}
	}

	static final String VARIABLE_PROPERTY = "targetVariable";
	/**
	 * This array and PROPERTY_CLASSES are parallel: the name at index i has the type at index i.
	 */
	private static final String[] PROPERTY_NAMES = { VARIABLE_PROPERTY };
	private static final Class[] PROPERTY_CLASSES = { VariableName.class };

	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}

	public Class[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}
}
