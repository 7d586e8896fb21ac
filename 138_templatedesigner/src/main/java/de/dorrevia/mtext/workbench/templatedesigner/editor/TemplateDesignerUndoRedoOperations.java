package de.dorrevia.mtext.workbench.templatedesigner.editor;

import de.dorrevia.mtext.workbench.datamapping.util.DataBindingHelper;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.CellEditor;

/**
 * Undo/redo support for the data binding's description, title, icon and image. Each edit runs as
 * an undoable action that writes the value into the DataBindingHelper and, on later undo or redo,
 * back into the cell editor.
 */
public class TemplateDesignerUndoRedoOperations extends CommonEditorUndoRedoOperations {
	/**
	 * Read and written by every action below, and marked dirty after each undo and redo.
	 */
	DataBindingHelper mDataBindingHelper;
	
	/**
	 * Initializes the undo and redo actions.
	 * 
	 * @param editor The editor the undo and redo actions are working on.
	 * @param dataBindingHelper The data binding helper whose properties are modified.
	 */
	public TemplateDesignerUndoRedoOperations(final ICommonEditorOperationsExtension editor, final DataBindingHelper dataBindingHelper) {
		super(editor);
		
		mDataBindingHelper = dataBindingHelper;
	}

	/**
	 * Executes a ModifyDBDescriptionAction action on the given text field replacing the
	 * given text. 
	 * 
	 * @param textField The field specifying the description.
	 * @param newText The replacing description text.
	 * @return The status of the command.
	 */
	public IStatus doModifyDBDescriptionAction(final CellEditor textField, final String newText) {
		final String actionName = getPropertyActionName(Property.description);
		return doAction(new ModifyDBDescriptionAction(textField, actionName, newText));
	}

	
	/**
	 * Executes a ModifyDBTitleAction action on the given text field replacing the
	 * given title. 
	 * 
	 * @param textField The field specifying the title.
	 * @param newText The replacing title.
	 * @return The status of the command.
	 */
	public IStatus doModifyDBTitleAction(final CellEditor textField, final String newText) {
		final String actionName = getPropertyActionName(Property.title);
		return doAction(new ModifyDBTitleAction(textField, actionName, newText));
	}

	/**
	 * Executes a ModifyDBIconAction action on the given text field replacing the
	 * given icon. 
	 * 
	 * @param textField The field specifying the icon.
	 * @param newText The replacing icon.
	 * @return The status of the command.
	 */
	public IStatus doModifyDBIconAction(final CellEditor textField, final String newText) {
		final String actionName = getPropertyActionName(Property.icon);
		return doAction(new ModifyDBIconAction(textField, actionName, newText));
	}	

	/**
	 * Executes a ModifyDBImageAction action on the given text field replacing the
	 * given image. 
	 * 
	 * @param textField The field specifying the image.
	 * @param newText The replacing image.
	 * @return The status of the command.
	 */
	public IStatus doModifyDBImageAction(final CellEditor textField, final String newText) {
		final String actionName = getPropertyActionName(Property.image);
		return doAction(new ModifyDBImageAction(textField, actionName, newText));
	}	
	
	/*
	 * Returns the display name of the action modifying the given property.
	 */
	private String getPropertyActionName(final Property property) {
		switch (property) { 
			case description:
				return Messages.getString("TemplateDesignerEditor.OverviewPage.Description"); //$NON-NLS-1$
			case title:
				return Messages.getString("TemplateDesignerEditor.OverviewPage.TITLE"); //$NON-NLS-1$
			case icon:
				return Messages.getString("TemplateDesignerEditor.OverviewPage.ICON"); //$NON-NLS-1$
			case image:
				return Messages.getString("TemplateDesignerEditor.OverviewPage.IMAGE"); //$NON-NLS-1$
		}
		// Reached only for a Property constant without a case above, in which case the action gets
		// an empty name.
		return ""; //$NON-NLS-1$
	}	

	/* ************************************************************************************************* */
	
	/**
	 * Action for modifying a CellEditor text field.
	 */
	private abstract class ModifyTextFieldAction extends AbstractAction {
		/**
		 * The cell editor that is refreshed on undo and redo.
		 */
		private CellEditor mTextField;
		/**
		 * Captured in execute, so undo restores exactly the value seen before the first apply,
		 * including null.
		 */
		private String mOldValue;
		private String mNewValue;
		/**
		 * False during the first apply, because the cell editor already shows the typed text and
		 * must not be written again. True afterwards, so undo and redo push the value back into
		 * the field.
		 */
		private boolean mRefreshControl;
	
		
		/**
		 * Creates a modify text field action for a CellEditor.
		 * 
		 * @param textField The field to replace the text.
		 * @param actionName The name of the action.
		 * @param newText The new field text.
		 */
		public ModifyTextFieldAction(final CellEditor textField, final String actionName, final String newText) {
			super(actionName);
			mTextField = textField;
			mNewValue = newText;
			mRefreshControl = false;
		}
		
		/*
		 * Returns the current value of the modified property.
		 */
		protected abstract String getPropertyValue();
		
		/*
		 * Sets the value of the modified property.
		 */
		protected abstract void setPropertyValue(String sPropertyValue);
		
