/*
 * Declares six properties for note layout: numbering format and pattern, a separator, a tab, and
 * two indents. All six share the note group ID, and each name string matches a getter in
 * NotePropertyGroup. Converters appear only on the NumberingFormat, SeparatorType and UnitValue
 * properties; the pattern and tab properties pass null.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormatConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorTypeConverter;

public interface NoteProperties {
    static final String ID = "NotePropertyGroup";

    /**
     * Reuses the numbering types and converter from MarkerProperties, passing ARABIC_NUMERALS
     * there too.
     */
    public static final Property<NumberingFormat, NotePropertyGroup> NUMBERING_FORMAT =
        new Property(ID, "Note.NUMBERING_FORMAT", NumberingFormat.class, NumberingFormat.ARABIC_NUMERALS,
            "NumberingFormat", new NumberingFormatConverter(), 51);

    /**
     * Unlike the marker patterns, which pass DEFAULT_PAGE_NUMBER_PATTERN, the note pattern passes
     * null as its fourth argument.
     */
    public static final Property<NumberingPattern, NotePropertyGroup> NUMBERING_PATTERN =
        new Property(ID, "Note.NUMBERING_PATTERN", NumberingPattern.class, null, "NumberingPattern", null, 52);

    /**
     * Passes SeparatorType.TAB with a SeparatorTypeConverter; the TAB property below holds a
     * separate value of type Tab.
     */
    public static final Property<SeparatorType, NotePropertyGroup> SEPARATOR =
        new Property(ID, "Note.SEPARATOR", SeparatorType.class, SeparatorType.TAB, "Separator",
            new SeparatorTypeConverter(), 53);

    public static final Property<Tab, NotePropertyGroup> TAB =
        new Property(ID, "Note.TAB", Tab.class, null, "Tab", null, 54);

    /**
     * FIRST_LINE_INDENT and INDENT share the UnitValue type, but each builds its own
     * UnitValueConverter.
     */
    public static final Property<UnitValue, NotePropertyGroup> FIRST_LINE_INDENT =
        new Property(ID, "Note.FIRST_LINE_INDENT", UnitValue.class, null, "FirstLineIndent", new UnitValueConverter(),
            55);

    public static final Property<UnitValue, NotePropertyGroup> INDENT =
        new Property(ID, "Note.INDENT", UnitValue.class, null, "Indent", new UnitValueConverter(), 56);

    /**
     * Lists all six constants in declaration order, so the order in ALL matches the getters in
     * NotePropertyGroup.
     */
    Property[] ALL = {NUMBERING_FORMAT, NUMBERING_PATTERN, SEPARATOR, TAB, FIRST_LINE_INDENT, INDENT};
}
