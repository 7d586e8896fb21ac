package de.dorrevia.mtext.workbench.mfceditor.controller;

import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.FinishingOperationOption;
import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.FinishingOperationReferenceCornerOrEdge;
import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.FinishingOperationType;
import de.dorrevia.mtext.workbench.mfceditor.MFCEditorPlugin;
import de.dorrevia.mtext.workbench.mfceditor.Messages;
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
 * Controller for editing a finishing operation.
 */
public class FinishingOperationController {
	/**
	 * The model to be changed.
	 */
	FinishingOperationModel mModel;
	/**
	 * The undo context for this controller
	 */
	private IUndoContext mUndoContext;

	/**
	 * Constructor with model
	 */
	public FinishingOperationController(FinishingOperationModel model, IUndoContext undoContext) {
		// Every operation this controller creates edits this model and is recorded under this undo
		// context.
		mModel = model;
		mUndoContext = undoContext;
	}

	/**
	 * Changes the operation type as one undoable step. Nothing is recorded when the type equals
	 * the current one, so selecting the same value again leaves the history and the dirty flag
	 * untouched.
	 */
	public void setOperationType(FinishingOperationType type) {
		if (type == mModel.getOperationType()) {
			return;
		}

		// The operation reads the old type and the dirty state in its constructor, so it must be
		// built before the model changes.
		OperationSetOperationType operationSetOperationType = new OperationSetOperationType(
			mModel, type);
		// Without this context the step would not be listed by undo and redo for this editor.
		operationSetOperationType.addContext(mUndoContext);

		// Execute on the history runs the operation at once and records it for undo.
		IOperationHistory operationHistory = OperationHistoryFactory.getOperationHistory();
		try {
			operationHistory.execute(operationSetOperationType, null, null);
		} catch (ExecutionException e) {
			// A failed step is only logged; the caller gets no signal.
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Same pattern as setOperationType. Nothing is recorded when the option is the same as the
	 * current one.
	 */
	public void setOperationOption(FinishingOperationOption option) {
		if (option == mModel.getOperationOption()) {
			return;
		}

		OperationSetOperationOption operationSetOperationOption = new OperationSetOperationOption(
			mModel, option);
		operationSetOperationOption.addContext(mUndoContext);

		IOperationHistory operationHistory = OperationHistoryFactory.getOperationHistory();
		try {
			operationHistory.execute(operationSetOperationOption, null, null);
		} catch (ExecutionException e) {
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Same pattern for the reference corner or edge. Nothing is recorded when it is unchanged.
	 */
	public void setOperationReference(FinishingOperationReferenceCornerOrEdge reference) {
		if (reference == mModel.getOperationReference()) {
			return;
		}

		OperationSetOperationReference operationSetOperationReference = new OperationSetOperationReference(
			mModel, reference);
		operationSetOperationReference.addContext(mUndoContext);

		IOperationHistory operationHistory = OperationHistoryFactory.getOperationHistory();
		try {
			operationHistory.execute(operationSetOperationReference, null, null);
		} catch (ExecutionException e) {
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Same pattern for the count. Nothing is recorded when the new count equals the current one.
	 */
	public void setOperationCount(int count) {
		if (count == mModel.getOperationCount()) {
			return;
		}

		OperationSetOperationCount operationSetOperationCount = new OperationSetOperationCount(
			mModel, count);
		operationSetOperationCount.addContext(mUndoContext);

		IOperationHistory operationHistory = OperationHistoryFactory.getOperationHistory();
		try {
			operationHistory.execute(operationSetOperationCount, null, null);
		} catch (ExecutionException e) {
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Sets the default flag and the count together as one undo step. There is no unchanged check,
	 * so every call adds a history entry, even one that repeats the current state.
	 */
	public void setDefaultOperationCount(boolean isDefault, int count) {
		OperationSetDefaultOperationCount operationSetDefaultOperationCount = new OperationSetDefaultOperationCount(
			mModel, isDefault, count);
		operationSetDefaultOperationCount.addContext(mUndoContext);

		IOperationHistory operationHistory = OperationHistoryFactory.getOperationHistory();
		try {
			operationHistory.execute(operationSetDefaultOperationCount, null, null);
		} catch (ExecutionException e) {
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Same pattern for the offset. Nothing is recorded when it is unchanged.
	 */
	public void setOperationOffset(int offset) {
		if (offset == mModel.getOperationOffset()) {
			return;
		}

		OperationSetOperationOffset operationSetOperationOffset = new OperationSetOperationOffset(
			mModel, offset);
		operationSetOperationOffset.addContext(mUndoContext);

		IOperationHistory operationHistory = OperationHistoryFactory.getOperationHistory();
		try {
			operationHistory.execute(operationSetOperationOffset, null, null);
		} catch (ExecutionException e) {
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Same as setDefaultOperationCount, but for the offset. Every call adds a history entry.
	 */
	public void setDefaultOperationOffset(boolean isDefault, int offset) {
		OperationSetDefaultOperationOffset operationSetDefaultOperationOffset = new OperationSetDefaultOperationOffset(
			mModel, isDefault, offset);
		operationSetDefaultOperationOffset.addContext(mUndoContext);

		IOperationHistory operationHistory = OperationHistoryFactory.getOperationHistory();
		try {
			operationHistory.execute(operationSetDefaultOperationOffset, null, null);
		} catch (ExecutionException e) {
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Replaces the positions from their text form. Every call records a step, even when the text
	 * is unchanged.
	 */
	public void positionsChanged(String text) {
		OperationChangePositions operationChangePositions = new OperationChangePositions(mModel,
			text);
		operationChangePositions.addContext(mUndoContext);

		IOperationHistory operationHistory = OperationHistoryFactory.getOperationHistory();
		try {
			operationHistory.execute(operationChangePositions, null, null);
		} catch (ExecutionException e) {
			MFCEditorPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Delegates directly to the model. This is not undoable and records nothing in the history.
	 */
	public void initialize() {
		mModel.initialize();
	}

	/**
	 * Delegates directly to the model. Nothing is recorded in the history.
	 */
	public void validatePositions() {
		mModel.validatePositions();
	}

	/**
	 * Operation to set the operation type of the finishing operation.
	 */
	private static class OperationSetOperationType extends AbstractOperation {
		/**
		 * The model to be modified by this operation
		 */
		private final FinishingOperationModel mModel;
		/**
		 * Old dirty state for undoing this operation.
		 */
		private final boolean mOldIsDirty;
		/**
		 * Old operation type for undoing this operation.
		 */
		private final FinishingOperationType mOldType;
		/**
		 * The new operation type.
		 */
		private final FinishingOperationType mNewType;

		/**
		 * Constructor with model and new operation type.
		 */
		public OperationSetOperationType(FinishingOperationModel model,
				FinishingOperationType type) {
			// This label from the message bundle names the step in the undo and redo menus. A
			// missing key yields "!key!".
			super(Messages.getString("FinishingOperationController_OperationTypeTitle"));

			mModel = model;
			// The dirty state and the old type are captured when the operation is built, before
			// execute, so undo returns to the state that held before the change.
			mOldIsDirty = mModel.getParentModel().isDirty();
			mOldType = mModel.getOperationType();
			mNewType = type;
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// Execute does not write the dirty flag; only undo does.
			mModel.setOperationType(mNewType);
			return Status.OK_STATUS;
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// Redo applies again the value captured at construction; it does not read the model
			// again.
			return execute(monitor, info);
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// The value is restored before the dirty flag, so the saved flag is the last write
			// even if the setter marks the model dirty.
			mModel.setOperationType(mOldType);
			mModel.getParentModel().setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}
	}

	/**
	 * Operation to set the operation option of the finishing operation.
	 */
	private static class OperationSetOperationOption extends AbstractOperation {
		/**
		 * The model to be modified by this operation
		 */
		private final FinishingOperationModel mModel;
		/**
		 * Old dirty state for undoing this operation.
		 */
		private final boolean mOldIsDirty;
		/**
		 * Old operation option for undoing this operation.
		 */
		private final FinishingOperationOption mOldOption;
		/**
		 * The new operation option.
		 */
		private final FinishingOperationOption mNewOption;

		/**
		 * Constructor with model and new operation option.
		 */
		public OperationSetOperationOption(FinishingOperationModel model,
				FinishingOperationOption option) {
			super(Messages.getString("FinishingOperationController_OperationOptionTitle"));

			mModel = model;
			// The old option and dirty state are captured before execute, as for the type.
			mOldIsDirty = mModel.getParentModel().isDirty();
			mOldOption = mModel.getOperationOption();
			mNewOption = option;
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			mModel.setOperationOption(mNewOption);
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
			mModel.setOperationOption(mOldOption);
			// The dirty flag is restored last, after the option.
			mModel.getParentModel().setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}
	}

	/**
	 * Operation to set the reference of the finishing operation.
	 */
	private static class OperationSetOperationReference extends AbstractOperation {
		/**
		 * The model to be modified by this operation
		 */
		private final FinishingOperationModel mModel;
		/**
		 * Old dirty state for undoing this operation.
		 */
		private final boolean mOldIsDirty;
		/**
		 * Old reference for undoing this operation.
		 */
		private final FinishingOperationReferenceCornerOrEdge mOldReference;
		/**
		 * The new operation reference.
		 */
		private final FinishingOperationReferenceCornerOrEdge mNewReference;

		/**
		 * Constructor with model and new operation reference.
		 */
		public OperationSetOperationReference(FinishingOperationModel model,
				FinishingOperationReferenceCornerOrEdge reference) {
			super(Messages.getString("FinishingOperationController_OperationReferenceTitle"));

			mModel = model;
			// The old reference and dirty state are captured before execute, as for the type.
			mOldIsDirty = mModel.getParentModel().isDirty();
			mOldReference = mModel.getOperationReference();
			mNewReference = reference;
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			mModel.setOperationRefernce(mNewReference);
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
			mModel.setOperationRefernce(mOldReference);
			// The dirty flag is restored last, after the reference.
			mModel.getParentModel().setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}
	}

	/**
	 * Operation to set the operation count of the finishing operation.
	 */
	private static class OperationSetOperationCount extends AbstractOperation {
		/**
		 * The model to be modified by this operation
		 */
		private final FinishingOperationModel mModel;
		/**
		 * Old dirty state for undoing this operation.
		 */
		private final boolean mOldIsDirty;
		/**
		 * Old count for undoing this operation.
		 */
		private final int mOldCount;
		/**
		 * The new operation count.
		 */
		private final int mNewCount;

		/**
		 * Constructor with model and new operation count.
		 */
		public OperationSetOperationCount(FinishingOperationModel model, int count) {
			super(Messages.getString("FinishingOperationController_OperationCountTitle"));

			mModel = model;
			// The old count and dirty state are captured before execute, as for the type.
			mOldIsDirty = mModel.getParentModel().isDirty();
			mOldCount = mModel.getOperationCount();
			mNewCount = count;
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			mModel.setOperationCount(mNewCount);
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
			mModel.setOperationCount(mOldCount);
			// The dirty flag is restored last, after the count.
			mModel.getParentModel().setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}
	}

	/**
	 * Operation to set the operation default count of the finishing operation.
	 */
	private static class OperationSetDefaultOperationCount extends AbstractOperation {
		/**
		 * The model to be modified by this operation
		 */
		private final FinishingOperationModel mModel;
		/**
		 * Old dirty state for undoing this operation.
		 */
		private final boolean mOldIsDirty;
		/**
		 * Old default flag for undoing this operation.
		 */
		private final boolean mOldDefault;
		/**
		 * New default flag.
		 */
		private final boolean mNewDefault;
		/**
		 * Old count for undoing this operation.
		 */
		private final int mOldCount;
		/**
		 * The new operation count.
		 */
		private final int mNewCount;

		/**
		 * Constructor with model, new default flag and new operation count.
		 */
		public OperationSetDefaultOperationCount(FinishingOperationModel model,
				boolean isDefault, int count) {
			super(Messages.getString("FinishingOperationController_OperationDefaultCountTitle"));

			mModel = model;
			mOldIsDirty = mModel.getParentModel().isDirty();
			// The old flag and the old count are both captured, because undo may have to restore
			// either one.
			mOldDefault = mModel.isOperationCountDefault();
			mNewDefault = isDefault;
			mOldCount = mModel.getOperationCount();
			mNewCount = count;
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// The flag is written first. The explicit count is written only when the flag is
			// false, so choosing the default keeps the stored count. For example, (true, 5) sets
			// only the flag, and (false, 5) sets the flag and a count of 5.
			mModel.setDefaultOperationCount(mNewDefault);
			if (!mNewDefault) {
				mModel.setOperationCount(mNewCount);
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
			mModel.setDefaultOperationCount(mOldDefault);
			// Undo follows execute: the count is restored only when the old flag was false.
			if (!mOldDefault) {
				mModel.setOperationCount(mOldCount);
			}
			// The dirty flag is restored last.
			mModel.getParentModel().setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}
	}

	/**
	 * Operation to set the operation offset of the finishing operation.
	 */
	private static class OperationSetOperationOffset extends AbstractOperation {
		/**
		 * The model to be modified by this operation
		 */
		private final FinishingOperationModel mModel;
		/**
		 * Old dirty state for undoing this operation.
		 */
		private final boolean mOldIsDirty;
		/**
		 * Old offset for undoing this operation.
		 */
		private final int mOldOffset;
		/**
		 * The new operation offset.
		 */
		private final int mNewOffset;

		/**
		 * Constructor with model and new operation offset.
		 */
		public OperationSetOperationOffset(FinishingOperationModel model, int offset) {
			super(Messages.getString("FinishingOperationController_OperationOffsetTitle"));

			mModel = model;
			mOldIsDirty = mModel.getParentModel().isDirty();
			mOldOffset = mModel.getOperationOffset();
			mNewOffset = offset;
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			mModel.setOperationOffset(mNewOffset);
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
			mModel.setOperationOffset(mOldOffset);
			mModel.getParentModel().setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}
	}

	/**
	 * Operation to set the operation default offset of the finishing operation.
	 */
	private static class OperationSetDefaultOperationOffset extends AbstractOperation {
		/**
		 * The model to be modified by this operation
		 */
		private final FinishingOperationModel mModel;
		/**
		 * Old dirty state for undoing this operation.
		 */
		private final boolean mOldIsDirty;
		/**
		 * Old default flag for undoing this operation.
		 */
		private final boolean mOldDefault;
		/**
		 * New default flag.
		 */
		private final boolean mNewDefault;
		/**
		 * Old offset for undoing this operation.
		 */
		private final int mOldOffset;
		/**
		 * The new operation offset.
		 */
		private final int mNewOffset;

		/**
		 * Constructor with model, new default flag and new operation offset.
		 */
		public OperationSetDefaultOperationOffset(FinishingOperationModel model,
				boolean isDefault, int offset) {
			super(Messages.getString("FinishingOperationController_OperationDefaultOffsetTitle"));

			mModel = model;
			mOldIsDirty = mModel.getParentModel().isDirty();
			// The old flag and the old offset are both captured, because undo may have to restore
			// either one.
			mOldDefault = mModel.isOperationOffsetDefault();
			mNewDefault = isDefault;
			mOldOffset = mModel.getOperationOffset();
			mNewOffset = offset;
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// The flag is written first. The explicit offset is written only when the flag is
			// false. For example, (false, 3) sets an offset of 3, and (true, 3) leaves the stored
			// offset as it was.
			mModel.setDefaultOperationOffset(mNewDefault);
			if (!mNewDefault) {
				mModel.setOperationOffset(mNewOffset);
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
			mModel.setDefaultOperationOffset(mOldDefault);
			// The offset is restored only when the old flag was false, as in execute.
			if (!mOldDefault) {
				mModel.setOperationOffset(mOldOffset);
			}
			// The dirty flag is restored last.
			mModel.getParentModel().setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}
	}

	/**
	 * Operation to modify the positions of the finishing operation.
	 */
	private static class OperationChangePositions extends AbstractOperation {
		/**
		 * The model to be modified by this operation
		 */
		private final FinishingOperationModel mModel;
		/**
		 * Old dirty state for undoing this operation.
		 */
		private final boolean mOldIsDirty;
		/**
		 * Old positions for undoing this operation.
		 */
		private final String mOldText;
		/**
		 * The new positons.
		 */
		private final String mNewText;

		/**
		 * Constructor with model and new text.
		 */
		public OperationChangePositions(FinishingOperationModel model, String text) {
			super(Messages.getString("FinishingOperationController_OperationPositionsTitle"));

			mModel = model;
			mOldIsDirty = mModel.getParentModel().isDirty();
			// The old positions are kept in their string form. Undo passes that string back
			// through positionsChanged, so this text must parse back into the same positions.
			mOldText = mModel.positionsAsString();
			mNewText = text;
		}

		/**
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// Execute and undo both go through the same text path in the model.
			mModel.positionsChanged(mNewText);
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
			mModel.positionsChanged(mOldText);
			mModel.getParentModel().setDirty(mOldIsDirty);
			return Status.OK_STATUS;
		}
	}
}
