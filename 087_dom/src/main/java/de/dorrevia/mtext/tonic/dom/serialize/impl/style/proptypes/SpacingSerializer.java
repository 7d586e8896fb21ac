/*
 * Writes a Spacing as a "Spacing" element, with its resolution as an attribute and its distance as
 * the element's text, the layout SpacingDeserializer reads. Attributes and text are written by
 * separate overrides, each after the base class's part.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolutionConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SpacingSerializer extends AbstractSerializer<Spacing> {

    public static class Factory implements SerializerFactory<Spacing> {

        @Override
        public SpacingSerializer createSerializer() {
            return new SpacingSerializer();
        }
    }

    public SpacingSerializer() {
        super("Spacing");
    }

    @Override
    protected void serializeAttributes(Spacing obj, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(obj, output, context);

        serializeAttribute("resolution", new SpacingResolutionConverter(), obj.getResolution(), output);
    }

    @Override
    protected void serializeElementText(Spacing obj, Output output, SerializerContext context) throws SerializationException {
        super.serializeElementText(obj, output, context);

        // The distance text goes through context.getSerializedText, which receives the Spacing
        // itself along with the converter and the value. Attribute values, by contrast, are
        // converted directly.
        serializeText(context.getSerializedText(obj, new UnitValueConverter(), obj.getDistance()), output);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
