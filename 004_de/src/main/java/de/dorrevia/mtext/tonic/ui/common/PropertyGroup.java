/*
 * Groups rows of toolbars under a name that also serves as its localization key.
 */
package de.dorrevia.mtext.tonic.ui.common;

import java.util.List;

public class PropertyGroup extends UIElementContainer<Toolbars> {
	public PropertyGroup(List<Toolbars> toolbars,
			Boolean optional,
			String name) {
		super(toolbars, optional, name);
	}

	@Override
	public String getLocalizationKey() {
		return getName();
	}

	/**
	 * Only an OPTIONAL property equal to TRUE counts. A row whose property is null or FALSE is
	 * treated as mandatory.
	 */
	public boolean hasOptionalRows() {
		for (Toolbars toolbars : this) {
			if (Boolean.TRUE.equals(toolbars.getProperty(UIElement.OPTIONAL))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<Toolbars> getChildren() {
		return _getChildren();
	}
}
