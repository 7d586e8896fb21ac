/*
 * Abstract dialog cell editor for a resource-bundle value of a model. Its button opens a
 * ResourceBundleStringPropertyDialog built from the stored helper, the model name and an optional
 * editor factory. A subclass then turns the dialog's string result into the value the cell holds.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Der Editor für die Eigenschaft Ressourcen-String.
 */
public abstract class ResourceBundleObjectPropertyCellEditor extends DeletableDialogCellEditor
{

	private DocumentName mModelName;
	/**
	 * Optional; stays null unless the five-argument constructor supplies one, and is passed to the
	 * dialog as is.
	 */
	private ICellEditorFactory mDialogCellEditorFactory = null;
	private final IResourceBundleStringEditorHelper mTranslationKeyProvider;

	public ResourceBundleObjectPropertyCellEditor(final Composite parent, final DocumentName modelName, final IResourceBundleStringEditorHelper translationKeyProvider)
	{
		super(parent);
		mModelName = modelName;
		mTranslationKeyProvider = translationKeyProvider;
	}

	public ResourceBundleObjectPropertyCellEditor(final Composite parent, final int style, final DocumentName modelName,	final IResourceBundleStringEditorHelper translationKeyProvider)
	{
		super(parent, style);
		mModelName = modelName;
		mTranslationKeyProvider = translationKeyProvider;
	}

    public ResourceBundleObjectPropertyCellEditor(final Composite parent, final int style, final DocumentName modelName,	final IResourceBundleStringEditorHelper translationKeyProvider,
    		 final ICellEditorFactory dialogCellEditorFactory)
    {
        super(parent, style);
        mModelName = modelName;
        mTranslationKeyProvider = translationKeyProvider;
        mDialogCellEditorFactory = dialogCellEditorFactory;
    }

	/**
	 * Einen Dialog öffnen, der mit dem speziellen Editor-Helper umgehen kann.
	 */
	@Override
	protected Object openDialogBox(final Control parent)
	{
		try
		{
			final ResourceBundleStringPropertyDialog dialog = new ResourceBundleStringPropertyDialog(parent.getShell(),
					mTranslationKeyProvider, mModelName, null, mDialogCellEditorFactory);
			// Cancel or close returns null without calling convertDialogResult.
			if ( dialog.open() != Window.OK )
			{
				return null;
			}
			return convertDialogResult(dialog.getDialogResult());
		}
		catch (final CoreException e)
		{
			// A CoreException from building or opening the dialog is logged under the concrete
			// class and also answered with null.
			CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * Maps the dialog's result string to the object stored in the cell; called only after the
	 * dialog closes with OK.
	 */
	protected abstract Object convertDialogResult(final String dialogResult);

}
