/*
 * Reads a DocumentPartSelector element into a DocumentPartSelector, whose builder is bound to the
 * DocumentElement that encloses it. On top of the inherited processors, the allowed children are
 * DocumentPart, DocumentPartRef and a nested DocumentPartSelector. checkParentObject and
 * getParentObjectClass both name DocumentElement, the type createBuilder casts its parent to. A
 * Factory creates one instance per call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class DocumentPartSelectorDeserializer
    extends PartSelectorDeserializer<DocumentPartSelector, DocumentPartSelector.Builder> {
    /**
     * A new deserializer is made on each call, so the builder state of one use does not carry into
     * the next.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentPartSelector> {
        @Override
        public DocumentPartSelectorDeserializer createDeserializer() {
            return new DocumentPartSelectorDeserializer();
        }
    }

    public DocumentPartSelectorDeserializer() {
        super("DocumentPartSelector");
    }

    @Override
    protected void initChildElementProcessors() {
        // Keeps the child processors of the superclass before adding the three element types this
        // selector allows.
        super.initChildElementProcessors();

        // all allowed child elements
        registerChildElementProcessor(new ChildElementProcessor<>("DocumentPart", DocumentPart.class));
        registerChildElementProcessor(new ChildElementProcessor<>("DocumentPartRef", DocumentPartRef.class));
        // A selector may contain another selector of the same kind, which is read by this same
        // type of deserializer.
        registerChildElementProcessor(new ChildElementProcessor<>("DocumentPartSelector", DocumentPartSelector.class));
    }

    @Override
    protected DocumentPartSelector.Builder createBuilder(Object pParent) {
        // A parent of any other type makes this cast throw ClassCastException; checkParentObject
        // performs the matching test.
        DocumentElement parent = (DocumentElement)pParent;
        return DocumentPartSelector.builder(parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return DocumentElement.class;
    }

    @Override
    protected boolean checkParentObject(Object pObj) {
        return (pObj instanceof DocumentElement);
    }
}
