/*
 * Writes a SpanItemWrapToMarker operation. After the inherited attributes, the item indexes go out
 * as one array attribute and one integer attribute, and the Value list is written through
 * serializeIterable under the name Value. SpanItemWrapToMarkerDeserializer reads that list with
 * its wrapper processor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemWrapToMarker;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerArrayConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SpanItemWrapToMarkerSerializer extends AbstractOperationDataSerializer<SpanItemWrapToMarker> {

    public static class Factory implements AbstractSerializer.SerializerFactory<SpanItemWrapToMarker> {

        public SpanItemWrapToMarkerSerializer createSerializer() {
            return new SpanItemWrapToMarkerSerializer();
        }

    }

    public SpanItemWrapToMarkerSerializer() {
        super("SpanItemWrapToMarker");
    }

    @Override
    protected void serializeAttributes(SpanItemWrapToMarker object, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(object, output, context);
        // IntegerArrayConverter puts the whole array into a single attribute, matching the array
        // converter on the reading side.
        serializeAttribute("itemIndexes", new IntegerArrayConverter(), object.getItemIndexes(), output);
        serializeAttribute("itemIndex", new IntegerConverter(), object.getItemIndex(), output);
    }

    @Override
    protected void serializeElements(SpanItemWrapToMarker object, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(object, output, context);
        // Each item of the Value list is written by serializeIterable. Its element name has to be
        // one of the fourteen the deserializer registers inside Value, or no processor there
        // receives it.
        serializeIterable("Value", object.getValue(), output, context);
    }

    @Override
    protected String getNamespace() {
        // This is the namespace shared by the operation serializers in this package.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
