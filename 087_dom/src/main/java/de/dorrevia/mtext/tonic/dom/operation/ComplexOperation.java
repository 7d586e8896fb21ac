package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AffectingTemporaryRegionsOperation;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.MarkerFullReformatSuppressedListener;
import de.dorrevia.mtext.tonic.dom.operation.data.AbstractOperationData;
import de.dorrevia.mtext.tonic.dom.operation.data.ComplexOperationData;
import de.dorrevia.mtext.tonic.dom.operation.data.TrackedOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents a complex operation that wraps a(n) (ordered) list of
 * other operations or others complex operations.
 */
public class ComplexOperation extends AbstractOperation implements TrackedOperation
{
	/** List of operations */
	private final List<Operation> mOperationList = new ArrayList<Operation>();
	
	/** Position before the ComplexOperation */
	private TreePosition mBefore = null;
	
	/** Position after the ComplexOperation has been executed */
	private TreePosition mAfter = null;
	
	/**
	 * Set while running: mLastPosition holds the last non-null child result of execute or redo,
	 * and mFirstPosition the lowest-index non-null child result of undo. Both are cleared at the
	 * start of every run.
	 */
	private TreePosition mLastPosition;
	private TreePosition mFirstPosition;
	
	/**
	 * <code>true</code>, wenn eine Gruppe von Operation nur aufgrund einer Mehrfachselektion entsteht.
	 * Dies kann benutzt werden, um in Traceable- oder TypedTraceable- Operations zu entscheiden,
	 * ob nur die erste Aufgerufen werden soll.
	 */
	private boolean mIsMultiselectOperation = false;

	/**
	 * Creates an empty instance of {@link ComplexOperation} without selection.
	 * @param inverted if {@code true} inverted modus is activated.
	 */
	public ComplexOperation(boolean inverted)
	{
		super(inverted, TreePosition.EMPTY);
	}

	/**
	 * Marks a group created only because of a multiple selection. Otherwise the same as the
	 * single-flag constructor: no selection and no before/after positions.
	 */
	public ComplexOperation(boolean inverted, boolean multiselect)
	{
		super(inverted, TreePosition.EMPTY);
		mIsMultiselectOperation = multiselect;
	}

	/**
	 * Creates an instance with positions of the operation
	 * but without selections.
	 * @param inverted 
	 * @param before
	 * @param after
	 */
	public ComplexOperation(boolean inverted, TreePosition before, TreePosition after)
	{
		super(inverted, before);
		mBefore = before;
		mAfter = after;
	}

	/**
	 * Creates an instance of {@link ComplexOperation} with
	 * a text selection before the operation and a position after the operation.
	 * @param selection text selection before the operation.
	 * @param after position after the operation.
	 */
	public ComplexOperation(boolean inverted, TextSelection selection, TreePosition after)
	{
		// No after selection is passed up. The before position is the selection's active end: the
		// end position for a forward selection, the start position otherwise.
		super(inverted, selection, null);
		mAfter = after;
		if (selection != null)
			mBefore = selection.isForwardDirection() ? selection.getEndPosition() : selection.getStartPosition();
	}

	/**
	 * Creates an instance of {@link ComplexOperation} with
	 * a text selection before the operation and a text selection after the operation.
	 * @param selection text selection before the operation.
	 * @param after text selection after the operation.
	 */
	public ComplexOperation(boolean inverted, TextSelection selection, TextSelection after)
	{
		super(inverted, selection, after);
		if (selection != null)
			mBefore = selection.isForwardDirection() ? selection.getEndPosition() : selection.getStartPosition();
		if (after != null)
			mAfter = after.isForwardDirection() ? after.getEndPosition() : after.getStartPosition();
	}

	/**
	 * Returns a combination of the tracking data of the trackable child operations
	 */
	@Override
	public AbstractOperationData getTrackingData()
	{
		List<AbstractOperationData> children = new ArrayList<AbstractOperationData>();
		for (Operation op : mOperationList)
		{
			if (op instanceof TrackedOperation)
				children.add(((TrackedOperation)op).getTrackingData());
		}
		return new ComplexOperationData(isInverted(), getPosition(), null, children);
	}
	
	/**
	 * @return position after the operation is executed.
	 */
	public TreePosition getAfterPosition()
	{
		return mAfter;
	}

	/**
	 * Sets position after the operation was executed.
	 * (affects undo / redo behavior)
	 * @param position position after the operation was executed.
	 */
	public void setAfterPosition(TreePosition position)
	{
		mAfter = position;
	}
		
	/**
	 * Adds an operation (only if != <code>null</code>).
	 * @param operation operation to be added.
	 */
	public void addOperation(Operation operation)
	{
		if (operation != null)
			mOperationList.add(operation);
	}

