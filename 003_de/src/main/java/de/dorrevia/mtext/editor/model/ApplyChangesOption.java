/*
 * Defines three constants; getNames returns ON_SAVE, MANUAL and AUTO in declaration order.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;

public enum ApplyChangesOption {
	ON_SAVE, MANUAL, AUTO;

	public static String[] getNames() {
		ArrayList<String> result = new ArrayList<String>();
		for (ApplyChangesOption o : ApplyChangesOption.values()) {
			result.add(o.name());
		}
		return result.toArray(new String[result.size()]);
	}
}
