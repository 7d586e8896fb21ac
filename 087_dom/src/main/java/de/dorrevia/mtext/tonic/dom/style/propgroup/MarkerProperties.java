/*
 * Declares a marker's name plus a pattern and format for each of page number and page count. The
 * two pairs are built in the same way, so the number and count settings stay symmetric. Every
 * constant carries the marker group ID and is typed to MarkerPropertyGroup, whose getters mirror
 * the five name strings.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormatConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;

public interface MarkerProperties {
    static final String ID = "MarkerPropertyGroup";

    public static final Property<String, MarkerPropertyGroup> MARKER_NAME =
        new Property(ID, "Marker.MARKER_NAME", String.class, null, "MarkerName", null, 46);

    /**
     * Both pattern properties, this one and PAGE_COUNT_PATTERN, pass the same
     * NumberingPattern.DEFAULT_PAGE_NUMBER_PATTERN and no converter.
     */
    public static final Property<NumberingPattern, MarkerPropertyGroup> PAGE_NUMBER_PATTERN =
        new Property(ID, "Marker.PAGE_NUMBER_PATTERN", NumberingPattern.class,
            NumberingPattern.DEFAULT_PAGE_NUMBER_PATTERN, "PageNumberPattern", null, 47);

    /**
     * Both format properties pass ARABIC_NUMERALS with a new NumberingFormatConverter each, so the
     * two never share one converter object.
     */
    public static final Property<NumberingFormat, MarkerPropertyGroup> PAGE_NUMBER_FORMAT =
        new Property(ID, "Marker.PAGE_NUMBER_FORMAT", NumberingFormat.class, NumberingFormat.ARABIC_NUMERALS,
            "PageNumberFormat", new NumberingFormatConverter(), 48);

    public static final Property<NumberingPattern, MarkerPropertyGroup> PAGE_COUNT_PATTERN =
        new Property(ID, "Marker.PAGE_COUNT_PATTERN", NumberingPattern.class,
            NumberingPattern.DEFAULT_PAGE_NUMBER_PATTERN, "PageCountPattern", null, 49);

    public static final Property<NumberingFormat, MarkerPropertyGroup> PAGE_COUNT_FORMAT =
        new Property(ID, "Marker.PAGE_COUNT_FORMAT", NumberingFormat.class, NumberingFormat.ARABIC_NUMERALS,
            "PageCountFormat", new NumberingFormatConverter(), 50);

    /**
     * Lists the five constants in declaration order, so the number settings come before the count
     * settings.
     */
    Property[] ALL = {MARKER_NAME, PAGE_NUMBER_PATTERN, PAGE_NUMBER_FORMAT, PAGE_COUNT_PATTERN, PAGE_COUNT_FORMAT};
}
