/*
 * Declares the numbering group's single property, a Levels value, with a null fourth argument and
 * no converter, keyed under this group's ID.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;

public interface NumberingProperties {
    static final String ID = "NumberingPropertyGroup";

    public static final Property<Levels, NumberingPropertyGroup> LEVELS =
        new Property(ID, "Numbering.LEVELS", Levels.class, null, "Levels", null, 57);

    Property[] ALL = {LEVELS};
}
