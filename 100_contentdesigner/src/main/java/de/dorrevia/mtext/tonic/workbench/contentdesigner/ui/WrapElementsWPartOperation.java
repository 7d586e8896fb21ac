package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.operation.WrapElementsOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;

import java.util.List;

/**
 * Operation for wrapping elements in a Policy.
 */
public class WrapElementsWPartOperation extends WrapElementsOperation implements IInsertLogicOperation
{
	/** The operation name. */
	public static final String NAME = "WrapElementsWPartOperation.Name"; //$NON-NLS-1$

	/** Indicates the type of the logic part. */
	private AbstractPartObject.PartObjectType mSupposedPartType;

	/**
	 * Constructor.
	 * 
	 * @param elements
	 *            The elements which should be wrapped.
	 * @param parent
	 *            The parent into which the container should be inserted.
	 * @param part
	 *            The policy which should be inserted as container element.
	 * @param supposedPartType
	 *            The type of the part which should be inserted.
	 * @param operator
	 *            Operator used for the interaction with the dom.
	 * @throws OperationFailedException
	 *             if the operation fails.
	 */
	public WrapElementsWPartOperation(final List<? extends Element> elements, final AbstractElement parent, final Part part,
			final AbstractPartObject.PartObjectType supposedPartType, final ElementOperator operator) throws OperationFailedException
	{
		// The raw cast lets a list of any Element subtype pass where the base constructor expects
		// List<Element>. The part must be an AbstractElement.
		super((List) elements, parent, (AbstractElement) part, operator);

		// The supposed type is only stored and returned by getSupposedPartType; it does not
		// influence the wrapping.
		mSupposedPartType = supposedPartType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractPartObject.PartObjectType getSupposedPartType()
	{
		return mSupposedPartType;
	}

	/**
	 * This operation reports its own NAME.
	 */
	@Override
	public String name()
	{
		return NAME;
	}

}
