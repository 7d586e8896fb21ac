/*
 * Getters mirroring the six NoteProperties constants in the same order and types. The tab getter
 * returns a Tab, while getSeparator returns a SeparatorType, one of whose values is TAB.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;

public interface NotePropertyGroup extends PropertyGroup {
    NumberingFormat getNumberingFormat();

    NumberingPattern getNumberingPattern();

    SeparatorType getSeparator();

    Tab getTab();

    UnitValue getFirstLineIndent();

    UnitValue getIndent();
}
