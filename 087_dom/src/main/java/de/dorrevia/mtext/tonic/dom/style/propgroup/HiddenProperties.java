/*
 * Declares the one Boolean property of the hidden group and lists it in ALL, so that code walking
 * the group's properties finds it.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;

public interface HiddenProperties {
    static final String ID = "HiddenPropertyGroup";

    public static final Property<Boolean, HiddenPropertyGroup> HIDDEN =
        new Property(ID, "Hidden.HIDDEN", Boolean.class, null, "Hidden", null, 35);

    Property[] ALL = {HIDDEN};
}
