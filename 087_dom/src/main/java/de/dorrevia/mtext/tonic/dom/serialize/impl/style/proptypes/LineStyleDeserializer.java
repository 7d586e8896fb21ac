/*
 * Rebuilds a LineStyle from the three attributes that LineStyleSerializer writes.
 * deserializeAttributes turns each attribute string into a typed value with its converter and
 * stores it as a named prop. createDeserializedObject then reads those props back by the same
 * names and passes them to the LineStyle constructor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * A deserializer for LineStyle objects.
 */
public class LineStyleDeserializer extends AbstractPropDeserializer<LineStyle> {

    /**
     * Hands out a new deserializer on each call, so no instance is shared between uses.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<LineStyle> {

        /**
         * @see DeserializerFactory#createDeserializer()
         */
        public LineStyleDeserializer createDeserializer() {
            return new LineStyleDeserializer();
        }

    }

    public LineStyleDeserializer() {
        super("LineStyle");
    }

    /**
     * @see AbstractDeserializer#deserializeAttributes(de.dorrevia.mtext.tonic.serialize.Input, DeserializerContext)
     */
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // The attribute names width, color and style must stay in step with LineStyleSerializer.
        // The prop keys Width, Color and Style must match the keys that createDeserializedObject
        // reads.
        setProp("Width", new UnitValueConverter().deconvert(input.getAttributeValue("width")));
        setProp("Color", new ColorConverter().deconvert(input.getAttributeValue("color")));
        setProp("Style", new LineTypeConverter().deconvert(input.getAttributeValue("style")));
    }

    /**
     * @see AbstractPropDeserializer#createDeserializedObject()
     */
    @Override
    protected LineStyle createDeserializedObject() {
        // The constructor takes width, then style, then color, which is not the order the
        // attributes are read in. A null prop passes these casts unchanged.
        return new LineStyle((UnitValue) getProp("Width"), (LineType) getProp("Style"), (Color) getProp("Color"));
    }

}
