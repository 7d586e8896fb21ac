package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.operation.WrapElementsOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;

import java.util.List;

/**
 * Operation for wrapping elements with a container element.
 */
public class WrapElementsPartSelectorOperation extends WrapElementsOperation
{
	/** The operation name. */
	public static final String NAME = "WrapElementsPartSelectorOperation.Name"; //$NON-NLS-1$

	/**
	 * Constructor.
	 * 
	 * @param elements
	 *            The elements which should be wrapped.
	 * @param parent
	 *            The parent into which the container should be inserted.
	 * @param partSelector
	 *            The policy which should be inserted as container element.
	 * @param elementOperator
	 *            Operator used for the interaction with the dom.
	 * @throws OperationFailedException
	 *             if the operation fails.
	 */
	public WrapElementsPartSelectorOperation(final List<Element> elements, final AbstractElement parent,
			final PartSelector partSelector, final ElementOperator elementOperator) throws OperationFailedException
	{
		// The part selector acts as the wrapping container element; it must be an AbstractElement
		// for this cast.
		super(elements, parent, (AbstractElement) partSelector, elementOperator);
	}

	/**
	 * This operation reports its own NAME, not the base class's.
	 */
	@Override
	public String name()
	{
		return NAME;
	}

}
