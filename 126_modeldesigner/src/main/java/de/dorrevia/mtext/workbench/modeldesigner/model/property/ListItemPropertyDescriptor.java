/*
 * Property descriptor whose cell editor opens a list item dialog, while the property sheet always
 * shows a fixed caption instead of the items. The simple flag is passed through to
 * ListItemDialogCellEditor, which uses it to choose between the line-based ListItemDialog and the
 * value-description dialog. When the translation key provider also implements
 * IResourceBundleStringEditorHelper2, it is told each time an edited value is applied.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper2;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property descriptor for list items.
 */
public class ListItemPropertyDescriptor extends PropertyDescriptor {

	// source model file name
	private final DocumentName mModelName;

	// provider for translation keys
	private final IResourceBundleStringEditorHelper mTranslationKeyProvider;
	
	// true, when only simple list items (IDs, labels) are allowed (else value descriptions as well)
	private boolean mSimple;

	/**
	 * Constructor.
	 */
	public ListItemPropertyDescriptor(
		Object id, 
		String displayName, 
		DocumentName modelName,
		IResourceBundleStringEditorHelper translationKeyProvider,
		boolean simple) {

		super(id, displayName);

		// Every element gets the same fixed caption text.
		setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return Messages.getString("ListItemPropertyDescriptor.CAPTION");
			}
		});
		// Keeps this property out of the sheet when several objects are selected at once.
		setAlwaysIncompatible(true);
		
		mModelName = modelName;
		mTranslationKeyProvider = translationKeyProvider;
		mSimple = simple;
	}

	/**
	 * @see PropertyDescriptor#createPropertyEditor(Composite)
	 */
	public CellEditor createPropertyEditor(Composite parent) {
		CellEditor editor = new ListItemDialogCellEditor(parent, mModelName, mTranslationKeyProvider, mSimple);
		// Any validator set on the descriptor is passed on to each new editor.
		if (getValidator() != null) {
			editor.setValidator(getValidator());
		}
		// Only applied values are reported to the helper; cancel and value changes are ignored.
		if (mTranslationKeyProvider instanceof IResourceBundleStringEditorHelper2) {
			editor.addListener(new ICellEditorListener() {
				public void cancelEditor() { }
				public void applyEditorValue() { 
					((IResourceBundleStringEditorHelper2) mTranslationKeyProvider).editorValueApplied(); }
		        public void editorValueChanged(boolean oldValidState, boolean newValidState) {}			
			});
		}
		return editor;
	}
	
}
