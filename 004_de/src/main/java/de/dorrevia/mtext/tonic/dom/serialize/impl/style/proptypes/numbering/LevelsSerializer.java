/*
 * Writes a Levels value as a "Levels" element with no attributes of its own. Its children come
 * from getLevels(), handed as one iterable to serializeChildrenIterable.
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

        // Calling super first means any base class elements are written before the level children.
        serializeChildrenIterable(value.getLevels(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
