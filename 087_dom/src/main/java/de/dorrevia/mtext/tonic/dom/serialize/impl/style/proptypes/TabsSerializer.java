/*
 * Writes a Tabs as a "Tabs" element whose children come from getTabs, written after any elements
 * from the base serializer. TabsDeserializer registers a processor for nested "Tab" elements to
 * read them back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TabsSerializer extends AbstractSerializer<Tabs> {

    public static class Factory implements SerializerFactory<Tabs> {

        @Override
        public TabsSerializer createSerializer() {
            return new TabsSerializer();
        }
    }

    public TabsSerializer() {
        super("Tabs");
    }

    @Override
    protected void serializeElements(Tabs obj, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(obj, output, context);

        // The whole iterable is passed on as given, with the same output and context; no tab is
        // filtered out here.
        serializeChildrenIterable(obj.getTabs(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
