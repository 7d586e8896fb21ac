package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.ui.UI;

import java.util.Map;

/**
 * This is a specific {@link AbstractComboPropertyDescriptor} for a font name within the property sheet.
 * <p>
 * It works without separate property value converters since the property values are identical to the combo values.
 */
public class FontNamePropertyDescriptor extends AbstractComboPropertyDescriptor {
	public FontNamePropertyDescriptor(Object id, String displayName) {
		super(id, displayName, getFontNames());
		setReadOnly(false);
	}
	
	/**
	 * Combo entries are the mtext names from the alias map, in the map's iteration order.
	 */
	private static String[] getFontNames() {
		Map<String,String> fontNames = UI.getInstance().getFontNameAliases();
		return fontNames.keySet().toArray(new String[fontNames.size()]);
	}
}
