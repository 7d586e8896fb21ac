package de.dorrevia.mtext.workbench.mfceditor.controller;

import de.dorrevia.mtext.workbench.mfceditor.MFCEditorPlugin;
import de.dorrevia.mtext.workbench.mfceditor.Messages;
import de.dorrevia.mtext.workbench.mfceditor.model.AbstractFinishingOperationModel;
import de.dorrevia.mtext.workbench.mfceditor.model.FinishingOperationModel;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Controller for removing and moving a finishing operation.
 */
public class FinishingOperationControllerButtons {
	/**
	 * The model to be changed.
	 */
	AbstractFinishingOperationModel mModel;
	/**
	 * The undo context for this controller
	 */
	private IUndoContext mUndoContext;

	/**
	 * Constructor with model
	 */
	public FinishingOperationControllerButtons(AbstractFinishingOperationModel model,
			IUndoContext undoContext) {
		// Remove and move operations act on the parent model's list that holds this model.
		mModel = model;
		mUndoContext = undoContext;
	}

	/**
	 * Remove this operation from modifcaton operations list.
	 */
	public void removeThisOperation() {
		OperationRemoveOperation operationRemoveOperation = new OperationRemoveOperation(mModel);
		operationRemoveOperation.addContext(mUndoContext);

		IOperationHistory operationHistory = OperationHistoryFactory.getOperationHistory();
		try {
			operationHistory.execute(operationRemoveOperation, null, null);
		} catch (ExecutionException e) {
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Move this operation up or down in the modifcaton operations list.
	 */
	public void moveThisOperation(int i) {
		// The value is passed on as the move direction. Undo moves by its negation.
		OperationMoveOperation operationMoveOperation = new OperationMoveOperation(mModel, i);
		operationMoveOperation.addContext(mUndoContext);

		IOperationHistory operationHistory = OperationHistoryFactory.getOperationHistory();
		try {
			operationHistory.execute(operationMoveOperation, null, null);
		} catch (ExecutionException e) {
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Operation to remove a modification operation.
	 */
	private static class OperationRemoveOperation extends AbstractOperation {
		/**
		 * The model to be modified by this operation
		 */
		private final AbstractFinishingOperationModel mModel;
		/**
		 * Old dirty state for undoing this operation.
		 */
		private final boolean mOldIsDirty;
		/**
		 * Index of removed operation.
		 */
		private int mIndex;

		/**
		 * Constructor with model.
		 */
		public OperationRemoveOperation(AbstractFinishingOperationModel model) {
			super(Messages
				.getString("FinishingOperationControllerButtons_OperationRemoveTitle"));

			mModel = model;
			// The dirty state is captured before execute, so undo can restore it.
			mOldIsDirty = mModel.getParentModel().isDirty();
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// The returned index is stored so that undo puts the model back at the same position.
			// It is set again on every execute, so redo refreshes it.
			mIndex = mModel.getParentModel().removeOperation(mModel);
			// Listeners are removed only for FinishingOperationModel instances; other models keep
			// theirs.
			if (mModel instanceof FinishingOperationModel) {
				((FinishingOperationModel) mModel).removeAllListeners();
			}
			return Status.OK_STATUS;
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			return execute(monitor, info);
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// The model is put back at the stored index before the dirty flag is restored, so the
			// flag is the last write.
			mModel.getParentModel().addOperation(mModel, mIndex);
			mModel.getParentModel().setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}
	}

	/**
	 * Operation to move a modification operation.
	 */
	private static class OperationMoveOperation extends AbstractOperation {
		/**
		 * The model to be modified by this operation
		 */
		private final AbstractFinishingOperationModel mModel;
		/**
		 * Old dirty state for undoing this operation.
		 */
		private final boolean mOldIsDirty;
		/**
		 * Direction of the move.
		 */
		private int mDirection;

		/**
		 * Constructor with model and direction.
		 */
		public OperationMoveOperation(AbstractFinishingOperationModel model, int direction) {
			super(Messages
				.getString("FinishingOperationControllerButtons_OperationMoveTitle"));

			mModel = model;
			mOldIsDirty = mModel.getParentModel().isDirty();
			// The direction is kept as given. Undo uses its negation, e.g. a move by 1 is undone
			// by a move by -1.
			mDirection = direction;
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			mModel.getParentModel().moveOperation(mModel, mDirection);
			return Status.OK_STATUS;
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			return execute(monitor, info);
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// Undo relies on the forward move having moved the model by exactly mDirection places.
			mModel.getParentModel().moveOperation(mModel, -mDirection);
			mModel.getParentModel().setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}
	}
}
