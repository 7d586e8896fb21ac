/*
 * Reads a Translation element that sits under a paragraph into a Translation through its builder,
 * the inverse of TranslationSerializer. The outdated attribute is read as a boolean, and a
 * Language child sets the translation's language. Paragraph-level children such as spans and
 * paragraph parts are accepted as content. The parent object has to be a Par.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TranslationDeserializer extends AbstractElementDeserializer<Translation, Translation.Builder> {

    public static class Factory implements DeserializerFactory<Translation> {

        @Override
        public TranslationDeserializer createDeserializer() {
            // Returns a new deserializer on every call, so builder state is not shared between
            // instances.
            return new TranslationDeserializer();
        }

    }

    //#########################################################################

    public TranslationDeserializer() {
        super("Translation");
    }

    //#########################################################################

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // TranslationSerializer always writes outdated, so its output always carries this
        // attribute. BooleanConverter turns the attribute text into the builder's value.
        mBuilder.setOutdated(new BooleanConverter().deconvert(input.getAttributeValue("outdated")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // A Language child becomes the translation's language through setLanguage.
        registerChildElementProcessor(
                new ChildElementProcessor<Language>("Language", Language.class) {
                    @Override
                    public void processDeserializedChild(Language child) throws SerializationException {
                        mBuilder.setLanguage(child);
                    }
                });
        // These processors use the diamond form and have no override, so the base
        // ChildElementProcessor's handling applies to each.
        registerChildElementProcessor(new ChildElementProcessor<>("ParExtensionDef", ParExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor<>("ParPart", ParPart.class));
        registerChildElementProcessor(new ChildElementProcessor<>("ParPartRef", ParPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor<>("ParPartSelector", ParPartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor<>("Span", Span.class));
    }

    @Override
    protected Translation.Builder createBuilder(Object parent) {
        // The cast is to Par, the same type checkParentObject accepts and getParentObjectClass
        // reports.
        return Translation.builder((Par) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return Par.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return parent instanceof Par;
    }

}
