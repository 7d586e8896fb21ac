/*
 * Rebuilds a FallbackContent from a sequence of part elements. Seven part types are registered:
 * ContainerPart, DocumentPart, ParPart, RootPart, RowPart, SectionPart and TablePart. Each one
 * feeds its deserialized object into the same "Content" property through addProp.
 * createDeserializedObject then hands that collected value to the FallbackContent constructor as a
 * raw List. Child elements are read under a separate DeserializerContext that shares only the
 * input level with the caller's context.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.FallbackContent;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

public class FallbackContentDeserializer extends
        AbstractPropDeserializer<FallbackContent<?, ?, ?>> {

    public static class Factory implements
            AbstractDeserializer.DeserializerFactory<FallbackContent<?, ?, ?>> {
        @Override
        public FallbackContentDeserializer createDeserializer() {
            return new FallbackContentDeserializer();
        }
    }

    public FallbackContentDeserializer() {
        super("FallbackContent");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // Every processor here writes to the one "Content" key, so parts of mixed types end up in
        // a single property. The key must match the one read in createDeserializedObject.
        registerChildElementProcessor(new ChildElementProcessor<ContainerPart>(
                "ContainerPart", ContainerPart.class) {
            @SuppressWarnings("unchecked")
            @Override
            public void processDeserializedChild(ContainerPart child)
                    throws SerializationException {
                // The value under "Content" is later read as a List, so addProp gathers parts here
                // instead of replacing them, unlike the single-value setProp calls in
                // ParamDeserializer.
                addProp("Content", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<DocumentPart>(
                "DocumentPart", DocumentPart.class) {
            @SuppressWarnings("unchecked")
            @Override
            public void processDeserializedChild(DocumentPart child)
                    throws SerializationException {
                addProp("Content", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ParPart>(
                "ParPart", ParPart.class) {
            @SuppressWarnings("unchecked")
            @Override
            public void processDeserializedChild(ParPart child)
                    throws SerializationException {
                addProp("Content", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<RootPart>(
                "RootPart", RootPart.class) {
            @SuppressWarnings("unchecked")
            @Override
            public void processDeserializedChild(RootPart child)
                    throws SerializationException {
                addProp("Content", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<RowPart>(
                "RowPart", RowPart.class) {
            @SuppressWarnings("unchecked")
            @Override
            public void processDeserializedChild(RowPart child)
                    throws SerializationException {
                addProp("Content", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<SectionPart>(
                "SectionPart", SectionPart.class) {
            @SuppressWarnings("unchecked")
            @Override
            public void processDeserializedChild(SectionPart child)
                    throws SerializationException {
                addProp("Content", child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<TablePart>(
                "TablePart", TablePart.class) {
            @SuppressWarnings("unchecked")
            @Override
            public void processDeserializedChild(TablePart child)
                    throws SerializationException {
                addProp("Content", child);
            }
        });
    }

    /**
     * The raw List cast drops the element type, so the parts read are not checked against the
     * FallbackContent's type parameters; the suppression covers that unchecked conversion.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected FallbackContent<?, ?, ?> createDeserializedObject() {
        return new FallbackContent<>(
                (List) getProp("Content"));
    }

    /**
     * This isolates the children from state in the caller's context while keeping the input
     * position consistent for both.
     */
    @Override
    protected void deserializeElements(Input input, DeserializerContext context)
            throws SerializationException {
        /* children are read with a fresh context; only the input level is carried over */
        DeserializerContext elementsContext = new DeserializerContext();
        // Copying the level in makes the nested read start at the caller's depth in the input.
        elementsContext.setInputLevel(context.getInputLevel());
        super.deserializeElements(input, elementsContext);
        // Copying the level back lets the caller continue from where the children stopped; without
        // it the outer context would keep a stale level. Any other state the children leave in
        // elementsContext is discarded.
        context.setInputLevel(elementsContext.getInputLevel());
    }

}
