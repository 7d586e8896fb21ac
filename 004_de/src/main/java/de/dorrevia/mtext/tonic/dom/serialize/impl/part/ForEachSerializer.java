/*
 * Writes a ForEach as a "ForEach" element that carries its own "alias" attribute together with the
 * content of its script object. The attributes, element text and child elements of the script
 * object are folded into this same element by the adopted-serialization helpers rather than nested
 * as a child. In each of the three hooks super runs first, so inherited output comes before the
 * script object's output.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link ForEach} instances.
 */
public class ForEachSerializer extends AbstractSerializer<ForEach> {

	/**
	 * A factory for creating {@link ForEachSerializer} instances.
	 */
	public static class Factory implements SerializerFactory<ForEach> {

		/**
		 * Creates a serializer instance.
		 */
		@Override
		public ForEachSerializer createSerializer() {
			// Returns a new serializer for each request.
			return new ForEachSerializer();
		}
	}

	//---------------------------------------------------------------------------------------------
	public ForEachSerializer() {
		// "ForEach" is the same element name ForEachMarkerSerializer uses for markers.
		super("ForEach");
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void serializeAttributes(ForEach value, Output output,
			SerializerContext context) throws SerializationException {
		super.serializeAttributes(value, output, context);
		
		// The alias is written as a plain string attribute without a converter.
		serializeAttribute("alias", value.getAlias(), output);
		// The script object's attributes land on this element beside "alias", so neither side
		// should define an attribute named "alias" twice.
		serializeAdoptedAttributes(value.getScriptObject(), output, context);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void serializeElementText(ForEach value, Output output,
			SerializerContext context) throws SerializationException {
		super.serializeElementText(value, output, context);

		// The script object's text becomes this element's text, after whatever the base class
		// wrote.
		serializeAdoptedElementText(value.getScriptObject(), output, context);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void serializeElements(ForEach value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);

		// The script object's child elements follow the inherited child elements inside the same
		// "ForEach" element.
		serializeAdoptedElements(value.getScriptObject(), output, context);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected String getNamespace() {
		// This is the dom namespace shared by the part serializers.
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
