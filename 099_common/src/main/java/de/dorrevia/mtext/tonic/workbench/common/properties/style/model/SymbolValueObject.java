/*
 * Edits a BulletSymbol child value through an index-based editor: propertyToEditor finds a
 * constant's position in BulletSymbol.values(), editorToProperty reverses it, and -1 stands for
 * null in both directions.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.BulletSymbol;

public class SymbolValueObject extends EnumerablePropertyValueObject<BulletSymbol>
{
	public SymbolValueObject(PropertyValueObjectParent parent, BulletSymbol value, String name)
	{
		super(parent, value, name);
	}

	@Override
	protected BulletSymbol editorToProperty(Object value)
	{
		// Unboxing through (Integer) means a null editor value throws NullPointerException instead
		// of mapping to null.
		int index = (Integer) value;
		BulletSymbol symbolValues[] = BulletSymbol.values();
		return index == -1 ? null : symbolValues[index];
	}

	@Override
	protected Object propertyToEditor(Object value)
	{
		BulletSymbol[] symbolValues = BulletSymbol.values();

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
	protected BulletSymbol[] getValues()
	{
		return BulletSymbol.values();
	}
}
