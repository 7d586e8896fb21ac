/*
 * Shows a page-break setting as a boolean property, where editor index 0 stands for a forced page
 * break and any other index for no break.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

public class BreakTypePropertyDescriptor extends BooleanPropertyDescriptor {

	public BreakTypePropertyDescriptor(Object id, String displayName) {
		super(id, convertDisplayName(id, displayName));
	}

	private static String convertDisplayName(Object id, String displayName) {
		// Ids that are strings starting with "AtomPagSyntax" get the localized forced-page-break
		// name in place of the given display name.
		if (id instanceof String && ((String) id).startsWith("AtomPagSyntax")) {
			return Messages.getString("BreakTypePropertyDescriptor.ForcedPageBreakPropertyName");
		}
		return displayName;
	}

	@Override
	public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
		// The value must be an Integer; anything else throws ClassCastException.
		if (((Integer) value).intValue() == 0)
			return BreakType.PAGE_BREAK_FORCED;
		else
			return BreakType.NONE;
	}

	@Override
	public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
		if (value instanceof BreakType && ((BreakType) value).equals(BreakType.PAGE_BREAK_FORCED))
			return Integer.valueOf(0);
		else
			return Integer.valueOf(1);
	}
}
