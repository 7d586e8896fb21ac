/*
 * Serializes a ColorItem as an element in the ui namespace, with its colour in a value attribute
 * and a localized name. It extends AbstractSerializer directly, so none of the UI element or
 * action attributes are added.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.ColorItem;

public class ColorItemSerializer extends AbstractSerializer<ColorItem> {

	public static class Factory implements SerializerFactory<ColorItem> {
		@Override
		public ColorItemSerializer createSerializer() {
			return new ColorItemSerializer();
		}
	}

	public ColorItemSerializer() {
		super("ColorItem");
	}

	@Override
	protected void serializeAttributes(ColorItem value, Output output, SerializerContext context)
			throws SerializationException
	{
		super.serializeAttributes(value, output, context);

		// ColorConverter turns the colour object into attribute text. The attribute is named value
		// even though the getter is getColor, so a reader has to look for value.
		serializeAttribute("value", new ColorConverter(), value.getColor(), output);
		serializeMultiAttribute("name", new LocalizableConverter(), value.getName(), output);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:ui";
	}
}
