/*
 * Deserializes a ParPartSelector element into a ParPartSelector whose builder is created from the
 * enclosing ParElement. After the inherited processors, it registers ParPart, ParPartRef and
 * ParPartSelector as child elements, so selectors can be nested. The parent is checked with
 * instanceof and then cast to ParElement. The Factory supplies a new instance each time it is
 * called.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ParPartSelectorDeserializer
    extends PartSelectorDeserializer<ParPartSelector, ParPartSelector.Builder> {
    /**
     * Each createDeserializer call yields a separate instance with its own builder state.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ParPartSelector> {
        @Override
        public ParPartSelectorDeserializer createDeserializer() {
            return new ParPartSelectorDeserializer();
        }
    }

    public ParPartSelectorDeserializer() {
        super("ParPartSelector");
    }

    @Override
    protected void initChildElementProcessors() {
        // Runs first so that the processors the superclass defines stay registered alongside the
        // ones added here.
        super.initChildElementProcessors();

        // all allowed child elements
        registerChildElementProcessor(new ChildElementProcessor<>("ParPart", ParPart.class));
        registerChildElementProcessor(new ChildElementProcessor<>("ParPartRef", ParPartRef.class));
        // The selector's own element name is accepted as a child, so ParPartSelector elements can
        // be nested to any depth the input holds.
        registerChildElementProcessor(new ChildElementProcessor<>("ParPartSelector", ParPartSelector.class));
    }

    @Override
    protected ParPartSelector.Builder createBuilder(Object pParent) {
        // The cast succeeds only for a ParElement; any other parent throws ClassCastException.
        ParElement parent = (ParElement)pParent;
        return ParPartSelector.builder(parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return ParElement.class;
    }

    @Override
    protected boolean checkParentObject(Object pObj) {
        return (pObj instanceof ParElement);
    }
}
