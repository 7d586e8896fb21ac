/*
 * Getter for the Levels value typed by NumberingProperties.LEVELS.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;

public interface NumberingPropertyGroup extends PropertyGroup {
    Levels getLevels();
}
