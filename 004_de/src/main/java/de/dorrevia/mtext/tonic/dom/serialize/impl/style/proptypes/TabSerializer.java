package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * The serializer to serialize a Tab object.
 *
 */
public class TabSerializer extends AbstractSerializer<Tab>
{
    /*-- Factory classes -----------------------------------------------------*/
    /**
     * The factory to create TabSerializer objects.
     *
     */
    public static class Factory implements SerializerFactory<Tab>
    {
        /**
         * Create a TabSerializer object.
         * @return the created serializer object
         */
        @Override
        public TabSerializer createSerializer()
        {
            // Each call returns a new serializer instance.
            return new TabSerializer();
        }
    }

    /*-- initialization ------------------------------------------------------*/
    /**
     * The constructor for the serializer.
     */
    public TabSerializer()
    {
        // This element name must equal the one TabDeserializer uses.
        super("Tab");
    }

    /*-- serialization/deserialization ---------------------------------------*/
    /**
     * Serialize the XML attributes of the object.
     * @param value the object to serialize
     * @param output the output where to write the serialized object
     * @param context the context
     * @throws SerializationException on serialization errors
     */
    @Override
    protected void serializeAttributes(final Tab value, final Output output, final SerializerContext context)
            throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        // Attribute names and converters mirror TabDeserializer.deserializeAttributes. Changing
        // one side alone breaks reading written tabs back.
        serializeAttribute("position", new UnitValueConverter(), value.getPosition(), output);
        serializeAttribute("tabType", new TabTypeConverter(), value.getTabType(), output);
        serializeAttribute("underlineStyle", new UnderlineStyleConverter(), value.getUnderlineStyle(), output);
    }

    @Override
    protected String getNamespace()
    {
        // Same namespace as the other serializers in this package.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
