/*
 * Edits a DecimalFormatSymbols style property as a parent of two named child values,
 * "DecimalSeparator" and "GroupingSeparator". A child edit arrives in changeValue, which builds a
 * new symbols object from the changed child plus the current value of the other separator and
 * passes it to applyValue. Defaults for each child are read from the default symbols that
 * DefaultValueFactories creates.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.DefaultValueFactories;

import java.util.List;

public class DecimalFormatsPropertyObject extends ParentedPropertyObject<DecimalFormatSymbols>
{
	public DecimalFormatsPropertyObject(IStyleObject parent, Property property, DecimalFormatSymbols propertyValue)
	{
		super(parent, property, propertyValue);
	}
	
	@Override
	public void changeValue(PropertyValueObject child, String string, Object newValue, List<Integer> sourceObjectPath )
	{
		DecimalFormatSymbols objectValue = getValue();
		
		// A name other than the two known ones leaves both separators as they are, so an equal
		// object is still applied.
		char decimalSeparator = string.equals("DecimalSeparator") ? (Character) newValue : objectValue.getDecimalSeparator();
		char groupingSeparator = string.equals("GroupingSeparator") ? (Character) newValue : objectValue.getGroupingSeparator();
		
		applyValue( new DecimalFormatSymbols(decimalSeparator, groupingSeparator), sourceObjectPath );
	}
	
	@Override
	public Object getChildDefaultValue(String string)
	{
		DecimalFormatSymbols defaultDecimalFormatSymbols = getDefaultValue();
		if (string.equals("DecimalSeparator"))
		{
			return defaultDecimalFormatSymbols.getDecimalSeparator();
		}
		else if (string.equals("GroupingSeparator"))
		{
			return defaultDecimalFormatSymbols.getGroupingSeparator();
		}
		// Child names other than the two separators have no default.
		return null;
	}
	
	@Override
	public DecimalFormatSymbols getDefaultValue()
	{
		return DefaultValueFactories.createDefaultValue(DecimalFormatSymbols.class, null);
	}
}
