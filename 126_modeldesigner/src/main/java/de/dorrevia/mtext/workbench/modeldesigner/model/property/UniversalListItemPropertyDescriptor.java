package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import java.util.Locale;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Descriptor for a list field property. It always shows a fixed caption and is edited through a
 * UniversalListItemDialogCellEditor.
 */
public class UniversalListItemPropertyDescriptor extends PropertyDescriptor {

	/** Document name. */
	private final DocumentName mModelName;
	/** Translation property provider. */
	private final IResourceBundleStringEditorHelper mTranslationKeyProvider;
	/** The language of compilation */
	private final Locale mCurrentLanguage;
	/** Set of enabled ListItemDialog types. */
	private Set<UniversalListItemDialog.ListItemDialogType> mListItemTypes;

	/**
	 * Creates new instance.
	 *
	 * @param id property identifier
	 * @param displayName property label
	 * @param modelName document name.
	 * @param translationKeyProvider translation key helper
	 * @param listItemTypes Set of enabled dialog types.
	 */
	public UniversalListItemPropertyDescriptor(Object id, String displayName, DocumentName modelName, IResourceBundleStringEditorHelper translationKeyProvider, Locale currentLanguage, Set<UniversalListItemDialog.ListItemDialogType> listItemTypes)
	{
		super(id, displayName);
		// The caption ignores the value, so the property view never lists the items themselves.
		setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return Messages.getString("ListItemPropertyDescriptor.CAPTION");
			}
		});
		this.mModelName = modelName;
		this.mTranslationKeyProvider = translationKeyProvider;
		this.mCurrentLanguage = currentLanguage;
		this.mListItemTypes = listItemTypes;
	}

	/*
	 * (non-Javadoc) Method declared on IPropertyDescriptor.
	 */
	public CellEditor createPropertyEditor(Composite parent)
	{
		// Each call creates a new editor carrying the same document name, language and enabled
		// type set.
		CellEditor editor = new UniversalListItemDialogCellEditor(parent, mModelName, mTranslationKeyProvider, mCurrentLanguage, mListItemTypes);
		// The descriptor's validator, if any, is handed on to every new editor.
		if (getValidator() != null)
			editor.setValidator(getValidator());
		return editor;
	}
}
