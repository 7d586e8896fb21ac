/*
 * Declares the vector property group: four Property constants for line type, orientation, segments
 * and line color, numbered 209 to 212, and an array holding all four.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineTypeConverter;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Segments;

public interface VectorProperties {
	String ID = "VectorPropertyGroup";

	/**
	 * Line type and line color pass a converter object as sixth argument, while orientation and
	 * segments pass null there.
	 */
	Property<LineType, VectorPropertyGroup> LINE_TYPE = new Property<>(ID, "Vector.LINE_TYPE",
			LineType.class, null, "LineType", new LineTypeConverter(), 209);

	Property<Orientation, VectorPropertyGroup> ORIENTATION = new Property<>(ID, "Vector.ORIENTATION",
			Orientation.class, null, "Orientation", null, 210);

	Property<Segments, VectorPropertyGroup> SEGMENTS = new Property<>(ID, "Vector.SEGMENTS",
			Segments.class, null, "Segments", null, 211);

	Property<Color, VectorPropertyGroup> LINE_COLOR = new Property<>(ID, "Vector.LINE_COLOR",
			Color.class, null, "LineColor", new ColorConverter(), 212);

	/**
	 * Raw array since generic arrays cannot be created; keep it in step with the constants above.
	 */
	@SuppressWarnings("rawtypes")
	Property[] ALL = { LINE_TYPE, ORIENTATION, SEGMENTS, LINE_COLOR };
}
