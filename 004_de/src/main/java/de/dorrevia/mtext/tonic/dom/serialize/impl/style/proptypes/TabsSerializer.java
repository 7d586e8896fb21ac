package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * The serializer to serialize the {@link Tabs} class
 *
 */
public class TabsSerializer extends AbstractSerializer<Tabs>
{
    /*-- Factory class -------------------------------------------------------*/
    /**
     * The factory to create TabsSerializer objects
     */
    public static class Factory implements SerializerFactory<Tabs>
    {
        @Override
        public TabsSerializer createSerializer()
        {
            // Each call returns a new serializer instance.
            return new TabsSerializer();
        }
    }

    /*-- initialization ------------------------------------------------------*/
    /**
     * The constructor
     */
    public TabsSerializer()
    {
        // This element name must equal the one TabsDeserializer uses.
        super("Tabs");
    }

    /*-- serialization/deserialization ---------------------------------------*/
    /**
     * Serialize the child elements of the XML element
     * @param value the value to serialize
     * @param output the output
     * @param context the context
     * @throws SerializationException on serialization errors
     */
    @Override
    protected void serializeElements(final Tabs value, final Output output, final SerializerContext context)
            throws SerializationException
    {
        super.serializeElements(value, output, context);
        // Tabs are written as child elements in the iteration order of getTabs. There is no
        // element name here, because each child brings its own.
        serializeChildrenIterable(value.getTabs(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        // Same namespace as the other serializers in this package.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
