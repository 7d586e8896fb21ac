/*
 * A container of property areas with its own visibility flag. It can be searched for the area of a
 * given category.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.List;

public class PropertyPages extends UIElementContainer<PropertyArea> {

	public PropertyPages() {
	}

	public PropertyPages(List<PropertyArea> children, Boolean optional, String name,
			Boolean visible) {
		super(children, optional, name);
		setProperty(UIElement.VISIBLE, visible);
	}

	@Attribute
	public Boolean getVisible() {
		return isVisible();
	}

	/**
	 * Compares categories by identity and returns the first matching area. It returns null when no
	 * page has that category, including when the container is empty.
	 */
	public PropertyArea getPropertyArea(PropertyAreaCategory category) {
		for (UIElement page : getChildren()) {
			PropertyArea propertyArea = (PropertyArea) page;
			if (propertyArea.getCategory() == category) {
				return propertyArea;
			}
		}
		return null;
	}

	@Override
	public List<PropertyArea> getChildren() {
		return _getChildren();
	}
}
