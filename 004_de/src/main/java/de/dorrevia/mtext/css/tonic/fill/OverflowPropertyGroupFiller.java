/*
 * Maps an overflow group's content rotation and height onto transform, transform-origin, width,
 * height and min-height of the given style. Each rotation picks an angle; a positive height
 * becomes the width and a shift for quarter turns, or a minimum height for a half turn. A FILL
 * height becomes "stretch" with or without rotation.
 */
package de.dorrevia.mtext.css.tonic.fill;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.tonic.PropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.TypesConverter;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;

public class OverflowPropertyGroupFiller implements PropertyGroupFiller<OverflowPropertyGroup> {

	@Override
	public Class<OverflowPropertyGroup> getTarget() {
		return OverflowPropertyGroup.class;
	}

	@Override
	public void fill(CssGroupBuilder groupBuilder, CssStyleBuilder builder, OverflowPropertyGroup propertyGroup) {
		Rotation rotation = propertyGroup.getContentRotation();
		ElementSize heightValue = propertyGroup.getHeight();

		if (rotation != null && rotation != Rotation.NONE) {
			String transform = null;
			String origin = null;
			String width = null;
			String minHeight = null;
			String height = ElementSize.FILL.equals(heightValue) ? "stretch" : null;

			switch (rotation) {
			case CCW_90:
				transform = "rotate(270deg)";

				// Turning 270deg about the top-left corner swings content above the box;
				// translateY by the height moves it back down.
				if (heightValue != null && heightValue.getMpt() > 0) {
					width = TypesConverter.convert(heightValue);
					transform = "translateY(" + TypesConverter.convert(heightValue) + ") rotate(270deg)";
				}

				origin = "top left";
				break;
			case CCW_180:
				// Turns about the default origin, so no shift is added.
				transform = "rotate(180deg)";
				if (heightValue != null && heightValue.getMpt() > 0) {
					minHeight = TypesConverter.convert(heightValue);
				}

				break;
			case CCW_270:
				transform = "rotate(90deg)";

				// Turning 90deg about the top-left corner swings content left of the box;
				// translateX by the height moves it back.
				if (heightValue != null && heightValue.getMpt() > 0) {
					width = TypesConverter.convert(heightValue);
					transform = "translateX(" + TypesConverter.convert(heightValue) + ") rotate(90deg)";
				}

				origin = "top left";
				break;
			default:
				break;
			}

			if (transform != null) {
				builder.addProperty("transform", transform);
			}
			if (origin != null) {
				builder.addProperty("transform-origin", origin);
			}
			if (width != null) {
				builder.addProperty("width", width);
			}
			if (height != null) {
				builder.addProperty("height", height);
			}
			if (minHeight != null) {
				builder.addProperty("min-height", minHeight);
			}
		} else if (ElementSize.FILL.equals(heightValue)) {
			builder.addProperty("height", "stretch");
		}
	}

	@Override
	public OverflowPropertyGroup adapt(PropertyValues properties) {
		return new PropertyGroupAdapters.OverflowPropertyGroupAdapter(properties);
	}
}
