package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.IDialogListItems;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Property cell dialog that shows a <code>de.dorrevia.mtext.workbench.modeldesigner.model.property.ListItemDialog</code>.
 */
public class ListItemDialogCellEditor extends DeletableDialogCellEditor {

	// label of value set
	private Label label;

	// source model file name
	private final DocumentName mModelName;

	// provider for translation keys
	private IResourceBundleStringEditorHelper mTranslationKeyProvider;
	
	// true, when only simple list items (IDs, labels) are allowed (else value descriptions as well)
	private boolean mSimple;

	/**
	 * Constructor.
	 */
	protected ListItemDialogCellEditor(
		Composite parent, 
		DocumentName modelName,
		IResourceBundleStringEditorHelper translationKeyProvider,
		boolean simple) {

		super(parent);

		mModelName = modelName;
		mTranslationKeyProvider = translationKeyProvider;
		mSimple = simple;

		// start with an empty list
		doSetValue(new ArrayList<IDialogListItems.ListItem>());
	}

	/**
	 * Dispose resources.
	 */
	public void dispose() {
		super.dispose();
	}

	/**
	 * Opens a list item dialog and returns the edited list items.
	 * 
	 * @param cellEditorWindow
	 *            the parent control
	 * @return the list items
	 */
	protected Object openDialogBox(Control cellEditorWindow) {
		// The value must be a List of ListItem or null, or this cast fails at the first use.
		List<IDialogListItems.ListItem> returnValue = (List<IDialogListItems.ListItem>) getValue();
		AbstractListItemDialog dialog;
		// Simple mode edits plain labels, otherwise the dialog also handles value descriptions.
		if (mSimple) {
			dialog = new ListItemDialog(
				cellEditorWindow.getShell(), 
				mModelName, 
				mTranslationKeyProvider);
		} else {
			dialog = new ValueDescListItemDialog(
				cellEditorWindow.getShell(), 
				mModelName, 
				mTranslationKeyProvider);	
		}
		
		// The dialog is only seeded when the current value is a list, in the provider's current
		// locale.
		if ((getValue() != null) && (getValue() instanceof List)) {
			dialog.setListItems(returnValue, mTranslationKeyProvider.getCurrentLocale());
		}

        // On cancel the previous value is returned unchanged, so the property keeps its items.
        if (dialog.open() == Window.OK) {
            returnValue = dialog.getListItems();
        }
		dialog.close();

		return returnValue;
	}

	/**
	 * @see org.eclipse.jface.viewers.DialogCellEditor#createContents(Composite)
	 */
	protected Control createContents(Composite cell) {
		label = new Label(cell, SWT.NONE);
		return label;
	}

	/**
	 * @see org.eclipse.jface.viewers.DialogCellEditor#updateContents(Object)
	 */
	protected void updateContents(Object value) {
		// The cell shows a fixed caption rather than the items, and it is left untouched for a
		// null value.
		if ((label != null) && (value != null)) {
    		label.setText(Messages.getString("ListItemDialogCellEditor.CAPTION"));
		}
	}
	
}
