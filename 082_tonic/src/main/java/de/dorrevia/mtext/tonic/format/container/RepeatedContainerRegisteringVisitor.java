/*
 * Walks a DOM subtree and registers each static container start it reaches as a repeated
 * container, paired with the visitor's current instance path; generic container starts return
 * SKIP_CHILDREN.
 */
package de.dorrevia.mtext.tonic.format.container;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import java.util.Map;

public class RepeatedContainerRegisteringVisitor extends ContainerRegisteringVisitor
{
    public RepeatedContainerRegisteringVisitor(final ContainersRegister register, final PartInstancePath instancePath)
    {
        super(register, instancePath);
    }

    @Override
    public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException
    {
        // Every StaticContainer reached is registered; this visitor itself does not filter which
        // ones are really repeated.
        mRegister.registerRepeatedContainer(element, getCurrentInstancePath());
        return super.visitStaticContainerStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException
    {
        /* Kinder von Containern werden nicht besucht */
        return DOMVisitorResult.SKIP_CHILDREN;
    }
}
