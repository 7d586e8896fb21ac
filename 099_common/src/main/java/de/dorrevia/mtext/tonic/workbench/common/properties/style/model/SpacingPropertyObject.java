/*
 * Edits a Spacing property through two child values, its distance and its resolution. A child
 * change, identified by the child's name, builds a new Spacing from that value and the other,
 * unchanged part, then passes it to applyValue. getChildDefaultValue answers the same two names
 * from the default Spacing.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolution;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.List;

public class SpacingPropertyObject extends ParentedPropertyObject<Spacing> {

	public SpacingPropertyObject(IStyleObject parent, Property property, Spacing propertyValue) {
		super(parent, property, propertyValue);
	}

	@Override
	public void changeValue(PropertyValueObject child, String name, Object value, List<Integer> sourceObjectPath) {
		Spacing objectValue = getValue();

		// Any other name rebuilds the Spacing with both parts unchanged.
		UnitValue distance = name.equals("Distance") ? (UnitValue) value : objectValue.getDistance();
		SpacingResolution resolution = name.equals("Resolution") ? (SpacingResolution) value
				: objectValue.getResolution();

		applyValue(new Spacing(distance, resolution), sourceObjectPath);
	}

	@Override
	public Object getChildDefaultValue(String name) {
		Spacing defaultSpacing = getDefaultValue();

		if (name.equals("Distance")) {
			return defaultSpacing.getDistance();
		} else if (name.equals("Resolution")) {
			return defaultSpacing.getResolution();
		}
		return null;
	}

}
