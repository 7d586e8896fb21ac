/*
 * Reads an "Image" element back into an ImageDefinition. The uri attribute is stored as the Uri
 * property while attributes are read. The object is then built from that property when the base
 * class calls createDeserializedObject.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ImageDefinitionDeserializer extends AbstractPropDeserializer<ImageDefinition> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<ImageDefinition> {
		public ImageDefinitionDeserializer createDeserializer() {
			return new ImageDefinitionDeserializer();
		}
	}

	public ImageDefinitionDeserializer() {
		super("Image");
	}

	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		// The attribute name "uri" must match the one ImageDefinitionSerializer writes, or the URI
		// is lost on a round trip.
		setProp("Uri", input.getAttributeValue("uri"));
	}

	@Override
	protected ImageDefinition createDeserializedObject() {
		// The cast to String matches what deserializeAttributes stored, which is the attribute
		// value exactly as read.
		return new ImageDefinition((String) getProp("Uri"));
	}

}
