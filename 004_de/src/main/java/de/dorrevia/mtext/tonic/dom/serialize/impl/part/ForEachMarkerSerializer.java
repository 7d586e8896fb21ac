/*
 * Writes a ForEachMarker as a "ForEach" element in the dom namespace. The scope becomes a "scope"
 * attribute through ForEachMarkerScopeConverter and the name reference becomes the element text.
 * This is the layout ForEachMarkerDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ForEachMarker;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarkerScopeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link ForEachMarker} instances.
 */
public class ForEachMarkerSerializer extends AbstractSerializer<ForEachMarker> { 

	/**
	 * A factory for creating {@link ForEachMarkerSerializer} instances.
	 */
	public static class Factory implements SerializerFactory<ForEachMarker> {

		/**
		 * Creates a serializer instance.
		 */
		@Override
		public ForEachMarkerSerializer createSerializer() { 
			// Hands out a fresh serializer on each request.
			return new ForEachMarkerSerializer(); 
		}
	}
	
	//---------------------------------------------------------------------------------------------
	public ForEachMarkerSerializer() {
		// Shares the element name "ForEach" with ForEachSerializer and with the marker
		// deserializer.
		super("ForEach");
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void serializeAttributes(ForEachMarker value, Output output, SerializerContext context) throws SerializationException { 
		// Inherited attributes are written before the scope, so the attribute order on output
		// starts with the base class's.
		super.serializeAttributes(value, output, context);
		
		// The converter must stay symmetric with the deconvert call in the deserializer, or the
		// scope will not survive a round trip.
		serializeAttribute("scope", new ForEachMarkerScopeConverter(), value.getScope(), output);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void serializeElementText(ForEachMarker value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElementText(value, output, context);

		// The name reference passes through context.getSerializedText, with the marker as the
		// owner, before it is written, rather than being emitted directly.
		serializeText(context.getSerializedText(value, value.getNameRef()), output);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected String getNamespace() {
		// This is the same namespace URN the other dom part serializers here return.
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
