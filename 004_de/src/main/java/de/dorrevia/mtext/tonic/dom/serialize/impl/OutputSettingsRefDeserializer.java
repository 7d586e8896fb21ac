/*
 * Reads an "OutputSettingsRef" element into an OutputSettingsRef through its Builder. The uri
 * attribute is copied onto the builder after the base class has read its attributes. Each Param
 * child element is appended with addParameter in the order it appears. The parent object must be
 * an Element, which checkParentObject tests and createBuilder then casts to.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class OutputSettingsRefDeserializer
        extends AbstractBuilderDeserializer<OutputSettingsRef, OutputSettingsRef.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<OutputSettingsRef>
    {
        @Override
        public OutputSettingsRefDeserializer createDeserializer()
        {
            return new OutputSettingsRefDeserializer();
        }
    }

    public OutputSettingsRefDeserializer()
    {
        super("OutputSettingsRef");
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        mBuilder.setUri(
                input.getAttributeValue("uri"));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // Param is added rather than set, so several Param children build up a list of parameters.
        registerChildElementProcessor(new ChildElementProcessor<Param>("Param", Param.class) {
            @Override
            public void processDeserializedChild(Param child) throws SerializationException
            {
                mBuilder.addParameter(child);
            }
        });
    }

    @Override
    protected OutputSettingsRef.Builder createBuilder(Object parent)
    {
        // Relies on checkParentObject having already accepted the parent as an Element.
        return OutputSettingsRef.builder((Element)parent);
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return Element.class;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof Element;
    }

}
