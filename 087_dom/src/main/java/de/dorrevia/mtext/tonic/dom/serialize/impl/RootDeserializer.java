/*
 * Reads a Root element into a Root.Builder, using either one already registered in ContextRegistry
 * or a new one. The attributes base, frozenResourceHash and frozen are set on the builder. Child
 * processors set the document description and its changed flag, and register RootPart and
 * RootPartInstance children with no callback here. Any parent object is accepted.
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

/**
 * Attributes: base, frozenResourceHash, frozen
 */
public class RootDeserializer extends AbstractElementDeserializer<Root, Root.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<Root> {
        public RootDeserializer createDeserializer() {
            return new RootDeserializer();
        }
    }

    public RootDeserializer() {
        super("Root");
    }

    @Override
    protected void deserializeAttributes(Input in, DeserializerContext serContext) throws SerializationException {
        super.deserializeAttributes(in, serContext);
        // BaseFolderConverter turns the text of base into its value, and RootSerializer uses the
        // same converter to write it, so both sides share one text form.
        mBuilder.setBase(new BaseFolderConverter().deconvert(in.getAttributeValue("base")));

        // This is stored as the raw attribute string, with no converter.
        mBuilder.setFrozenResourceHash(in.getAttributeValue("frozenResourceHash"));
        // RootSerializer writes frozen only for frozen roots, so this line must also cope with the
        // attribute being absent.
        mBuilder.setFrozen(new BooleanConverter().deconvert(in.getAttributeValue("frozen")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<String>("DocumentDescription", String.class) {
            @Override
            public void processDeserializedChild(String processedChild) throws SerializationException {
                mBuilder.setDocumentDescription(processedChild);
            }

        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("DocumentDescriptionChanged", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean processedChild) throws SerializationException {
                mBuilder.setDocumentDescriptionChanged(processedChild);
            }

            // This replaces the default deserializer for this child so that BooleanConverter
            // parses the text, matching the converter RootSerializer uses when it writes
            // DocumentDescriptionChanged.
            public Deserializer<Boolean> createDeserializer(DeserializerContext serContext) throws SerializationException {
                return new ConverterDeserializer<Boolean>(new BooleanConverter());
            }

        });

        registerChildElementProcessor(new ChildElementProcessor<>("RootPart", RootPart.class));
        registerChildElementProcessor(new ChildElementProcessor<>("RootPartInstance", RootPartInstance.class));
    }

    @Override
    protected Root.Builder createBuilder(Object parentObject) {
        // a builder registered in the context takes precedence over a fresh one
        Root.Builder contextBuilder = ContextRegistry.getInstance().get(Root.Builder.class);
        // The registry is reached through getInstance(), so a builder placed there beforehand
        // receives every attribute and child read by this deserializer.
        return (contextBuilder == null) ? Root.builder() : contextBuilder;
    }

    protected Class<?> getParentObjectClass() {
        // A null parent class, together with checkParentObject always returning true, means no
        // parent type is required; createBuilder ignores parentObject.
        return null;
    }

    protected boolean checkParentObject(Object parentObject) {
        return true;
    }

}
