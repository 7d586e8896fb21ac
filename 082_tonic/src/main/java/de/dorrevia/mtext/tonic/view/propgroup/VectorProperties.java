/*
 * Declares the four property descriptors of vector styles (line type, orientation, segments and
 * line color), each typed against VectorPropertyGroup, and collects them in ALL. Only line type
 * and line color are given a converter; the other two pass null in that position.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineTypeConverter;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Segments;

/**
 * Accessor for general properties that are contained in styles of type VVector.
 *
 */
public interface VectorProperties {
    /**
     * Each Property below repeats this same string as a literal first argument instead of
     * referencing ID, so changing ID alone leaves them unchanged.
     */
    String ID = "VectorPropertyGroup";

    /**
     * Style of line.
     */
    Property<LineType, VectorPropertyGroup> LINE_TYPE = new Property("VectorPropertyGroup", "Vector.LINE_TYPE",
        LineType.class, null, "LineType", new LineTypeConverter(), 209);

    /**
     * Orientation of vector.
     */
    Property<Orientation, VectorPropertyGroup> ORIENTATION = new Property("VectorPropertyGroup", "Vector.ORIENTATION",
        Orientation.class, null, "Orientation", null, 210);

    /**
     * Line segments of the vector.
     */
    Property<Segments, VectorPropertyGroup> SEGMENTS = new Property("VectorPropertyGroup", "Vector.SEGMENTS",
        Segments.class, null, "Segments", null, 211);

    /**
     * Color of line.
     */
    Property<Color, VectorPropertyGroup> LINE_COLOR = new Property("VectorPropertyGroup", "Vector.LINE_COLOR",
        Color.class, null, "LineColor", new ColorConverter(), 212);

    /**
     * Holds the four descriptors in declaration order; a property declared above is not included
     * here unless it is added to this array as well.
     */
    Property[] ALL = {
        LINE_TYPE,
        ORIENTATION,
        SEGMENTS,
        LINE_COLOR
    };
}
