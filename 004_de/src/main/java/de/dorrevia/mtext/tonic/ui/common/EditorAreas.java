/*
 * A container of editor areas that can be looked up by category and carries its own visibility
 * flag. That flag is set from the constructor and read back through the serialized visible
 * attribute.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.List;

public class EditorAreas extends UIElementContainer<EditorArea> {
	public EditorAreas() {
	}

	public EditorAreas(List<EditorArea> children,
			Boolean optional,
			String name,
			Boolean visible) {
		super(children, optional, name);
		setProperty(UIElement.VISIBLE, visible);
	}

	/**
	 * Returns the first child whose category property is the same enum constant as the one given,
	 * or null when no child matches.
	 */
	public EditorArea getEditorArea(EditorAreaCategory category) {
		for (EditorArea editorArea : this) {
			if (editorArea.getProperty(EditorArea.CATEGORY) == category) {
				return editorArea;
			}
		}
		return null;
	}

	@Override
	public List<EditorArea> getChildren() {
		return _getChildren();
	}

	@Attribute
	public Boolean getVisible() {
		return isVisible();
	}
}
