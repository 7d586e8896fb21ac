/*
 * Writes a LineStyle as a "LineStyle" element in the dom namespace. Its width, color and style
 * attributes are each formatted by the converter for that value's type. LineStyleDeserializer
 * reads the same three attribute names back with the same converters.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * A serializer for LineStyle objects.
 */
public class LineStyleSerializer extends AbstractSerializer<LineStyle> {

    public static class Factory implements AbstractSerializer.SerializerFactory<LineStyle> {

        /**
         * @see SerializerFactory#createSerializer()
         */
        public LineStyleSerializer createSerializer() {
            return new LineStyleSerializer();
        }

    }

    public LineStyleSerializer() {
        super("LineStyle");
    }

    /**
     * @see AbstractSerializer#serializeAttributes(Object, Output, SerializerContext)
     */
    @Override
    protected void serializeAttributes(LineStyle value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // A new converter instance is made for each attribute on each call. These attribute names
        // are the ones LineStyleDeserializer looks up, so renaming one here breaks reading it
        // back.
        serializeAttribute("width", new UnitValueConverter(), value.getWidth(), output);
        serializeAttribute("color", new ColorConverter(), value.getColor(), output);
        serializeAttribute("style", new LineTypeConverter(), value.getStyle(), output);
    }

    /**
     * Namespace URI for the emitted element; every serializer in this package returns this same
     * string.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
