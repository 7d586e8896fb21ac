/*
 * Walks a DOM subtree and, for each optional container start it reaches, stores that container
 * with the visitor's current instance path in the register before taking the adapter's result.
 */
package de.dorrevia.mtext.tonic.format.container;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import java.util.Map;

/**
 * Registriert besuchte OptionalContainer mit ihrem aktuellen Instanzpfad im Register.
 */
public class OptionalContainerRegisteringVisitor extends ContainerRegisteringVisitor
{

    public OptionalContainerRegisteringVisitor(final ContainersRegister register, final PartInstancePath instancePath)
    {
        super(register, instancePath);
    }

    @Override
    public DOMVisitorResult visitOptionalContainerStart(final OptionalContainer element, final Map userData) throws DOMVisitorException
    {
        // Registration happens before the adapter is called, so it has already taken place even
        // when that call throws.
        mRegister.registerOptionalContainer(element, getCurrentInstancePath());
        return super.visitOptionalContainerStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException
    {
        /* Kinder von Containern werden nicht besucht */
        return DOMVisitorResult.SKIP_CHILDREN;
    }
}
