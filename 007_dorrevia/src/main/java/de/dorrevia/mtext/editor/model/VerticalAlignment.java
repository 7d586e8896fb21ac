/*
 * Three vertical alignment values; names() returns their constant names in declaration order (TOP,
 * CENTER, BOTTOM) as a new array on each call.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;

public enum VerticalAlignment {

    TOP,
    CENTER,
    BOTTOM;

	
	public static String[] names() {
		ArrayList<String> result = new ArrayList<String>();
		VerticalAlignment[] values = values();
		for (VerticalAlignment verticalAlignment : values) {
			result.add(verticalAlignment.name());
		}
		return result.toArray(new String[result.size()]);
	}
	
}
