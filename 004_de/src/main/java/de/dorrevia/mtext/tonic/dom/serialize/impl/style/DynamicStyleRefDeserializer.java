/*
 * Reads a DynamicStyleRef element: a name taken from the name attribute and an optional visibility
 * script. The script is not a named child element. It is picked up through an adopted processor,
 * matching the serializer, which writes the script's attributes, text and elements directly into
 * the DynamicStyleRef element. Any parent is accepted and kept as the builder's context.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DynamicStyleRefDeserializer extends AbstractBuilderDeserializer<DynamicStyleRef, DynamicStyleRef.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<DynamicStyleRef>
    {
        @Override
        public DynamicStyleRefDeserializer createDeserializer()
        {
            return new DynamicStyleRefDeserializer();
        }
    }

    public DynamicStyleRefDeserializer()
    {
        super("DynamicStyleRef");
    }

    /**
     * As in DocumentStyleDeserializer, the parent is stored as context without a type check.
     */
    @Override
    protected DynamicStyleRef.Builder createBuilder(Object parent)
    {
        DynamicStyleRef.Builder result = DynamicStyleRef.builder();
        result.setContext(parent);
        return result;
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return true; // any parent object is accepted
    }

    /**
     * Base attributes are handled first. The name attribute's value is then passed to setName
     * exactly as Input returns it.
     */
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        mBuilder.setName(input.getAttributeValue("name"));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // The Script type drives this match, not an element name. Whatever Script the base
        // deserializer assembles from the adopted content becomes the visible-if script.
        registerAdoptedProcessor(new AbstractDeserializer.AdoptedProcessor<Script>(Script.class)
        {
            @Override
            public void processDeserializedAdopted(Script adopted) throws SerializationException
            {
                mBuilder.setVisibleIfScript(adopted);
            }
        });
    }
}
