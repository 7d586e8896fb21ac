/*
 * Defines the three vertical positions for content in a text box, plus a helper listing their
 * constant names.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;

/** Vertical alignment types within a text box */
public enum VerticalAlignment
{
    TOP,
    CENTER,
    BOTTOM;
    
    /**
     * Returns a new array on each call, in declaration order: TOP, CENTER, BOTTOM.
     */
    public static String[] names() {
        ArrayList<String> result = new ArrayList<String>();
        for (VerticalAlignment verticalAlignment : values()) {
            result.add(verticalAlignment.name());
        }
        return result.toArray(new String[result.size()]);
    }
    
    
}
