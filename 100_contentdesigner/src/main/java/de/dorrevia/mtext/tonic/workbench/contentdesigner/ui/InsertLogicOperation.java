package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;

/**
 * Operation for inserting a logic into the dom.
 */
public class InsertLogicOperation extends AbstractOperation implements IInsertLogicOperation
{
	/** The operation name. */
	public static final String NAME = "InsertLogicOperation.Name"; //$NON-NLS-1$

	/** Operation for the insertion of the logic part. */
	private AbstractOperation mAddPartOperation;

	/** Indicates the type of the logic part. */
	private AbstractPartObject.PartObjectType mSupposedPartType;

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            The parent element into which the logic should be inserted.
	 * @param part
	 *            The logic part which should be inserted.
	 * @param supposedPartType
	 *            Type of the part which should be inserted.
	 * @param operator
	 *            Operator used for the insertion.
	 */
	public InsertLogicOperation(final AbstractElement parent, final Part part, final AbstractPartObject.PartObjectType supposedPartType,
			final ElementOperator operator)
	{
		super(false, null);

		// The insert operation is built once here and reused for execute, undo and redo. The part
		// must be an Element for this cast.
		mAddPartOperation = (AbstractOperation) operator.insertElement(new TreePosition(parent), (Element) part, -1);

		mSupposedPartType = supposedPartType;
	}

	/**
	 * Do the execution of the operation.
	 * 
	 * @param dom
	 *            the dom which is affected by the operation.
	 * @return Position in the tree where the operation was applied.
	 * @throws OperationFailedException
	 *             if the execution of the operation could not be performed.
	 */
	protected TreePosition doExecute(final Element dom) throws OperationFailedException
	{
		return mAddPartOperation.execute(dom);
	}

	/**
	 * Do the undo of the operation.
	 * 
	 * @param dom
	 *            The complete dom which is affected by the operation.
	 * @return Position in the tree where the operation was applied.
	 * @throws OperationFailedException
	 *             if the undo of the operation could not be performed.
	 */
	protected TreePosition doUndo(final Element dom) throws OperationFailedException
	{
		// Undo and redo return null when there is no insert operation.
		if (mAddPartOperation != null)
		{
			return mAddPartOperation.undo(dom);
		}
		return null;
	}

	/**
	 * Do the redo of the operation.
	 * 
	 * @param dom
	 *            The complete dom which is affected by the operation.
	 * @return Position in the tree where the operation was applied.
	 * @throws OperationFailedException
	 *             if the execution of the operation could not be performed.
	 */
	protected TreePosition doRedo(final Element dom) throws OperationFailedException
	{
		if (mAddPartOperation != null)
		{
			return mAddPartOperation.redo(dom);
		}
		return null;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public Element getChangedElement()
	{
		// The changed element is whatever the inner insert operation reports.
		return mAddPartOperation.getChangedElement();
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
	 * {@inheritDoc}
	 */
	@Override
	public String name()
	{
		return NAME;
	}
}
