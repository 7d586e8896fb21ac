/*
 * Enum of the page sides FRONT, BACK and NEXT whose getIdent returns the ordinal, which equals the
 * matching *_ID constant only while the declaration order stays unchanged; toMTextString writes
 * the name through CamelCaseUtils.toCamelCase.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.CamelCaseUtils;

public enum PageSide implements IPropertyValue {

    FRONT,
    BACK,
    NEXT;

    public static final int FRONT_ID = 0;
    public static final int BACK_ID = 1;
    public static final int NEXT_ID = 2;

    public int getIdent() {
        return ordinal();
    }

    public String getName() {
        return this.name();
    }

    public String getAsString() {
        return this.name();
    }

    @Override
    public String toMTextString() {
        return CamelCaseUtils.toCamelCase(this.name());
    }
}
