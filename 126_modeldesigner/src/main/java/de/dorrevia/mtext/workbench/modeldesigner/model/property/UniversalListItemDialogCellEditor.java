package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.syntax.AbstractListFieldSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import java.util.Locale;
import java.util.Set;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/** A cell editor for editing list items. */
public class UniversalListItemDialogCellEditor extends DeletableDialogCellEditor {

	/** a simple label that displays the value */
	private Label label;
	/** Document name. */
	private final DocumentName mModelName;
	/** Translation property provider. */
	private final IResourceBundleStringEditorHelper mTranslationKeyProvider;
	/** The language of compilation */
	private final Locale mCurrentLanguage;
	/** Set of enabled ListItemDialog types. */
	private Set<UniversalListItemDialog.ListItemDialogType> mListItemTypes;

	/**
	 * Creates new instance of this CellEditor.
	 *
	 * @param parent parent control.
	 * @param modelName document name.
	 * @param translationKeyProvider translation key helper
	 * @param currentLanguage The language of compilation
	 * @param listItemTypes Set of enabled dialog types.
	 */
	protected UniversalListItemDialogCellEditor(Composite parent, DocumentName modelName,
			IResourceBundleStringEditorHelper translationKeyProvider, Locale currentLanguage, Set<UniversalListItemDialog.ListItemDialogType> listItemTypes) {
		// A null or empty listItemTypes makes the dialog use its default types.
		super(parent);
		this.mModelName = modelName;
		this.mTranslationKeyProvider = translationKeyProvider;
		this.mCurrentLanguage = currentLanguage;
		this.mListItemTypes = listItemTypes;
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
	}

	/**
	 * Opens the list item dialog and returns the edited value.
	 *
	 * @param cellEditorWindow the parent control
	 * @return the edited value, or the current value if the dialog was cancelled
	 */
	protected Object openDialogBox(Control cellEditorWindow) {

		// The dialog edits this same syntax instance in place.
		AbstractListFieldSyntax value = (AbstractListFieldSyntax) getValue();
		UniversalListItemDialog dialog = new UniversalListItemDialog(cellEditorWindow.getShell(),
				mModelName, mTranslationKeyProvider, mListItemTypes, mCurrentLanguage);

		dialog.setValue(value, mCurrentLanguage);

		// getValue returns the instance passed to setValue. OK and cancel therefore return the
		// same object, but only OK has written changes into it.
		if (dialog.open() == Window.OK) {
			value = dialog.getValue();
		}

		dialog.close();
		return value;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.DialogCellEditor#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite cell) {
		label = new Label(cell, SWT.NONE);
		return label;
	}

	/*
	 * (non-Javadoc) Method declared on DialogCellEditor.
	 */
	protected void updateContents(Object value) {
		// Shows a fixed caption, not the items. A null value leaves the previous text.
		if (label != null && value != null) {
			label.setText(Messages.getString("ListItemDialogCellEditor.CAPTION"));
		}
	}
}
