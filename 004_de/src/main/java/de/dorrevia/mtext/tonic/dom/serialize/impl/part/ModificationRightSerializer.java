/*
 * Writes one ModificationRight as a "ModificationRight" element. The role and the operations are
 * attributes, and the apply-if script goes into an "ApplyIf" child element.
 * PartOperationCollectionConverter joins the operations into one comma-separated string of enum
 * names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ModificationRight;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ModificationRightSerializer extends AbstractSerializer<ModificationRight> { 

	/**
	 * A factory for creating {@link ModificationRightSerializer} instances.
	 */
	public static class Factory implements SerializerFactory<ModificationRight> {

		/**
		 * Creates a serializer instance.
		 */
		@Override
		public ModificationRightSerializer createSerializer() { 
			// Creates a new serializer on each call.
			return new ModificationRightSerializer(); 
		}
	}

	//---------------------------------------------------------------------------------------------
	public ModificationRightSerializer() {
        // This element name is what the "Allowed" and "Denied" wrappers in
        // ModificationRightsDeserializer look for.
        super("ModificationRight");
    }

	//---------------------------------------------------------------------------------------------
	@Override
	protected void serializeAttributes(ModificationRight value, Output output, SerializerContext context) throws SerializationException {
		// Base attributes come first, then role and operations.
		super.serializeAttributes(value, output, context);

		serializeAttribute("role", value.getRole(), output);
		// For two operations X and Y this writes operations="X,Y", and an empty collection yields
		// an empty string.
		serializeAttribute("operations", new PartOperationCollectionConverter(), value.getOperations(), output);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void serializeElements(ModificationRight value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);

		// The script is nested as a child element named "ApplyIf" rather than as an attribute.
		serializeElement("ApplyIf", value.getApplyIfScript(), output, context);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected String getNamespace() {
		// Uses the same dom namespace URN as the other part serializers.
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
