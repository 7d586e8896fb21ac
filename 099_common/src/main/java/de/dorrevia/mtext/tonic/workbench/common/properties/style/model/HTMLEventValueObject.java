/*
 * Composite value for an HTML event with two children, "HTMLEventName" and "HTMLEventScript". An
 * edit to either child builds a new HTMLEvent from the changed child and the current other field,
 * converting the script text with Script.fromString, then applies it. Neither child has a default
 * value.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.style.HTMLEvent;

import java.util.List;

public class HTMLEventValueObject extends ParentedPropertyValueObject<HTMLEvent>
{
	public HTMLEventValueObject(PropertyValueObjectParent parent, HTMLEvent value, String name)
	{
		super(parent, value, name);
	}

	@Override
	public void changeValue(PropertyValueObject child, String string, Object newValue, List<Integer> sourceObjectPath)
	{
		HTMLEvent objectValue = getValue();
		
		String htmlEventName = string.equals("HTMLEventName") ? (String) newValue : objectValue.getName();
		String htmlEventScript = string.equals("HTMLEventScript") ? (String) newValue : objectValue.getScript();

		// Any other child name reapplies the current name and script unchanged.
		applyValue( new HTMLEvent(htmlEventName, Script.fromString(htmlEventScript)), sourceObjectPath );
	}

	@Override
	public Object getChildDefaultValue(String string)
	{
		return null;
	}
}