	/**
	 * Adds an operation (only if != <code>null</code>).
	 * @param operation operation to be added.
	 */
	public void addOperation(int index, Operation operation)
	{
		if (operation != null)
			mOperationList.add(index, operation);
	}

	/**
	 * Adds a list of operations.
	 * @param operationList list of operations to be added.
	 */
	public void addOperations(List<Operation> operationList)
	{
		for (Operation op : operationList)
			addOperation(op);
	}

	/**
	 * Clears the list of operations and adds the given list of operations.
	 * @param operationList list of operations to be added.
	 */
	public void setOperations(List<Operation> operationList)
	{
		mOperationList.clear();
		addOperations(operationList);
	}
	
	/**
	 * @return <code>true</code> if no operations have been added to the list of operations.
	 */
	public boolean isEmpty()
	{
		return mOperationList.isEmpty();
	}
	
	/**
	 * @return amount of operations.
	 */
	public int size()
	{
		return mOperationList.size();
	}

	/**
	 * Reverts the list of operations.
	 * (e.g. for reverted description).
	 */
	public void reverse()
	{
		Collections.reverse(mOperationList);		
	}
	
	/**
	 * Execute and redo follow list order and undo runs it backwards, so sorting changes the replay
	 * order of the children.
	 */
	public void sort(Comparator<Operation> c)
	{
		Collections.sort(mOperationList, c);
	}
	
	/**
	 * True if this operation or any AbstractOperation child requires instantiation. Nested
	 * ComplexOperations recurse through this override, and other child types are ignored.
	 */
	@Override
	public boolean isInstantiationRequired()
	{
		boolean instantiationRequired = super.isInstantiationRequired();
		
		if (instantiationRequired == false)
		{
			// check instantiation required of sub-operations
			for (Operation operation : mOperationList)
				if (operation instanceof AbstractOperation)
				{
					boolean subOperationinstantiationRequired = ((AbstractOperation) operation).isInstantiationRequired(); 
					if (subOperationinstantiationRequired == true)
						return subOperationinstantiationRequired;
				}
		}
		return instantiationRequired;
	}

	/**
	 * @return true if extension state has changed so that the loaded extension must be instantiated before undo, redo.
	 */
	@Override
	public boolean isExtensionChanged()
	{
		boolean extensionChanged = super.isExtensionChanged();
		
		if (extensionChanged == false)
		{
			// check if extension state of sub-operations has changed
			for (Operation operation : mOperationList)
				if (operation instanceof AbstractOperation)
					if (((AbstractOperation) operation).isExtensionChanged())
						return true;
		}
		
		return extensionChanged;
	}

	/**
	 * Runs children in list order, skipping children that are already executed. On failure the
	 * earlier children are undone in reverse and the same exception is rethrown. The rollback flag
	 * is left enabled, so enclosing ComplexOperations also roll back their own earlier children.
	 */
	@Override
	protected TreePosition doExecute(Element dom) throws OperationFailedException
	{
		mFirstPosition = null;
		mLastPosition = null;
		for (int i = 0; i < mOperationList.size(); ++i)
		{
			Operation operation = mOperationList.get(i);
			TreePosition next = null;
			try
			{
				if (!operation.isExecuted())
					next = operation.execute(dom);
			}
			catch (OperationFailedException e)
			{
				rollBack(dom, true, i, e);
				throw e;
			}
			if (next != null)
				mLastPosition = next;
		}
		
		// mAfter is fixed on the first run and reused by later runs. If no child returns a
		// position, it stays null.
		if (mAfter == null)
			mAfter = mLastPosition;
		
		return mAfter; 
	}

	/**
	 * Undoes children from last to first. On failure the later, already undone children are
	 * redone. The rollback flag stays enabled unless a rollback step failed, so enclosing
	 * ComplexOperations also redo their own later children.
	 */
	@Override
	protected TreePosition doUndo(Element dom) throws OperationFailedException
	{
		mFirstPosition = null;
		mLastPosition = null;
		for (int i = mOperationList.size() - 1; i >= 0; --i)
		{
			TreePosition next = null;
			try
			{
				next = mOperationList.get(i).undo(dom);
			}
			catch (OperationFailedException e)
			{
				rollBack(dom, false, i, e);				
				throw e;
			}
			if (next != null)
				mFirstPosition = next;
		}
		
		// An explicit before position wins. Otherwise the position from the lowest-index child
		// that returned one is used.
		return mBefore == null ? mFirstPosition : mBefore;
	}
	
