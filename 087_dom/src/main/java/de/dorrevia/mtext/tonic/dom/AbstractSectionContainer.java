/*
 * Base for containers whose parent is a ContainerParent and which are themselves a
 * ContainerParentContentElement. Neither the class nor its builder adds state; both only pass the
 * parent on to their superclasses.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.style.Style;

public abstract class AbstractSectionContainer<C extends AbstractSectionContainer, S extends Style<C>>
        extends AbstractContainer<C, S, ContainerParentContentElement>
        implements ContainerParentContentElement {

    protected AbstractSectionContainer(ContainerParent parent) {
        super(parent);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Builder
    /////////////////////////////////////////////////////////////////////////////////

    protected static abstract class Builder<T extends AbstractSectionContainer, B extends Builder>
            extends ContentElement.Builder<T, B, ContainerParent> {

        protected Builder(ContainerParent parent) {
            super(parent);
        }

    }

}