		/*
		 * Overrides AbstractAction.
		 */
		public IStatus execute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
			// save old values
			mRefreshControl = false;
			// Must be read before redo runs, or the old value would already be overwritten.
			mOldValue = getPropertyValue(); // get value before
			// The first apply reuses redo; the field is left alone because mRefreshControl is
			// still false.
			final IStatus result = redo(monitor, info); // apply action
			// From here on the field no longer shows this action's value by itself, so undo and
			// redo must set it.
			mRefreshControl = true;
			return result;
		}
		
		/*
		 * Overrides AbstractAction.
		 */
		public IStatus undo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
			// The model is updated first; the field refresh below only mirrors it.
			setPropertyValue(mOldValue);
			if (mRefreshControl) {
				// refresh control
				TemplateDesignerUndoRedoOperations.this.getEditor().disableUndoManagement();
				try {
					mTextField.setValue(mOldValue);
				}
				finally {
					TemplateDesignerUndoRedoOperations.this.getEditor().enableUndoManagement();
				}
			}
			
			// update data binding markers
			mDataBindingHelper.setDataBindingDirty(true);
			// Always OK; a failing setter surfaces only as an exception.
			return Status.OK_STATUS;
		}
	
		/*
		 * Overrides AbstractAction.
		 */
		public IStatus redo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
			// Also runs on the first apply from execute, where only the model is changed.
			setPropertyValue(mNewValue); // apply action
			if (mRefreshControl) {
				// Same guard as in undo, so the refresh does not become a new undo entry.
				TemplateDesignerUndoRedoOperations.this.getEditor().disableUndoManagement();
				try {
					mTextField.setValue(mNewValue);
				}
				finally {
					TemplateDesignerUndoRedoOperations.this.getEditor().enableUndoManagement();
				}
			}
			
			// update data binding markers
			mDataBindingHelper.setDataBindingDirty(true);
			return Status.OK_STATUS;
		}	
	}

	/**
	 * Action for modifying the description of the data provider
	 */
	private class ModifyDBDescriptionAction extends ModifyTextFieldAction {
		
		/**
		 * Creates an modify description data provider action.
		 * 
		 * @param textField The description field.
		 * @param actionName The name of the action.
		 * @param newText The new description text.
		 */
		public ModifyDBDescriptionAction(final CellEditor textField, final String actionName, final String newText) {
			super(textField, actionName, newText);
		}
		
		/*
		 * Overrides ModifyTextFieldAction.
		 */
		protected String getPropertyValue() {
			return mDataBindingHelper.getDescription();
		}
		
		/*
		 * Overrides ModifyTextFieldAction.
		 */
		protected void setPropertyValue(String sPropertyValue) {
			mDataBindingHelper.setDescription(sPropertyValue);
		}
	}

	/**
	 * Action for modifying the title of the data provider
	 */
	private class ModifyDBTitleAction extends ModifyTextFieldAction {
		
		/**
		 * Creates an modify title data provider action.
		 * 
		 * @param textField The title field.
		 * @param actionName The name of the action.
		 * @param newText The new title text.
		 */
		public ModifyDBTitleAction(final CellEditor textField, final String actionName, final String newText) {
			super(textField, actionName, newText);
		}
		
		/*
		 * Overrides ModifyTextFieldAction.
		 */
		protected String getPropertyValue() {
			return mDataBindingHelper.getTitle();
		}
		
		/*
		 * Overrides ModifyTextFieldAction.
		 */
		protected void setPropertyValue(String sPropertyValue) {
			mDataBindingHelper.setTitle(sPropertyValue);
		}
	}
	
	/**
	 * Action for modifying the icon of the data provider
	 */
	private class ModifyDBIconAction extends ModifyTextFieldAction {
		
		/**
		 * Creates an modify icon data provider action.
		 * 
		 * @param textField The icon field.
		 * @param actionName The name of the action.
		 * @param newText The new icon name.
		 */
		public ModifyDBIconAction(final CellEditor textField, final String actionName, final String newText) {
			super(textField, actionName, newText);
		}
		
		/*
		 * Overrides ModifyTextFieldAction.
		 */
		protected String getPropertyValue() {
			return mDataBindingHelper.getIconName();
		}
		
		/*
		 * Overrides ModifyTextFieldAction.
		 */
		protected void setPropertyValue(String sPropertyValue) {
			mDataBindingHelper.setIconName(sPropertyValue);
		}
	}
	
	/**
	 * Action for modifying the image of the data provider
	 */
	private class ModifyDBImageAction extends ModifyTextFieldAction {
		
		/**
		 * Creates an modify image data provider action.
		 * 
		 * @param textField The image field.
		 * @param actionName The name of the action.
		 * @param newText The new image name.
		 */
		public ModifyDBImageAction(final CellEditor textField, final String actionName, final String newText) {
			super(textField, actionName, newText);
		}
		
		/*
		 * Overrides ModifyTextFieldAction.
		 */
		protected String getPropertyValue() {
			return mDataBindingHelper.getImageName();
		}
		
		/*
		 * Overrides ModifyTextFieldAction.
		 */
		protected void setPropertyValue(String sPropertyValue) {
			mDataBindingHelper.setImageName(sPropertyValue);
		}
	}
}
