/*
 * Base for DOM visitors that put containers into a shared register; the adapter gets true and the
 * instance path's copy(), or null when no path is given.
 */
package de.dorrevia.mtext.tonic.format.container;

import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

public abstract class ContainerRegisteringVisitor extends DOMVisitorAdapter
{
    protected ContainersRegister mRegister;

    public ContainerRegisteringVisitor(final ContainersRegister register, final PartInstancePath instancePath)
    {
        super(true, (instancePath == null ? null : instancePath.copy()));
        mRegister = register;
    }
}
