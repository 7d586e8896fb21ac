package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * The serializer to serialize the {@link PageLayouts} class
 *
 */
public class PageLayoutsSerializer extends AbstractSerializer<PageLayouts>
{
    /*-- Factory class -------------------------------------------------------*/
    /**
     * The factory to create PageLayoutsSerializer objects
     */
    public static class Factory implements SerializerFactory<PageLayouts>
    {
        /**
         * Each call returns a new serializer instance.
         */
        @Override
        public PageLayoutsSerializer createSerializer()
        {
            return new PageLayoutsSerializer();
        }
    }

    /*-- initialization ------------------------------------------------------*/
    /**
     * The constructor
     */
    public PageLayoutsSerializer()
    {
        // This element name is shared with PageLayoutsDeserializer and must change together with
        // it.
        super("PageLayouts");
    }

    /*-- serialization/deserialization ---------------------------------------*/
    /**
     * Serialize the attributes of the XML element
     * @param value the value to serialize
     * @param output the output
     * @param context the context
     * @throws SerializationException on serialization errors
     */
    @Override
    protected void serializeAttributes(final PageLayouts value, final Output output, final SerializerContext context)
            throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        // Written after the base attributes. PageLayoutsDeserializer reads the same name and
        // passes it to setParentRef.
        serializeAttribute("parentRef", value.getParentRef(), output);
    }

    /**
     * Serialize the child elements of the XML element
     * @param value the value to serialize
     * @param output the output
     * @param context the context
     * @throws SerializationException on serialization errors
     */
    @Override
    protected void serializeElements(final PageLayouts value, final Output output, final SerializerContext context)
            throws SerializationException
    {
        super.serializeElements(value, output, context);

        // Children are written in the order First, Front, Back, DefaultPageLayout. Each name is
        // one that PageLayoutsDeserializer registers a processor for.
        serializeElement("First", value.getLocalFirst(), output, context);
        serializeElement("Front", value.getLocalFront(), output, context);
        serializeElement("Back", value.getLocalBack(), output, context);
        serializeElement("DefaultPageLayout", value.getLocalDefault(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        // Every serializer in this package returns this same namespace. Changing it in one place
        // only would separate this element from its siblings.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
