/*
 * Writes a DynamicStyleRef as an element in the dom namespace, emitting its name as an attribute.
 * The visibility script is merged into the same element through the adopted attribute, text and
 * element hooks rather than as a nested child. Each override calls the base method first and then
 * adds the reference's own part; DynamicStyleRefDeserializer reads the result back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DynamicStyleRefSerializer extends AbstractSerializer<DynamicStyleRef>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<DynamicStyleRef>
    {
        @Override
        public DynamicStyleRefSerializer createSerializer()
        {
            return new DynamicStyleRefSerializer();
        }
    }


    public DynamicStyleRefSerializer()
    {
        super("DynamicStyleRef");
    }

    /**
     * The name is written as a plain attribute, and the script's attributes are then emitted on
     * this same element through the adopted-attribute hook.
     */
    @Override
    protected void serializeAttributes(DynamicStyleRef value, Output output,
                                       SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        serializeAttribute("name", value.getName(), output);

        serializeAdoptedAttributes(value.getVisibleIfScript(), output, context);
    }

    /**
     * The script's element text goes into this element's text, after whatever the base class
     * writes.
     */
    @Override
    protected void serializeElementText(DynamicStyleRef value, Output output,
                                        SerializerContext context) throws SerializationException
    {
        super.serializeElementText(value, output, context);

        serializeAdoptedElementText(value.getVisibleIfScript(), output, context);
    }

    /**
     * Any child elements the script produces are written inside this element, after the base
     * class's elements.
     */
    @Override
    protected void serializeElements(DynamicStyleRef value, Output output,
                                     SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        serializeAdoptedElements(value.getVisibleIfScript(), output, context);
    }

    /**
     * Namespace URI placed on the DynamicStyleRef element.
     */
    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
