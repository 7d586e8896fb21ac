package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.workbench.common.IDebugListener;

import java.util.List;

import org.eclipse.jface.text.source.Annotation;

public class VariableAnnotation extends Annotation 
{
	/**
	 * The variable name. 
	 */
	private final String mVariableName;
	private String mVariableIndex;
	
	/**
	 * The value. 
	 */
	private final IDebugListener.IVariableValueProvider mValue;		
	
	/**
	 * Creates a new variable annotation from the given variable name, index and value.
	 * 
	 * @param variableName the annotation variableName
	 * @param variableIndex the variable index
	 * @param value the annotation value
	 */
	public VariableAnnotation(final String variableName, String variableIndex, final IDebugListener.IVariableValueProvider value) 
	{
		// The annotation is created as non-persistent, with the variable name as its initial text.
		super("de.dorrevia.mtext.workbench.common.variableAnnotation",
				false, 
				variableName);

		mVariableName = variableName;
		mValue= value;
		mVariableIndex = variableIndex;
	}
	
	/**
	 * Returns the annotation's variable name.
	 * 
	 * @return the variable name
	 */
	public String getVariableName() 
	{
		return mVariableName;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.source.Annotation#getText()
	 */
	public String getText() 
	{
		// Builds "name = value", resolving the value through the provider under the composed name.
		String fullVariableName = mVariableName;
		
		if (mVariableIndex != null && mVariableIndex.length() > 0)
		{
			// The index is looked up as a variable. If it has no value, the raw index text is
			// shown instead. For example, name "x" and index "i" with i = 3 gives "x(3)".
			String indexValue = mValue.getVariableValue(mVariableIndex);
			if (indexValue == null || indexValue.length() < 1)
			{
				indexValue = mVariableIndex;
			}
			fullVariableName += "(" + indexValue + ")";
		}
		else
		{
			// For names starting with "$", each variable name found in the rest is replaced by its
			// current value. Variables without a value stay as written.
			if (fullVariableName.startsWith("$"))
			{
				String keyPart = fullVariableName.substring(1);//remove leading '$'
				List<String> vars = EditSet.resolveVariableNames(keyPart, false);
				//replace variables by values in variable name
				for (final String variable : vars)
				{
					String value = mValue.getVariableValue(variable);
					if (value != null)
					{
						fullVariableName = fullVariableName.replace(variable, value);
					}
				}
			}
		}
		
		return fullVariableName + " = " + mValue.getVariableValue(fullVariableName);	
	}
}
