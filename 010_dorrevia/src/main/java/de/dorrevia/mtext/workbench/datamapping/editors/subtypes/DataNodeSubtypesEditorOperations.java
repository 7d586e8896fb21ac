package de.dorrevia.mtext.workbench.datamapping.editors.subtypes;

import de.dorrevia.mtext.format.datamapping.AbstractValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.DataModelNodeFieldType;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationOperator;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationType;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationValue;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtype;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtypes;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.util.Date;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;

public class DataNodeSubtypesEditorOperations {

	/** Title of add operation */
	public static final String OPERATION_ADD_TITLE = "DataNodeSubtypesListComposite.AddButtonTooltip";

	/** Title of remove operation */
	public static final String OPERATION_REMOVE_TITLE = "DataNodeSubtypesListComposite.RemoveButtonTooltip";

	/** Title of rename operation */
	public static final String OPERATION_RENAME_TITLE = "DataNodeSubtypesListComposite.RenameButtonTooltip";

	/** Title of move up operation */
	public static final String OPERATION_MOVE_UP_TITLE = "DataNodeSubtypesListComposite.MoveUpButtonTooltip";

	/** Title of move down operation */
	public static final String OPERATION_MOVE_DOWN_TITLE = "DataNodeSubtypesListComposite.MoveDownButtonTooltip";

	/** History for the undo actions */
	private IOperationHistory mHistory;

	/** Undo context */
	private IUndoContext mUndoContext;

	/** Editor instance */
	private DataNodeSubtypesEditor mEditor;

	/**
	 * The history and undo context are read once from the editor and shared by every operation
	 * created here.
	 */
	public DataNodeSubtypesEditorOperations(DataNodeSubtypesEditor editor) {
		mHistory = editor.getOperationHistory();
		mUndoContext = editor.getUndoContext();
		mEditor = editor;
	}

	/**
	 * All subtype list changes run through the operation history, so they can be undone within
	 * this editor's undo context.
	 */
	private IStatus doAction(IUndoableOperation operation) {
		// The editor's context must be attached before execute, or the history would not list the
		// operation for this editor's undo and redo.
		operation.addContext(mUndoContext);
		IStatus result = Status.CANCEL_STATUS;
		try {
			result = mHistory.execute(operation, null, null);
		} catch (ExecutionException e) {
			DataMappingPlugin.logError(getClass(), e.getLocalizedMessage(), e);
			// An exception is logged and turned into an ERROR status. It never propagates to the
			// caller.
			result = new Status(IStatus.ERROR,
					"de.dorrevia.mtext.workbench.datamapping", e.getMessage(), e);
		}
		// The editor is marked changed after every attempt that was not cancelled, even when the
		// operation failed.
		if (result.getSeverity() != IStatus.CANCEL)
			mEditor.changed();
		return result;
	}

	/**
	 * Performs the create subtype operation.
	 * 
	 * @param parent Parent composite.
	 */
	public IStatus doCreateNewSubtype(DataNodeSubtypes subtypes,
			DataNodeSubtypesListComposite parent) {
		return doAction(new CreateNewSubtypeOperation(subtypes, parent));
	}

	/**
	 * Performs the remove subtype operation.
	 * 
	 * @param parent Parent composite.
	 */
	public IStatus doRemoveSubtype(DataNodeSubtypes subtypes,
			String subtypeToBeRemoved, DataNodeSubtypesListComposite parent) {
		return doAction(new RemoveSubtypeOperation(subtypes, subtypeToBeRemoved, parent));
	}

	/**
	 * Performs the rename subtype operation.
	 * 
	 * @param parent Parent composite.
	 */
	public IStatus doRenameSubtype(DataNodeSubtypes subtypes,
			String subtypeToBeRenamed, DataNodeSubtypesListComposite parent) {
		return doAction(new RenameSubtypeOperation(subtypes, subtypeToBeRenamed, parent));
	}
	
	/**
	 * Changes the output format and updates the ui.
	 * 
	 * @param subtype
	 *            Active subtype.
	 * @param outputFormat
	 *            New output format.
	 */
	public void changeOutputFormat(DataNodeSubtype subtype,
			AbstractValueFormat outputFormat) {
		subtype.setOutputFormat(outputFormat);
		mEditor.changed();
	}


	/**
	 * Deletes the edit format from the current subtype.
	 * 
	 * @param subtype
	 *            Active subtype.
	 */
	public void removeEditFormat(DataNodeSubtype subtype) {
		 subtype.setEditFormat(null);
		 mEditor.changed();
	}

	/**
	 * Changes the edit format and updates the ui.
	 * 
	 * @param subtype
	 *            Active subtype.
	 * @param editFormat
	 *            New edit format.
	 */
	public void changeEditFormat(DataNodeSubtype subtype,
			AbstractValueFormat editFormat) {
		subtype.setEditFormat(editFormat);
		mEditor.changed();
	}

