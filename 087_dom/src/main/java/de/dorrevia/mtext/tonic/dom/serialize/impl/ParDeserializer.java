/*
 * Reads a Par element into a Par.Builder tied to the enclosing ContainerElement. Named child
 * processors route each Translation inside a Translations wrapper, a NumberingRef and a ParStyle
 * Style onto the builder. Extension defs, parts, part refs, part selectors and spans are
 * registered by name and class with no callback here. The element and wrapper names match those
 * that ParSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for {@link de.dorrevia.mtext.tonic.dom.Par}
 */
public class ParDeserializer extends NonLeafContentElementDeserializer<Par, Par.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<Par> {
        public ParDeserializer createDeserializer() {
            return new ParDeserializer();
        }
    }

    public ParDeserializer() {
        super("Par");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // The wrapper processor matches the Translations element itself, and its nested processor
        // handles each Translation inside it, so a Translation outside the wrapper is not matched
        // by this rule.
        registerChildElementProcessor(new WrapperChildElementProcessor("Translations") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<Translation>("Translation", Translation.class) {
                    @Override
                    public void processDeserializedChild(Translation processedChild) throws SerializationException {
                        mBuilder.addTranslation(processedChild);
                    }
                });
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<NumberingRef>("NumberingRef", NumberingRef.class) {
            @Override
            public void processDeserializedChild(NumberingRef processedChild) throws SerializationException {
                mBuilder.setNumberingRef(processedChild);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<ParStyle>("Style", ParStyle.class) {
            @Override
            public void processDeserializedChild(ParStyle processedChild) throws SerializationException {
                mBuilder.setStyle(processedChild);
            }
        });

        // These processors override no callback, so this class does not put their deserialized
        // objects on mBuilder; their handling is left to the default behaviour of
        // ChildElementProcessor.
        registerChildElementProcessor(new ChildElementProcessor<>("ParExtensionDef", ParExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor<>("ParPart", ParPart.class));
        registerChildElementProcessor(new ChildElementProcessor<>("ParPartRef", ParPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor<>("ParPartSelector", ParPartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor<>("Span", Span.class));
    }

    @Override
    protected Par.Builder createBuilder(Object parentObject) {
        // The cast assumes the parent is a ContainerElement, the same condition checkParentObject
        // tests; any other parent type throws ClassCastException here.
        return Par.builder((ContainerElement) parentObject);
    }

    protected Class<?> getParentObjectClass() {
        return ContainerElement.class;
    }

    protected boolean checkParentObject(Object parentObject) {
        // instanceof is false for null, so a missing parent fails this check.
        return parentObject instanceof ContainerElement;
    }
}
