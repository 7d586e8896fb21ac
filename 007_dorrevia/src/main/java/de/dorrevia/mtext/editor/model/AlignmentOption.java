/*
 * Three horizontal alignments, with the list of constant names and a lookup by ordinal.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;

public enum AlignmentOption {
    ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT;

    public static String[] getNames() {
        ArrayList<String> result = new ArrayList<String>();
        for (AlignmentOption o : values()) {
            result.add(o.name());
        }
        return result.toArray(new String[result.size()]);
    }

    public static AlignmentOption get(Integer ordinal) {
    	// A null ordinal gives null and an out-of-range one throws ArrayIndexOutOfBoundsException.
    	// The mapping follows declaration order, so 0 is ALIGN_LEFT.
    	return ordinal == null ? null : AlignmentOption.values()[ordinal];
    }

}