	/**
	 * Same as doExecute, except that every child is redone regardless of its executed state.
	 */
	@Override
	protected TreePosition doRedo(Element dom) throws OperationFailedException
	{
		mFirstPosition = null;
		mLastPosition = null;
		for (int i = 0; i < mOperationList.size(); ++i)
		{
			Operation operation = mOperationList.get(i);
			TreePosition next = null;
			try
			{
				next = operation.redo(dom);
			}
			catch (OperationFailedException e)
			{
				rollBack(dom, true, i, e);				
				throw e;
			}
			if (next != null)
				mLastPosition = next;
		}
		
		if (mAfter == null)
			mAfter = mLastPosition;
		
		return mAfter; 
	}
	
	/**
	 * After execute or redo this is the last child position. After undo mLastPosition was cleared,
	 * so the undo result is used.
	 */
	@Override
	public TreePosition getChangedPosition()
	{
		return mLastPosition != null ? mLastPosition : mFirstPosition;
	}

	/**
	 * Execution failure: undo from failedIndex-1 down to 0. Undo failure: redo from failedIndex+1
	 * up to the end. Example with 4 children and execution failing at index 2: undo index 1, then
	 * index 0. Nothing is done if the cause already has rollback disabled.
	 */
	protected void rollBack(Element dom, boolean execution, int failedIndex, OperationFailedException cause)
	{
		if (cause.isRollBackEnabled())
		{
			int index;
			int limit;
			int inc;
			if (execution)
			{
				index = failedIndex - 1;
				limit = -1;
				inc = -1;
			}
			else
			{
				index = failedIndex + 1;
				limit = mOperationList.size();
				inc = 1;
			}
			
			for (; index != limit; index += inc)
			{
				Operation operation = mOperationList.get(index);
				if (operation instanceof ComplexOperation)
				{
					ComplexOperation complex = (ComplexOperation) operation;
					// Passing size (or -1) makes the nested loop start at its last child (or its
					// first), so all of its children are covered.
					complex.rollBack(dom, execution, execution ? complex.getOperationList().size() : -1, cause);
					// A nested operation rolled back this way never goes through its own undo or
					// redo, so its state is set directly. It is set only if the nested rollback
					// completed.
					if (cause.isRollBackEnabled())
						complex.mState = execution ? OperationState.UNDONE : OperationState.EXECUTED;
					else
						return;
				}
				else
				{
					try
					{
						if (execution)
							operation.undo(dom);
						else
							operation.redo(dom);
					}
					catch (OperationFailedException e)
					{
						// A failing rollback step stops rollback at every level. The cleared flag
						// makes the enclosing loops return at the check after the nested call.
						cause.setRollBackEnabled(false);
						return;
					}
				}
			}
		}
	}

	@Override
	public TextSelection getAfterTextSelection()
	{
		TextSelection after = super.getAfterTextSelection();
		// Without an explicit after selection, the last child's text selection is used. If there
		// are no children, null is returned.
		return after == null && !isEmpty() ? mOperationList.get(mOperationList.size() - 1).getTextSelection() : after;
	}

	/**
	 * @return list of operations.
	 */
	public List<Operation> getOperationList()
	{
		// The live list is returned, so changes to it change this operation.
		return mOperationList;
	}

	/**
	 * Returns the operation itself if operation list more than one entry,
	 * the single operation contained in the list if it only contains one entry
	 * or <code>null</code> if the list of operations is empty.
	 * @return this operation, the single contained operation or <code>null</code>.
	 */
	public Operation unwind()
	{
		Operation operation;
		switch (mOperationList.size())
		{
			case 0:
				operation = null;
				break;

			case 1:
				operation = mOperationList.get(0);
				// pass wrapped instantiation required to wrapped AbstractOperation
				if (isInstantiationRequired() == true && operation instanceof AbstractOperation)
					((AbstractOperation)operation).setInstantiate(true);
				break;
				
			default:
				operation = this;
			break;
		}
		
		return operation;
	}

	@Override
	protected boolean handleTemporaryElements()
	{
		return false;
	}

	/**
	 * Only AbstractOperation children are checked. Other child types count as executed.
	 */
	public boolean checkOperationsExecuted()
	{
		for (Operation operation : mOperationList)
		{
			if (operation instanceof AbstractOperation)
				if (!((AbstractOperation)operation).isExecuted())
					return false;
		}
		return isExecuted();
	}	

	/**
	 * Returns <code>true</code> if any of the wrapped operations needs a FullReformat to be performed.
	 * @param dom DOM
	 * @return <code>true</code> if a FullReformat is needed.
	 */
	@Override
	public boolean fullReformatNeeded(Element dom, MarkerFullReformatSuppressedListener fullReformatSuppressedListener)
	{
		for (Operation operation : mOperationList)
			if (operation instanceof AbstractOperation)
				if (((AbstractOperation)operation).fullReformatNeeded(dom, fullReformatSuppressedListener))
					return true;
		return false; 
	}

