/*
 * Supplies the values in which table styles differ from the general defaults: 0.3 cm of spacing
 * before and after, and orphans and widows set to 0.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

public class TableStyleDefaultsOverrides implements DefaultsOverridesProvider {
	@Override
	public PropertyValues createDefaultsOverrides() {
		final PropertyValues result = new PropertyValues();
		// One UnitValue is shared by both Spacing objects, though each key gets its own Spacing.
		final UnitValue defaultDistance = UnitValue.valueOf(0.3, UnitValue.Unit.CM);
		result.put(BackgroundBorderProperties.SPACE_BEFORE, new Spacing(defaultDistance));
		result.put(BackgroundBorderProperties.SPACE_AFTER, new Spacing(defaultDistance));
		result.put(OrphanWidowProperties.ORPHANS, 0);
		result.put(OrphanWidowProperties.WIDOWS, 0);
		// A new PropertyValues is built on every call, so one caller's result is separate from
		// another's.
		return result;
	}
}
