/*
 * Converts UnderlineStyle constants to and from their index in UnderlineStyle.values() for an
 * enumerable editor. -1 represents null, and propertyToEditor also returns -1 for an object that
 * equals no constant. getValues exposes the same array that the indices refer to.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;

public class UnderlineStyleValueObject extends EnumerablePropertyValueObject<UnderlineStyle>
{
	public UnderlineStyleValueObject(PropertyValueObjectParent parent, UnderlineStyle value, String name)
	{
		super(parent, value, name);
	}

	@Override
	protected UnderlineStyle editorToProperty(Object value)
	{
		// Index -1 must arrive as an Integer; a null editor value fails at this unboxing.
		int index = (Integer) value;
		UnderlineStyle symbolValues[] = UnderlineStyle.values();
		return index == -1 ? null : symbolValues[index];
	}

	@Override
	protected Object propertyToEditor(Object value)
	{
		UnderlineStyle[] symbolValues = UnderlineStyle.values();

		if (value == null)
			return -1;

		int index = -1;

		for (int i = 0; i < symbolValues.length; i++)
		{
			if (value.equals(symbolValues[i]))
			{
				index = i;
				break;
			}
		}

		return index;
	}

	@Override
	protected UnderlineStyle[] getValues()
	{
		return UnderlineStyle.values();
	}
}
