/*
 * Three ways of applying changes, ON_SAVE, MANUAL and AUTO, with getNames listing them in
 * declaration order.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;

public enum ApplyChangesOption {
    ON_SAVE, MANUAL, AUTO;
    
    public static String[] getNames() {
        ArrayList<String> result = new ArrayList<String>();
        for (ApplyChangesOption o : values()) {
            result.add(o.name());
        }
        return result.toArray(new String[result.size()]);
    }

}
