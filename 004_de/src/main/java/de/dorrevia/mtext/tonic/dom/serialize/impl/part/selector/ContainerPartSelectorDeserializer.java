/*
 * Builds a ContainerPartSelector from its serialized element, starting from a builder bound to the
 * enclosing ContainerElement. Besides the children the superclass handles, it accepts
 * ContainerPart, ContainerPartRef and ContainerPartSelector children, so selectors of this kind
 * can nest inside one another. The parent is tested with instanceof in checkParentObject and cast
 * in createBuilder. The nested Factory hands out a new instance per call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ContainerPartSelectorDeserializer
    extends PartSelectorDeserializer<ContainerPartSelector, ContainerPartSelector.Builder> {
    /**
     * Returns a new deserializer on each call rather than one shared instance.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ContainerPartSelector> {
        @Override
        public ContainerPartSelectorDeserializer createDeserializer() {
            return new ContainerPartSelectorDeserializer();
        }
    }

    public ContainerPartSelectorDeserializer() {
        super("ContainerPartSelector");
    }

    @Override
    protected void initChildElementProcessors() {
        // The superclass processors are registered first; the three below add to them rather than
        // replacing them.
        super.initChildElementProcessors();

        // all allowed child elements
        registerChildElementProcessor(new ChildElementProcessor<>("ContainerPart", ContainerPart.class));
        // None of these processors overrides processDeserializedChild, so how each child reaches
        // the selector is left to ChildElementProcessor itself.
        registerChildElementProcessor(new ChildElementProcessor<>("ContainerPartRef", ContainerPartRef.class));
        // Registering its own element name lets one ContainerPartSelector appear inside another.
        registerChildElementProcessor(new ChildElementProcessor<>("ContainerPartSelector", ContainerPartSelector.class));
    }

    @Override
    protected ContainerPartSelector.Builder createBuilder(Object pParent) {
        // Any parent that is not a ContainerElement makes this cast throw ClassCastException.
        ContainerElement parent = (ContainerElement)pParent;
        return ContainerPartSelector.builder(parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return ContainerElement.class;
    }

    @Override
    protected boolean checkParentObject(Object pObj) {
        return (pObj instanceof ContainerElement);
    }
}