	/**
	 * Changes the input format and updates the ui.
	 * 
	 * @param subtype
	 *            Active subtype.
	 * @param inputFormat
	 *            New input format.
	 */
	public void changeInputFormat(DataNodeSubtype subtype,
			AbstractValueFormat inputFormat) {
		subtype.setInputFormat(inputFormat);
		mEditor.changed();
	}

	/**
	 * Changes the validation script in the current subtype.
	 * 
	 * @param subtype
	 *            Active subtype.
	 * @param newScript
	 *            New validation script.
	 */
	public void changeValidationScript(DataNodeSubtype subtype,
			String newScript) {
		subtype.setValidationScript(newScript);
		mEditor.changed();
	}

	/**
	 * Changes the data type in the current subtype and also deletes any
	 * available input and output formats.
	 * 
	 * @param subtype
	 *            Active subtype.
	 * @param newType
	 *            New data type.
	 */
	public void changeDataType(DataNodeSubtype subtype,
			DataModelNode.DataModelNodeDataType newType) {
		subtype.setDataType(newType);
		// The input and output formats belong to the old data type, so they are cleared. The edit
		// format is left as it is.
		subtype.setInputFormat(null);
		subtype.setOutputFormat(null);
		mEditor.changed();
	}

	/**
	 * Changes the description in the current subtype.
	 * 
	 * @param subtype
	 *            Active subtype.
	 * @param newDescription
	 *            New description.
	 */
	public void changeDescription(DataNodeSubtype subtype, String newDescription) {
		subtype.setDescription(newDescription);
		mEditor.changed();
	}

	/**
	 * Changes the edited dialog field in the current validation.
	 * 
	 * @param validation
	 *            Current validation.
	 * @param dialogField
	 *            New dialog field.
	 */
	public void changeValidationDialogField(DataModelNodeValidation validation,
			DataModelNodeFieldType dialogField) {
		// With no validation selected, the call does nothing and does not mark the editor as
		// changed. The other validation setters below follow the same rule.
		if (validation == null)
			return;
		validation.setDialogField(dialogField);
		mEditor.changed();
	}

	/**
	 * Changes the validation type in the current validation.
	 * 
	 * @param validation
	 *            Current validation.
	 * @param type
	 *            New validation type.
	 */
	public void changeValidationType(DataModelNodeValidation validation,
			ValidationType type) {
		if (validation == null)
			return;
		validation.setValidationType(type);
		mEditor.changed();
	}

	/**
	 * Changes the allow empty values flag in the current validation.
	 * 
	 * @param validation Current validation.
	 * @param allow New allow empty values flag.
	 */
	public void changeValidationAllowEmptyValues(DataModelNodeValidation validation,
			boolean allow) {
		if (validation == null)
			return;
		validation.setEmptyValueAllowed(allow);
		mEditor.changed();
	}

	
	
	/**
	 * Changes the data model name in the current validation.
	 * 
	 * @param validation Current validation.
	 * @param dataModelNodeName New data model name.
	 */
	public void changeValidationDataModelNodeName(DataModelNodeValidation validation,
			String dataModelNodeName) {
		if (validation == null)
			return;
		validation.setDataModelNodePath(dataModelNodeName);
		mEditor.changed();
	}

	
	/**
	 * Changes the validation operator for the current validation.
	 * 
	 * @param validation Current validation.
	 * @param validationOperator New validation operator.
	 */
	public void changeValidationOperator(DataModelNodeValidation validation,
			ValidationOperator validationOperator) {
		if (validation == null)
			return;
		validation.setValidationOperator(validationOperator);
		
		// The ANY operator compares against nothing, so the stored values are dropped.
		if (ValidationOperator.ANY.equals(validationOperator)) {
			// No values needed
			validation.setValues(null);
			
		}
		else {
			// The values are rebuilt from the validation type, not the operator, so a null
			// validation type throws NullPointerException here. Any values entered before the
			// operator change are always discarded.
			switch (validation.getValidationType()) {
				case DATE:
				case TIME:
					// In the case of DATE and TIME, a default value is set to make the data
					// consistent...
					validation.setValues(new ValidationValue[]{
							new ValidationValue(new Date()), 
							(ValidationOperator.BETWEEN.equals(validationOperator) || ValidationOperator.NOT_BETWEEN.equals(validationOperator)) ? new ValidationValue(new Date()) : null
					});
					break;
				default:
					// Validation types other than DATE and TIME get no default values, so the user
					// must enter them after choosing the operator.
					validation.setValues(null);
			}
		}
		mEditor.changed();
	}

	
	/**
	 * Changes the validation values for the current validation.
	 * 
	 * @param validation Current validation.
	 * @param values New values.
	 */
	public void changeValidationValues(DataModelNodeValidation validation,
			ValidationValue values[]) {
		if (validation == null)
			return;
		validation.setValues(values);
		mEditor.changed();
	}
	
	
	
