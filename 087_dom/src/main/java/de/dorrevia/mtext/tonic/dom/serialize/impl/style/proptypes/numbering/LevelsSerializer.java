/*
 * Writes a Levels value as a "Levels" element whose content is its Level entries, each written as
 * a child element. LevelsDeserializer gathers those Level children back into a Levels.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class LevelsSerializer extends AbstractSerializer<Levels> {
	
    public static class Factory implements SerializerFactory<Levels> {
        public LevelsSerializer createSerializer() {
            return new LevelsSerializer();
        }
    }

    public LevelsSerializer() {
		super("Levels");
    }
	
	protected void serializeElements(Levels value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		// This serializer writes no attributes of its own, and no element name is passed for the
		// entries. The Level children make up all of this element's own content.
		serializeChildrenIterable(value.getLevels(), output, context);
	}

	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
