/*
 * Defines three text alignment options, looked up by name list or by ordinal.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;

/**
 * Available text alignment options.
 */

public enum AlignmentOption {
	ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT;

	public static String[] getNames() {
		ArrayList<String> result = new ArrayList<String>();
		for (AlignmentOption o : AlignmentOption.values()) {
			result.add(o.name());
		}
		return result.toArray(new String[result.size()]);
	}

	public static AlignmentOption get(Integer ordinal) {
		// Null gives null; ordinal 1 gives ALIGN_CENTER; values outside 0 to 2 throw
		// ArrayIndexOutOfBoundsException.
		return ordinal == null ? null : AlignmentOption.values()[ordinal];
	}
}
