/*
 * Writes a Tab as a "Tab" element with three attributes, position, tabType and underlineStyle,
 * each turned into text by its own converter after the base serializer's attributes.
 * TabDeserializer reads the same three attribute names back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TabSerializer extends AbstractSerializer<Tab> {

    public static class Factory implements SerializerFactory<Tab> {

        @Override
        public TabSerializer createSerializer() {
            return new TabSerializer();
        }
    }

    public TabSerializer() {
        super("Tab");
    }

    @Override
    protected void serializeAttributes(Tab obj, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(obj, output, context);

        // Converters are created fresh on each call. All three attributes are written
        // unconditionally; unlike in RegionSerializer, no value is left out for matching a
        // default.
        serializeAttribute("position", new UnitValueConverter(), obj.getPosition(), output);
        serializeAttribute("tabType", new TabTypeConverter(), obj.getTabType(), output);
        serializeAttribute("underlineStyle", new UnderlineStyleConverter(), obj.getUnderlineStyle(), output);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
