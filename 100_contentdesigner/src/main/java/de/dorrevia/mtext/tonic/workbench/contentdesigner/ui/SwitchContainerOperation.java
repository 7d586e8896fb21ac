package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * The SwitchContainer Operation to switch between Container, Staticcontainer and OptionalContainer.
 */
public class SwitchContainerOperation extends ComplexOperation
{
	/** The operation name. */
	public static final String NAME = "SwitchContainerOperation.Name"; //$NON-NLS-1$

	/** The container elemen which should be switched. */
	private AbstractSectionContainer mContainer;

	/** The new container element. */
	private AbstractSectionContainer mNewContainer;

	/** The parent element. */
	private AbstractElement mParent;

	/** The operator used for the moving operations. */
	private ElementOperator mOperator;

	/** The move operations. */
	private List<Operation> mMoveOperations = new ArrayList<Operation>();

	/**
	 * Default consturctor.
	 * 
	 * @param container
	 *            The container which should be switched.
	 * @param operator
	 *            The operator used for moving the children from the old container to the new container.
	 * @param targetCotainerClass
	 *            The target container class.
	 * @throws OperationFailedException
	 *             If the operation cannot be excuted.
	 */
	public SwitchContainerOperation(AbstractSectionContainer container, ElementOperator operator, Class targetCotainerClass)
			throws OperationFailedException
	{
		// Both tree positions refer to the old container.
		super(false, new TreePosition((Element) container), new TreePosition((Element) container));
		mContainer = container;
		// buildContainer reads mContainer, so mContainer must be assigned before this call.
		mNewContainer = buildContainer(targetCotainerClass);
		// The parent is captured now; the new container is inserted into it in doExecute.
		mParent = (AbstractElement) container.getParent();
		mOperator = operator;
	}

	/**
	 * Builds the new container which replaces the old one contained in the model. Takes over the ID and the style.
	 * 
	 * @param targetCotainerClass
	 *            The target container class.
	 * @return The new container.
	 */
	private AbstractSectionContainer buildContainer(Class targetCotainerClass)
	{
		// isAssignableFrom matches the target class itself or any supertype of it. Branch order
		// therefore matters: a supertype shared by several container types selects the first
		// branch, StaticContainer.
		if (targetCotainerClass.isAssignableFrom(StaticContainer.class))
		{
			StaticContainer.Builder builder = StaticContainer.builder(null);
			builder.setId(mContainer.getId());
			StaticContainerStyle.Builder staticContainerStyleBuilder = StaticContainerStyle.builder();
			// The old style's properties are copied into a style of the new container's type. The
			// old style must be an AbstractStyle.
			staticContainerStyleBuilder.getBuiltInstance().copyProperties((AbstractStyle) mContainer.getStyle());
			builder.setStyle(staticContainerStyleBuilder.build());
			return builder.build();
		}
		else if (targetCotainerClass.isAssignableFrom(OptionalContainer.class))
		{
			OptionalContainer.Builder builder = OptionalContainer.builder(null);
			builder.setId(mContainer.getId());
			OptionalContainerStyle.Builder containerStyleBuilder = OptionalContainerStyle.builder();
			containerStyleBuilder.getBuiltInstance().copyProperties((AbstractStyle) mContainer.getStyle());
			builder.setStyle(containerStyleBuilder.build());
			return builder.build();
		}
		else if (targetCotainerClass.isAssignableFrom(Container.class))
		{
			Container.Builder builder = Container.builder(null);
			builder.setId(mContainer.getId());
			ContainerStyle.Builder containerStyleBuilder = ContainerStyle.builder();
			containerStyleBuilder.getBuiltInstance().copyProperties((AbstractStyle) mContainer.getStyle());
			builder.setStyle(containerStyleBuilder.build());
			return builder.build();
		}
		// Any target class not matched above yields null.
		return null;
	}

	/**
	 * Do the execution of the operation.
	 * 
	 * @param dom
	 *            the dom which is affected by the operation.
	 * @return Position in the tree where the operation was applied.
	 * @throws OperationFailedException
	 *             if the move or insertion of the elements could't be fullfilled.
	 */
	@Override
	protected TreePosition doExecute(final Element dom) throws OperationFailedException
	{
		// The first child is always taken. This relies on each move removing that child from
		// mContainer; otherwise the loop would not end. Children arrive in the new container in
		// their original order.
		while (mContainer.getChildren().size() != 0)
		{
			Operation operation = mOperator.moveElementToDom((Element) mContainer.getChildren().get(0), (Element) mNewContainer);
			// Moves are executed at once and kept in their own list rather than added as
			// sub-operations, so redo and undo replay them separately.
			this.mMoveOperations.add(operation);
			operation.execute(dom);
		}

		// The delete is queued, not run, so getChildElementIndex still finds the old container.
		// The new container takes its index, e.g. 2 if the old one was the third child.
		addOperation(mContainer.delete());
		addOperation(mOperator.insertElement(new TreePosition(mParent), (Element) mNewContainer,
				mParent.getChildElementIndex((Element) mContainer)));
		return super.doExecute(dom);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String name()
	{
		return NAME;
	}

	/**
	 * Do the redo of the operation.
	 * 
	 * @param dom
	 *            the dom which is affected by the operation.
	 * @return Position in the tree where the operation was applied.
	 * @throws OperationFailedException
	 *             if the redo of the operation could not be performed.
	 */
	@Override
	protected TreePosition doRedo(final Element dom) throws OperationFailedException
	{
		// Redo reapplies the moves first, then the delete and insert, matching execute.
		for (Operation operation : mMoveOperations)
		{
			operation.redo(dom);
		}
		return super.doRedo(dom);
	}

	/**
	 * Do the undo of the operation.
	 * 
	 * @param dom
	 *            the dom which is affected by the operation.
	 * @return Position in the tree where the operation was applied.
	 * @throws OperationFailedException
	 *             if the undo of the operation could not be performed.
	 */
	@Override
	protected TreePosition doUndo(final Element dom) throws OperationFailedException
	{
		// The delete and insert are undone first. The moves are then undone last-to-first, so each
		// child returns to its former position.
		TreePosition result = super.doUndo(dom);

		for (int i = mMoveOperations.size() - 1; i >= 0; i--)
		{
			mMoveOperations.get(i).undo(dom);
		}

		return result;
	}

}
