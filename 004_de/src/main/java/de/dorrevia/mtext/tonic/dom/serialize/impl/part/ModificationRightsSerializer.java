/*
 * Writes ModificationRights as a "ModificationRights" element. Inside it, an "Allowed" wrapper and
 * then a "Denied" wrapper enclose the respective rights. This is the structure
 * ModificationRightsDeserializer reads.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ModificationRightsSerializer extends AbstractSerializer<ModificationRights> { 

	/**
	 * A factory for creating {@link ModificationRightsSerializer} instances.
	 */
	public static class Factory implements SerializerFactory<ModificationRights> {

		/**
		 * Creates a serializer instance.
		 */
		@Override
		public ModificationRightsSerializer createSerializer() { 
			// Returns a new serializer per request.
			return new ModificationRightsSerializer(); 
		}
	}

	//---------------------------------------------------------------------------------------------
	public ModificationRightsSerializer() {
		// The element name must match the one ModificationRightsDeserializer registers under.
		super("ModificationRights");
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void serializeElements(ModificationRights value, Output output, SerializerContext context) throws SerializationException {
		// Inherited child elements come before the two wrappers.
		super.serializeElements(value, output, context);

		// "Allowed" must match the wrapper name the deserializer registers, or allowed rights are
		// not read back.
		serializeIterable("Allowed", value.getAllowed(), output, context);
		// "Denied" is written after "Allowed", and its name likewise matches the deserializer's
		// second wrapper.
		serializeIterable("Denied", value.getDenied(), output, context);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected String getNamespace() {
		// Uses the shared dom namespace.
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
