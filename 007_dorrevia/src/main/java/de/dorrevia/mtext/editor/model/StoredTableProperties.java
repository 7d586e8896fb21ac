/*
 * Caches table properties per section. Each AbstractDocumentSection key maps to its own map from
 * property name to value, created on the first set for that section. The typed getters cast the
 * stored value back and return null when nothing was set for that section or property.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

import java.util.HashMap;

/**
 * Cache to store common table properties with their value.
 */
public class StoredTableProperties {
	private static final String COL_COUNT = "colCount";
	private static final String COL_SPAN = "colSpan";

	private final HashMap<AbstractDocumentSection, HashMap<String, Object>> mProperties;

	public StoredTableProperties() {
		mProperties = new HashMap<>();
	}

	/**
	 * A section gets an entry only on its first set. Storing null keeps the key with a null value,
	 * which get cannot tell apart from an unset property.
	 */
	private void set(AbstractDocumentSection parent, String property, Object value) {
		HashMap<String, Object> prop = mProperties.get(parent);
		if (prop == null) {
			prop = new HashMap<>();
			mProperties.put(parent, prop);
		}
		prop.put(property, value);
	}

	private Object get(AbstractDocumentSection parent, String property) {
		HashMap<String, Object> prop = mProperties.get(parent);
		return prop == null ? null : prop.get(property);
	}

	/**
	 * These keys are string literals, while column count and span use constants; each setter must
	 * use the same key as its getter.
	 */
	void setBackgroundColor(AbstractDocumentSection parent, Color value) {
		set(parent, "BACKGROUND_COLOR", value);
	}

	Color getBackgroundColor(AbstractDocumentSection parent) {
		return (Color) get(parent, "BACKGROUND_COLOR");
	}

	void setVAlign(AbstractDocumentSection parent, VerticalAlignment value) {
		set(parent, "VERTICAL_ALIGNMENT", value);
	}

	VerticalAlignment getVAlign(AbstractDocumentSection parent) {
		return (VerticalAlignment) get(parent, "VERTICAL_ALIGNMENT");
	}

	void setCols(AbstractDocumentSection parent, Integer cols) {
		set(parent, COL_COUNT, cols);
	}

	Integer getCols(AbstractDocumentSection parent) {
		return (Integer) get(parent, COL_COUNT);
	}

	void setColSpan(AbstractDocumentSection parent, Integer span) {
		set(parent, COL_SPAN, span);
	}

	Integer getColSpan(AbstractDocumentSection parent) {
		return (Integer) get(parent, COL_SPAN);
	}
}
