package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Data model items value.
 * Specifies a node containing the values and an optional node with
 * display texts of items.
 */
public class DataModelItemsValue
{

	/** Element. */
	private ISyntaxElement mElement;
	/** Values. */
	private VariableName mValues;
	/** Display texts. */
	private VariableName mDisplayTexts;

	/**
	 * Constructor.
	 *
	 * @param values Values.
	 * @param displayTexts Display texts.
	 * @param element Element.
	 */
	public DataModelItemsValue(VariableName values, VariableName displayTexts,
			ISyntaxElement element)
	{
		mElement = element;
		mValues = values;
		mDisplayTexts = displayTexts;
	}

	/**
	 * Returns display texts.
	 * 
	 * @return Display texts.
	 */
	public VariableName getDisplayTexts()
	{
		return mDisplayTexts;
	}

	/**
	 * Returns values.
	 * 
	 * @return Values.
	 */
	public VariableName getValues()
	{
		return mValues;
	}

	/**
	 * Returns element.
	 * 
	 * @return Element.
	 */
	public ISyntaxElement getElement()
	{
		return mElement;
	}

	/**
	 * Returns a string representation of value.
	 * 
	 * @return Value.
	 */
	public String toString()
	{
		// Display texts are shown only after values. With no values the result is empty even if
		// display texts are set. Values "a" and display texts "b" give "a, b".
		String result = (mValues == null) ? "" : mValues.toString();
		if (result.length() > 0)
		{
			if (mDisplayTexts != null)
				result += ", " + mDisplayTexts.toString();
		}
		return result;
	}
}
