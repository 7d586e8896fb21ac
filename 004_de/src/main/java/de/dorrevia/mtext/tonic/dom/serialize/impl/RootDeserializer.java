/*
 * Reads the top-level "Root" element into a Root through its Builder. The attributes base,
 * frozenResourceHash and frozen are applied after the inherited ones, with base and frozen
 * converted from text by their converters. Child elements supply the document description, its
 * changed flag, and the RootPart and RootPartInstance children. Root has no parent, so
 * getParentObjectClass returns null and checkParentObject accepts any value. createBuilder may
 * also reuse a builder held in ContextRegistry instead of creating a new one.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class RootDeserializer extends AbstractElementDeserializer<Root, Root.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Root>
    {
        @Override
        public RootDeserializer createDeserializer()
        {
            return new RootDeserializer();
        }
    }

    public RootDeserializer()
    {
        super("Root");
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        // BaseFolderConverter turns the attribute text into the value setBase takes;
        // RootSerializer uses the same converter in the other direction.
        mBuilder.setBase(
                new BaseFolderConverter().deconvert(input.getAttributeValue("base")));

        mBuilder.setFrozenResourceHash(
                input.getAttributeValue("frozenResourceHash"));

        // RootSerializer writes frozen only when it is true, so this line also runs for documents
        // where the attribute is absent.
        mBuilder.setFrozen(
                new BooleanConverter().deconvert(input.getAttributeValue("frozen")));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<String>("DocumentDescription", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setDocumentDescription(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("DocumentDescriptionChanged", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setDocumentDescriptionChanged(child);
            }

            // Replaces the deserializer for this child, so the element's text is turned into a
            // Boolean by BooleanConverter.
            @Override
            public Deserializer<Boolean> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Boolean>(new BooleanConverter());
            }

        });
        registerChildElementProcessor(new ChildElementProcessor<RootPart>("RootPart", RootPart.class));
        registerChildElementProcessor(new ChildElementProcessor<RootPartInstance>("RootPartInstance", RootPartInstance.class));
    }

    @Override
    protected Root.Builder createBuilder(Object parent)
    {
        // A Root.Builder registered in ContextRegistry takes priority, so the root is read into
        // that existing builder; if none is registered, a fresh builder is created.
        Root.Builder contextBuilder = ContextRegistry.getInstance().get(Root.Builder.class);
        return contextBuilder == null ? Root.builder() : contextBuilder;
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return true;
    }

}