	/**
	 * Before and after are the same, taken from the selection if present, else from the position.
	 */
	public static ComplexOperation empty(TextSelection selection, TreePosition position)
	{
		if (selection == null)
			return new ComplexOperation(false, position, position);
		else
			return new ComplexOperation(false, selection, selection);
	}

	public static ComplexOperation empty(TextSelection selection, TreePosition position, TreePosition after)
	{
		if (selection == null)
			return new ComplexOperation(false, position, after);
		else
			return new ComplexOperation(false, selection, after);
	}
	
	/**
	 * Wraps two AbstractOperations into a ComplexOperation at the position of the first operation.
	 * On correct handling of instantiation in reference editor the second operation acts
	 * as 'origin' operation (has to fit to operation-context of reference view), wrapping
	 * first operation is mainly necessary to get correct state of generated DOM nodes.
	 * 
	 * @param first  should be a BeforeOperation
	 * @param second normally an alternative operation inserted before the first operation
	 */
	public static ComplexOperation wrap(AbstractOperation first, AbstractOperation second)
	{
		return wrap(first, second, first.getPosition());
	}
	
	/**
	 * Wraps two AbstractOperations into a ComplexOperation with the given position.
	 * On correct handling of instantiation in reference editor the second operation acts
	 * as 'origin' operation (has to fit to operation-context of reference view), wrapping
	 * first operation is mainly necessary to get correct state of generated DOM nodes.
	 * 
	 * @param first  should be a BeforeOperation
	 * @param second normally an alternative operation inserted before the first operation
	 */
	public static ComplexOperation wrap(AbstractOperation first, AbstractOperation second, TreePosition initial)
	{
		// The before state comes from the first operation's initial selection, or from the given
		// position if it has none. The after position is left null.
		TextSelection selection = first.getInitialTextSelection();
		ComplexOperation wrapper;
		if (selection == null)
			wrapper = new ComplexOperation(false, initial, null);
		else
			wrapper = new ComplexOperation(false, selection, (TextSelection)null);
		// An already executed first operation makes the wrapper executed without running it. The
		// after position comes from the second operation: a ComplexOperation's after position,
		// else its changed position, else its own position.
		if (first.mState == OperationState.EXECUTED)
		{
			wrapper.mState = OperationState.EXECUTED;
			TreePosition afterPosition = second.getChangedPosition() != null ? second.getChangedPosition() : second.getPosition();
			wrapper.mAfter = (second instanceof ComplexOperation) ? ((ComplexOperation)second).getAfterPosition() : afterPosition;
		}

		// only instantiate is important for reference editor handling of wrapped operation
		if (first.isInstantiationRequired() || second.isInstantiationRequired())
		{
			// The instantiate flag is moved to the wrapper only, so the children are not
			// instantiated on their own as well.
			wrapper.setInstantiate(true);
			first.setInstantiate(false);
			second.setInstantiate(false);
		}

		// First runs before second on execute and after it on undo.
		wrapper.addOperation(first);
		wrapper.addOperation(second);
				
		return wrapper;
	}

	@Override
	protected ElementChangedManagementType getElementChangedManagementType()
	{
		return ElementChangedManagementType.MANUAL;
	}
	
	 public boolean needRecteateTemporaryRegions()
	{
		for (Operation operation : mOperationList)
			if (operation instanceof AffectingTemporaryRegionsOperation)
			{
				boolean result = ((AffectingTemporaryRegionsOperation) operation).isAffectingTemporaryRegions();
				if (result)
					return true;
			}
			else if (operation instanceof ComplexOperation)
			{
				boolean result = ((ComplexOperation)operation).needRecteateTemporaryRegions();
				if (result)
					return true;
			}
		
		return false;
	}

	public boolean isMultiselectOperation()
	{
		return mIsMultiselectOperation;
	}

	public void addOperationAndExecute(Operation operation, Element dom) throws OperationFailedException
	{
		if (operation != null)
		{
			// The operation is executed before it is added, so a failure leaves the list
			// unchanged. A later doExecute skips it because it is already executed.
			operation.execute(dom);
			mOperationList.add(operation);
		}
	}

	@Override
	public Element[] getChangedElements()
	{
		// A set removes elements reported by several children. The order of the returned array is
		// not defined.
		Set<Element> result = new HashSet<Element>();
		for (Operation operation : mOperationList)
		{
			if (operation instanceof AbstractOperation)
			{
				AbstractOperation abstractOperation = (AbstractOperation)operation;
				Element[] changedElements = abstractOperation.getChangedElements();
				for (Element element : changedElements)
					result.add(element);
			}
		}
		return result.toArray(new Element[result.size()]);
	}

	public void setBefore(TreePosition before)
	{
		mBefore = before;
	}

	public TreePosition getBefore()
	{
		return mBefore;
	}
}
