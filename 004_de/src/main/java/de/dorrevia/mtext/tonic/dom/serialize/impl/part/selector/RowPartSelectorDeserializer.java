/*
 * Reads a RowPartSelector element into a RowPartSelector, using a builder bound to the enclosing
 * RowElement. On top of the superclass processors, the accepted children are RowPartRef, RowPart
 * and RowPartSelector, the last allowing selectors to nest. The parent must be a RowElement;
 * checkParentObject tests for it and createBuilder casts to it. The Factory builds one instance
 * per call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class RowPartSelectorDeserializer
    extends PartSelectorDeserializer<RowPartSelector, RowPartSelector.Builder> {
    /**
     * A fresh deserializer is returned on each call, so builder state never crosses from one
     * element to the next.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<RowPartSelector> {
        @Override
        public RowPartSelectorDeserializer createDeserializer() {
            return new RowPartSelectorDeserializer();
        }
    }

    public RowPartSelectorDeserializer() {
        super("RowPartSelector");
    }

    @Override
    protected void initChildElementProcessors() {
        // If this call were dropped, the child processors set up by the superclass would no longer
        // be registered.
        super.initChildElementProcessors();

        // all allowed child elements
        registerChildElementProcessor(new ChildElementProcessor<>("RowPartRef", RowPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor<>("RowPart", RowPart.class));
        // Because its own element name is accepted as a child, a RowPartSelector can contain
        // further RowPartSelectors.
        registerChildElementProcessor(new ChildElementProcessor<>("RowPartSelector", RowPartSelector.class));
    }

    @Override
    protected RowPartSelector.Builder createBuilder(Object pParent) {
        // For a parent that is not a RowElement the cast throws ClassCastException instead of
        // returning a builder.
        RowElement parent = (RowElement)pParent;
        return RowPartSelector.builder(parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return RowElement.class;
    }

    @Override
    protected boolean checkParentObject(Object pObj) {
        return (pObj instanceof RowElement);
    }
}