	/**
	 * Changes the dialog field label for the current validation.
	 * 
	 * @param validation
	 *            Current validation.
	 * @param text
	 *            New text.
	 */
	public void changeValidationDialogFieldLabel(
			DataModelNodeValidation validation, String text) {
		if (validation == null)
			return;
		validation.setLabel(text);
		mEditor.changed();
	}

	/**
	 * Changes the error message text for the current validation.
	 * 
	 * @param validation
	 *            Current validation.
	 * @param text
	 *            New text.
	 */
	public void changeValidationErrorMessage(
			DataModelNodeValidation validation, String text) {
		if (validation == null)
			return;
		validation.setErrorMessage(text);
		mEditor.changed();
	}

	/**
	 * Undoable operation for creating new data node subtypes.
	 *
	 */
	public class CreateNewSubtypeOperation extends AbstractOperation {
		
		/** Subtypes model */
		private DataNodeSubtypes mSubtypes;
		
		/** Subtype which is created */
		private DataNodeSubtype mSubtype;

		/** Index of the created subtype */
		private int mSubtypeIndex;

		/** Parent composite */
		private DataNodeSubtypesListComposite mParent;

		/**
		 * Constructor.
		 * @param subtypes Subtypes model.
		 * @param parent Parent composite.
		 */
		public CreateNewSubtypeOperation(DataNodeSubtypes subtypes, DataNodeSubtypesListComposite parent) {
			super(Messages.getString(OPERATION_ADD_TITLE));
			mSubtypes = subtypes;
			mParent = parent;
		}


		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// The validator rejects empty names and names already in use before OK can be pressed,
			// so addNewSubtype only ever gets a new, non-empty name.
			final InputDialog inputDialog = new InputDialog(null, Messages.getString("AddSubtype"),
					Messages.getString("ENTER_SUBTYPE_NAME"), null,
					new DataNodeSubtypeNameValidator(mSubtypes));

			if (inputDialog.open() == InputDialog.OK) {
				String newSubtypeName = inputDialog.getValue();
				mSubtypes.addNewSubtype(newSubtypeName);
				// The object and index are kept so that redo can put back this exact instance at
				// the same position instead of creating a fresh one.
				mSubtype = mSubtypes.findSubtypeByName(newSubtypeName);
				mSubtypeIndex = mSubtypes.getIndexOfSubtype(newSubtypeName);
				mParent.updateListContent();
				return Status.OK_STATUS;
			}
			
