/*
 * Wraps another operation so that each successful execute, undo or redo notifies registered
 * listeners and then calls an overridable hook. Each of the three overrides delegates to the
 * wrapped operation first, so listeners and the hook see the state after the change. If the
 * delegate throws, neither runs. Listeners are kept in a list that is created on first
 * registration.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperationDecorator;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions.AbstractDataViewAction;

import org.eclipse.core.runtime.ListenerList;

public class DataViewOperation extends AbstractOperationDecorator<Operation>
{
	interface IDataViewOperationListener
	{
		void operationExecuted();
	}

	/**
	 * Stays null until the first addListener; remove and fire treat null as having no listeners.
	 */
	private ListenerList mListeners = null;

	public DataViewOperation(Operation operation)
	{
		super(operation);
	}

	@Override
	public TreePosition execute(Element dom) throws OperationFailedException
	{
		TreePosition position = super.execute(dom);
		// False because execute is a forward change, the same as redo; only undo passes true.
		internalAfterUndoRedo(false);
		return position;
	}

	@Override
	public TreePosition undo(Element dom) throws OperationFailedException
	{
		TreePosition position = super.undo(dom);
		internalAfterUndoRedo(true);
		return position;
	}

	@Override
	public TreePosition redo(Element dom) throws OperationFailedException
	{
		TreePosition position = super.redo(dom);
		internalAfterUndoRedo(false);
		return position;
	}

	private void internalAfterUndoRedo(boolean undo)
	{
		// Listeners are notified before the hook, so a subclass's afterUndoRedo runs after they
		// have reacted.
		fireExecuted();

		afterUndoRedo(undo);
	}

	/**
	 * Empty by default; subclasses override it to react, with undo true only after an undo.
	 */
	protected void afterUndoRedo(boolean undo)
	{
	}

	public void addListener(IDataViewOperationListener listener)
	{
		if (mListeners == null)
		{
			mListeners = new ListenerList();
		}
		mListeners.add(listener);
	}

	public void removeListener(IDataViewOperationListener listener)
	{
		if (mListeners == null)
		{
			return;
		}

		mListeners.remove(listener);
	}

	private void fireExecuted()
	{
		if (mListeners == null)
		{
			return;
		}

		// Every entry was registered through addListener, which accepts only
		// IDataViewOperationListener, so the cast holds.
		for (Object listener : mListeners.getListeners())
		{
			((IDataViewOperationListener) listener).operationExecuted();
		}
	}

	/**
	 * Adapts an action listener so that actionExecuted runs after every execute, undo and redo of
	 * this operation; a null argument registers nothing.
	 */
	public void addDataViewActionListener(final AbstractDataViewAction.DataViewActionListener dataViewActionListener)
	{
		if (dataViewActionListener == null)
		{
			return;
		}

		addListener(new IDataViewOperationListener()
		{
			@Override
			public void operationExecuted()
			{
				dataViewActionListener.actionExecuted();
			}
		});
	}
}
