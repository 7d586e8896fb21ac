/*
 * Turns each edit made in the MFC editor into an undoable change. Each public setter wraps the new
 * value in a private AbstractOperation subclass, tags it with the undo context given at
 * construction, and runs it through the workbench-wide operation history. The change then shows up
 * on that context's undo and redo stack. Each operation records the model's earlier value and
 * dirty flag, writes the new value on execute and redo, and on undo puts back both the value and
 * the flag. Execution failures are only logged, and the two model-preparing methods call the model
 * directly without the history.
 */
package de.dorrevia.mtext.workbench.mfceditor.controller;

import de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl.MFCBoundaryConditions;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl.MFCScope;
import de.dorrevia.mtext.workbench.mfceditor.MFCEditorPlugin;
import de.dorrevia.mtext.workbench.mfceditor.Messages;
import de.dorrevia.mtext.workbench.mfceditor.model.FinishingOperationModel;
import de.dorrevia.mtext.workbench.mfceditor.model.MFCModel;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MFCController
{
	/**
	 * The model and context are handed to every operation built later. Changes can be undone from
	 * the menu only if this context is the one an undo/redo action handler is bound to.
	 */
	public MFCController(MFCModel aMFCModel, IUndoContext aUndoContext)
	{
		mMFCModel = aMFCModel;
		mUndoContext = aUndoContext;
	}

	public void setProcessAsSpecifiedFlag(boolean aNewValue)
	{
		OperationSetProcessAsSpecifiedFlag operation = new OperationSetProcessAsSpecifiedFlag(aNewValue, mMFCModel);

		// There is one shared history for the whole workbench, so the operation's context is what
		// keeps this editor's steps apart from those of other editors.
		IOperationHistory history = OperationHistoryFactory.getOperationHistory();
		// The context must be attached before execute, because the history files the operation
		// under the contexts it carries when it is added.
		operation.addContext(mUndoContext);

		try
		{
			// No progress monitor or adaptable info is passed. The operation reads neither of
			// them.
			history.execute(operation, null, null);
		}
		catch (ExecutionException e)
		{
			// Simply log the error.
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	public void setBoundaryConditions(MFCBoundaryConditions aNewValue)
	{
		// Compares by reference. Picking the value that is already set returns early, so no empty
		// step is pushed onto the undo stack.
		if (aNewValue == mMFCModel.getBoundaryConditions()) return;

		OperationSetBoundaryConditions operation = new OperationSetBoundaryConditions(aNewValue, mMFCModel);
		operation.addContext(mUndoContext);
		IOperationHistory history = OperationHistoryFactory.getOperationHistory();

		try
		{
			history.execute(operation, null, null);
		}
		catch (ExecutionException e)
		{
			// Simply log the error.
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	public void setScope(MFCScope aNewValue)
	{
		// Same early return as for boundary conditions: an unchanged scope creates no operation.
		if (aNewValue == mMFCModel.getScope()) return;

		OperationSetScope operation = new OperationSetScope(aNewValue, mMFCModel);
		operation.addContext(mUndoContext);
		IOperationHistory history = OperationHistoryFactory.getOperationHistory();

		try
		{
			history.execute(operation, null, null);
		}
		catch (ExecutionException e)
		{
			// Simply log the error.
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * No unchanged-value check is possible here, so every call adds one undoable step.
	 */
	public void addDefaultOperation()
	{
		OperationAddDefaultOperation operation = new OperationAddDefaultOperation(mMFCModel);
		operation.addContext(mUndoContext);
		IOperationHistory history = OperationHistoryFactory.getOperationHistory();

		try
		{
			history.execute(operation, null, null);
		}
		catch (ExecutionException e)
		{
			// Simply log the error.
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Goes straight to the model, outside the operation history, so this rebuild cannot be undone
	 * and adds nothing to the undo stack.
	 */
	public void makeFinishingOperationTripletModels()
	{
		mMFCModel.makeFinishingOperationTripletModels();
	}

	public void initialize()
	{
		// Also bypasses the history, so initialisation is never part of what undo can revert.
		mMFCModel.initiallize();
	}
	
	/**
	 * There is no early return for an unchanged value, so calling this twice with the same flag
	 * adds two undo steps.
	 */
	public void omitObjectOffset(boolean newValue)
	{
		OperationOmitObjectOffset operation = new OperationOmitObjectOffset(newValue, mMFCModel);
		operation.addContext(mUndoContext);
		IOperationHistory history = OperationHistoryFactory.getOperationHistory();

		try
		{
			history.execute(operation, null, null);
		}
		catch (ExecutionException e)
		{
			// Simply log the error.
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	public void objectOffsetChanged(int newValue)
	{
		// The int is compared by value. For example, an offset of 5 set again to 5 returns here
		// and adds no step.
		if (newValue == mMFCModel.getObjectOffset()) return;

		OperationSetObjectOffset operation = new OperationSetObjectOffset(newValue, mMFCModel);
		operation.addContext(mUndoContext);
		IOperationHistory history = OperationHistoryFactory.getOperationHistory();

		try
		{
			history.execute(operation, null, null);
		}
		catch (ExecutionException e)
		{
			// Simply log the error.
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Package-private, unlike the context, so other classes in this package can reach the model
	 * through the controller.
	 */
	MFCModel mMFCModel;
	private IUndoContext mUndoContext;

	/**
	 * Unlike the operations below, this one records the old flag and dirty state in its
	 * constructor, that is, when it is created rather than when it is executed. The controller
	 * executes it at once, so the two moments match.
	 */
	private static class OperationSetProcessAsSpecifiedFlag extends AbstractOperation
	{
		public OperationSetProcessAsSpecifiedFlag(boolean aNewValue, MFCModel model)
		{
			super(Messages.getString("MFCController_OperationFlagsTitle")); //$NON-NLS-1$
			mModel = model;
			mOldIsDirty = mModel.isDirty();
			mOldValue = mModel.getProcessAsSpecifiedFlag();
			mNewValue = aNewValue;
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			mModel.setProcessAsSpecifiedFlag(mNewValue);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			// Redo writes the same new value again. The recorded old value and dirty flag stay as
			// they were at creation.
			return execute(monitor, info);
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			mModel.setProcessAsSpecifiedFlag(mOldValue);
			// The dirty flag is restored after the setter, so the recorded flag is what remains,
			// whatever the setter did to it.
			mModel.setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}

		private final MFCModel mModel;
		private final boolean mOldIsDirty;
		private final boolean mOldValue;
		private final boolean mNewValue;
	}

	private static class OperationSetBoundaryConditions extends AbstractOperation
	{
		public OperationSetBoundaryConditions(MFCBoundaryConditions aNewValue, MFCModel model)
		{
			super(Messages.getString("MFCController_OperationBoundaryConditionsTitle")); //$NON-NLS-1$
			mNewValue = aNewValue;
			mModel = model;
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			// The old state is recorded on every execute. Redo calls execute, so after an undo it
			// records again the value that undo just put back.
			mOldIsDirty = mModel.isDirty();
			mOldValue = mModel.getBoundaryConditions();
			mModel.setBoundaryConditions(mNewValue);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			return execute(monitor, info);
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			// Puts back the value recorded by the most recent execute or redo.
			mModel.setBoundaryConditions(mOldValue);
			mModel.setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}

		private boolean mOldIsDirty;
		private MFCBoundaryConditions mOldValue;
		private final MFCBoundaryConditions mNewValue;
		private final MFCModel mModel;
	}

	private static class OperationSetScope extends AbstractOperation
	{
		public OperationSetScope(MFCScope aNewValue, MFCModel model)
		{
			super(Messages.getString("MFCController_OperationScope")); //$NON-NLS-1$
			mNewValue = aNewValue;
			mModel = model;
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			mOldIsDirty = mModel.isDirty();
			mOldValue = mModel.getScope();
			mModel.setScope(mNewValue);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			return execute(monitor, info);
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			mModel.setScope(mOldValue);
			mModel.setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}

		private boolean mOldIsDirty;
		private MFCScope mOldValue;
		private final MFCScope mNewValue;
		private final MFCModel mModel;
	}

	private static class OperationOmitObjectOffset extends AbstractOperation
	{
		public OperationOmitObjectOffset(boolean newValue, MFCModel model)
		{
			super(Messages.getString("MFCController_OperationOmitObjectOffset")); //$NON-NLS-1$
			mNewValue = newValue;
			mModel = model;
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			mOldIsDirty = mModel.isDirty();
			// Stores the inverse of hasObjectOffset so undo can hand it straight back to
			// omitObjectOffset. For example, an offset that is present gives false, meaning "do
			// not omit", which brings the offset back.
			mOldValue = !mModel.hasObjectOffset();
			mModel.omitObjectOffset(mNewValue);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			return execute(monitor, info);
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			mModel.omitObjectOffset(mOldValue);
			mModel.setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}

		private boolean mOldIsDirty;
		private boolean mOldValue;
		private final boolean mNewValue;
		private final MFCModel mModel;
	}

	private static class OperationSetObjectOffset extends AbstractOperation
	{
		public OperationSetObjectOffset(int newValue, MFCModel model)
		{
			super(Messages.getString("MFCController_OperationSetObjectOffset")); //$NON-NLS-1$
			mNewValue = newValue;
			mModel = model;
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			mOldIsDirty = mModel.isDirty();
			// Records the int offset in effect before the write. Undo writes that number back,
			// e.g. 12 after a change to 30.
			mOldValue = mModel.getObjectOffset();
			mModel.setObjectOffset(mNewValue);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			return execute(monitor, info);
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			mModel.setObjectOffset(mOldValue);
			mModel.setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}

		private boolean mOldIsDirty;
		private int mOldValue;
		private final int mNewValue;
		private final MFCModel mModel;
	}

	private static class OperationAddDefaultOperation extends AbstractOperation
	{
		public OperationAddDefaultOperation(MFCModel model)
		{
			// The dirty flag is recorded here, at construction, rather than in execute.
			super(Messages.getString("MFCController_OpperationAddDefaultOperation")); //$NON-NLS-1$
			mModel = model;
			mOldIsDirty = mModel.isDirty();
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			// The returned entry is kept so undo removes exactly that entry. Redo runs execute
			// again, which adds a fresh default entry and replaces this reference.
			mNewOperation = mModel.addDefaultOperation();
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			return execute(monitor, info);
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			// Removes only the entry created by the last execute or redo, then restores the dirty
			// flag recorded at construction.
			mModel.removeOperation(mNewOperation);
			mModel.setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}

		private final MFCModel mModel;
		private final boolean mOldIsDirty;
		private FinishingOperationModel mNewOperation;
	}
}