			// A cancelled dialog leaves the model untouched. mSubtype stays null, which turns undo
			// and redo into no-ops.
			return Status.CANCEL_STATUS;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// Reinserts the very object created by execute at its old index, so edits made to it
			// before the undo survive redo. Nothing happens if execute never stored a subtype.
			if (mSubtype != null && mSubtypeIndex != -1) {
				// Insert old subtype, user redo
				mSubtypes.addNewSubtype(mSubtype, mSubtypeIndex);
				mParent.updateListContent();
			}
			return Status.OK_STATUS;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// The subtype is removed by its current name, then the selection listeners are told,
			// because the removed entry may have been selected.
			if (mSubtype != null) {
				mSubtypes.deleteSubtype(mSubtype.getName());
				mParent.updateListContent();
				mParent.fireSelectionChanged();
			}
			return Status.OK_STATUS;		}
				
	}
	
	
	/**
	 * Undoable operation for removing data node subtypes.
	 *
	 */
	public class RemoveSubtypeOperation extends AbstractOperation {
		
		/** Subtypes model */
		private DataNodeSubtypes mSubtypes;
		
		/** Subtype to be removed */
		private String mSubtypeToBeRemoved;
		
		/** Parent composite */
		private DataNodeSubtypesListComposite mParent;
		
		/** Removed subtype */
		private DataNodeSubtype mRemovedSubtype;
		
		/** Index of the removed subtype */
		private int mRemovedSubtypeIndex;
		
		/**
		 * Constructor.
		 * @param subtypes Subtypes model.
		 * @param subtypeToBeRemoved Subtype to be removed.
		 * @param parent Parent composite.
		 */
		public RemoveSubtypeOperation(DataNodeSubtypes subtypes,
				String subtypeToBeRemoved, DataNodeSubtypesListComposite parent) {
			super(Messages.getString(OPERATION_REMOVE_TITLE));
			mSubtypes = subtypes;
			mSubtypeToBeRemoved = subtypeToBeRemoved;
			mParent = parent;
		}


		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// The subtype object and its index must be captured before the delete, because both
			// lookups go by name and the name is gone afterwards. Undo reinserts this same object
			// at this index.
			mRemovedSubtype = mSubtypes.findSubtypeByName(mSubtypeToBeRemoved);
			mRemovedSubtypeIndex = mSubtypes.getIndexOfSubtype(mSubtypeToBeRemoved);
			mSubtypes.deleteSubtype(mSubtypeToBeRemoved);
			mParent.updateListContent();
			mParent.fireSelectionChanged();
			return Status.OK_STATUS;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// Redo runs execute again, so the object and index are captured anew from the current
			// model. The stored values from the first run are not reused.
			return execute(monitor, info);
		}
		

		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// Reinserts the original object, so its formats and validations come back unchanged.
			// It is then reselected by name so the detail view shows it again.
			mSubtypes.addNewSubtype(mRemovedSubtype, mRemovedSubtypeIndex);
			mParent.updateListContent();
			mParent.changeSelection(mSubtypeToBeRemoved);
			return Status.OK_STATUS;
		}		
		
	}	
	
	/**
	 * Undoable operation for renaming data node subtypes.
	 *
	 */
	public class RenameSubtypeOperation extends AbstractOperation {
		
		/** Subtypes model */
		private DataNodeSubtypes mSubtypes;
		
		/** Subtype to be renamed */
		private String mSubtypeToBeRenamed;
		
		/** New name of the subtype */
		private String mNewName;
		
		/** Parent composite */
		private DataNodeSubtypesListComposite mParent;
		
		/**
		 * Constructor.
		 * @param subtypes Subtypes model.
		 * @param subtypeToBeRenamed Subtype to be renamed.
		 * @param parent Parent composite.
		 */
		public RenameSubtypeOperation(DataNodeSubtypes subtypes,
				String subtypeToBeRenamed, DataNodeSubtypesListComposite parent) {
			super(Messages.getString(OPERATION_RENAME_TITLE));
			mSubtypes = subtypes;
			mSubtypeToBeRenamed = subtypeToBeRenamed;
			mParent = parent;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// The dialog starts with the current name filled in. The new name passes through the
			// same validator as for a new subtype.
			final InputDialog inputDialog = 
				new InputDialog(null, Messages.getString("RenameSubtype"),
					Messages.getString("ENTER_SUBTYPE_NAME"),
					mSubtypeToBeRenamed,
					new DataNodeSubtypeNameValidator(mSubtypes));
			
			if (inputDialog.open() == InputDialog.OK) {
				mNewName = inputDialog.getValue();				
				rename(mSubtypeToBeRenamed, mNewName);
				return Status.OK_STATUS;
			}
			else
				return Status.CANCEL_STATUS;
		}

		/**
		 * The model is renamed first, then the list entry, so that the list shows the name that
		 * the model now holds.
		 */
		private void rename(String oldName, String newName) {
				mParent.changeSelection(oldName);
				mSubtypes.renameSubtype(oldName, newName);
				mParent.renameSelectedSubtype(newName);			
		}				
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// mNewName is only set when the dialog was confirmed. Without it, undo and redo do
			// nothing and still report OK.
			if (mNewName != null && !mNewName.isEmpty()) {
				rename(mSubtypeToBeRenamed, mNewName);
			}
			return Status.OK_STATUS;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			if (mNewName != null && !mNewName.isEmpty()) {
				// Undo is the same rename with the names swapped, from the new name back to the
				// old one.
				rename(mNewName, mSubtypeToBeRenamed);
			}
			return Status.OK_STATUS;
		}		

	}
	
	
	/**
	 * Input validator for data node subtype names.
	 */
	private class DataNodeSubtypeNameValidator implements IInputValidator {

		/** Subtypes instance */
		private DataNodeSubtypes mSubtypes;

		/**
		 * Constructor.
		 * 
		 * @param subtypes
		 *            Subtypes instance.
		 */
		public DataNodeSubtypeNameValidator(DataNodeSubtypes subtypes) {
			mSubtypes = subtypes;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.dialogs.IInputValidator#isValid(java.lang.String)
		 */
		@Override
		public String isValid(String newText) {
			// A null or empty name is rejected. Only the empty string counts as empty, so a name
			// made of blanks passes this check.
			if (newText == null || newText.equals("")) {
				return Messages
						.getString("DataNodeSubtypesEditor.InvalidSubtypeName"); //$NON-NLS-1$
			}
			if (mSubtypes.isSubtypeUsed(newText)) {
				return Messages
						.getString("DataNodeSubtypesEditor.SubtypeExists"); //$NON-NLS-1$
			}
			// Returning null tells the dialog that the text is valid and enables OK.
			return null;
		}

	}
}
