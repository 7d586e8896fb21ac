/*
 * Declares two Integer properties, orphans and widows, which share the group ID and pair with the
 * two getters of OrphanWidowPropertyGroup.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;

public interface OrphanWidowProperties {
    static final String ID = "OrphanWidowPropertyGroup";

    /**
     * ORPHANS and WIDOWS both pass the literal 2 as their fourth argument, where most properties
     * here pass null.
     */
    public static final Property<Integer, OrphanWidowPropertyGroup> ORPHANS =
        new Property(ID, "OrphanWidow.ORPHANS", Integer.class, 2, "Orphans", null, 58);

    public static final Property<Integer, OrphanWidowPropertyGroup> WIDOWS =
        new Property(ID, "OrphanWidow.WIDOWS", Integer.class, 2, "Widows", null, 59);

    Property[] ALL = {ORPHANS, WIDOWS};
}
