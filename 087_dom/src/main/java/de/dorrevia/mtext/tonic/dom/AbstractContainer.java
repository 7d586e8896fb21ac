package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.style.Style;

/**
 * Base class of the container elements. A container sits under a {@link ContainerParent} and holds
 * {@link ContainerChild} elements such as paragraphs, tables, images and further containers.
 */
public abstract class AbstractContainer<E extends AbstractContainer, S extends Style<E>, PC extends ContentElementIfc>
        extends NonLeafContentElement<ContainerParent, ContainerChild, E, S, PC>
        implements ContainerElement<ContainerParent, ContainerChild>, ContainerParent<ContainerParent, ContainerChild> {

    protected AbstractContainer(ContainerParent parent) {
        super(parent);
    }

    /**
     * Builder for container elements.
     */
    public static abstract class Builder<T extends AbstractContainer, B extends Builder>
            extends NonLeafContentElement.Builder<T, B, ContainerParent> {

        protected Builder(ContainerParent parent) {
            super(parent);
        }
    }
}
