/*
 * Deserializes a SectionPartSelector element into a SectionPartSelector whose builder is attached
 * to the enclosing SectionElement. The allowed children are SectionPartRef, SectionPart and nested
 * SectionPartSelector elements, added after whatever the superclass registers. The parent type
 * SectionElement is used in three places: getParentObjectClass reports it, checkParentObject tests
 * for it, and createBuilder casts to it. The nested Factory returns a new instance per call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class SectionPartSelectorDeserializer
    extends PartSelectorDeserializer<SectionPartSelector, SectionPartSelector.Builder> {
    /**
     * Every call creates a new deserializer, so each one's builder field starts unset.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<SectionPartSelector> {
        @Override
        public SectionPartSelectorDeserializer createDeserializer() {
            return new SectionPartSelectorDeserializer();
        }
    }

    public SectionPartSelectorDeserializer() {
        super("SectionPartSelector");
    }

    @Override
    protected void initChildElementProcessors() {
        // Keeps the superclass registrations in place, and the three element types below are added
        // to them.
        super.initChildElementProcessors();

        // all allowed child elements
        registerChildElementProcessor(new ChildElementProcessor<>("SectionPartRef", SectionPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor<>("SectionPart", SectionPart.class));
        // Accepting SectionPartSelector as a child lets selectors of this kind nest inside one
        // another.
        registerChildElementProcessor(new ChildElementProcessor<>("SectionPartSelector", SectionPartSelector.class));
    }

    @Override
    protected SectionPartSelector.Builder createBuilder(Object pParent) {
        // The cast throws ClassCastException unless the parent is a SectionElement, the same type
        // that checkParentObject tests for.
        SectionElement parent = (SectionElement)pParent;
        return SectionPartSelector.builder(parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return SectionElement.class;
    }

    @Override
    protected boolean checkParentObject(Object pObj) {
        return (pObj instanceof SectionElement);
    }
}
