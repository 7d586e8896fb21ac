/*
 * Text cell editor with a dialog button for strings that may be bound to a resource-bundle key.
 * Values are either plain text or "%key;text". doSetValue splits the key off into mResourceKey and
 * shows only the text, doGetValue joins the two again, and getCellEditorDialog opens a
 * ResourceBundleStringPropertyDialog with the current key, text, model name and read-only flag.
 * The model name comes from an IDocumentNameProvider when one was given, otherwise from the stored
 * DocumentName.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.resource.DocumentName;

import java.text.MessageFormat;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Der Editor für die Eigenschaft Resource-String.
 */
public class ResourceBundleStringPropertyCellEditor extends TextDialogCellEditor
{

	/**
	 * Key part including its leading '%', or null for plain text; doSetValue sets it, and
	 * doGetValue and the dialog read it.
	 */
	protected String mResourceKey;
	private DocumentName mModelName;
	private IDocumentNameProvider mDocumentNameProvider;
	private ICellEditorFactory mDialogCellEditorFactory = null;
	protected final IResourceBundleStringEditorHelper mTranslationKeyProvider;
	/**
	 * Handed to the dialog; setReadOnly also disables the text field when it sets this.
	 */
	private boolean mReadOnly;

	public ResourceBundleStringPropertyCellEditor(final Composite parent, final DocumentName modelName, final IResourceBundleStringEditorHelper translationKeyProvider)
	{
		super(parent);
		mModelName = modelName;
		mTranslationKeyProvider = translationKeyProvider;
	}

	public ResourceBundleStringPropertyCellEditor(final Composite parent, final DocumentName modelName,
			final IResourceBundleStringEditorHelper translationKeyProvider, final ICellEditorValidator validator)
	{
		super(parent);
		mModelName = modelName;
		mTranslationKeyProvider = translationKeyProvider;
		setValidator(validator);
	}

	public ResourceBundleStringPropertyCellEditor(final Composite parent, final IDocumentNameProvider documentNameProvider, final IResourceBundleStringEditorHelper translationKeyProvider)
	{
		super(parent);
		mDocumentNameProvider = documentNameProvider;
		mTranslationKeyProvider = translationKeyProvider;
	}

	public ResourceBundleStringPropertyCellEditor(final Composite parent, final int style, final DocumentName modelName, final IResourceBundleStringEditorHelper translationKeyProvider,
			final boolean horizontalTextFill, final ICellEditorValidator validator)
	{
		this(parent, style, modelName, translationKeyProvider, horizontalTextFill);
		setValidator(validator);
	}

	public ResourceBundleStringPropertyCellEditor(final Composite parent, final int style, final DocumentName modelName, final IResourceBundleStringEditorHelper translationKeyProvider,
			final boolean horizontalTextFill)
	{
		super(parent, style, horizontalTextFill);
		mModelName = modelName;
		mTranslationKeyProvider = translationKeyProvider;
	}

	public ResourceBundleStringPropertyCellEditor(final Composite parent, final int style, final DocumentName modelName,
            final IResourceBundleStringEditorHelper translationKeyProvider, final ICellEditorFactory dialogCellEditorFactory,
            final boolean horizontalTextFill)
	{
	    super(parent, style, horizontalTextFill);
	    mModelName = modelName;
	    mTranslationKeyProvider = translationKeyProvider;
	    mDialogCellEditorFactory = dialogCellEditorFactory;
	}

	public DocumentName getModelName()
	{
		// A provider takes precedence over the stored name, even over one set later through
		// setModelName.
		if ( mDocumentNameProvider != null )
		{
			return mDocumentNameProvider.getDocumentName();
		}
		return mModelName;
	}

	public void setModelName(final DocumentName modelName)
	{
		mModelName = modelName;
	}

	protected void doSetValue(final Object value)
	{
		String label = ""; //$NON-NLS-1$
		// Cleared first so that a key from the previous value never carries over to plain or null
		// input.
		mResourceKey = null;
		if ( value != null )
		{
			label = value.toString();
			// Only text that starts with '%' and contains ';' carries a key. "%greeting;Hello"
			// gives key "%greeting" and label "Hello", while "%greeting" without ';' stays whole
			// as the label with no key.
			if ( label.startsWith("%") ) //$NON-NLS-1$
			{
				final int idx = label.indexOf(";"); //$NON-NLS-1$
				if ( idx > -1 )
				{
					mResourceKey = label.substring(0, idx);
					label = label.substring(idx + 1);
				}
			}
			else
			{
				mResourceKey = null;
			}
		}
		super.doSetValue(label);
		// Selects all the text so that typing replaces it.
		text.selectAll();
		// Sofort Fehlermeldung anzeigen, wenn die Validierung fehlschlägt.
		if ( !isValueValid() && getErrorMessage() != null )
		{
			// The error message is used as a MessageFormat pattern with the shown label as
			// argument {0}.
			updateError(MessageFormat.format(getErrorMessage(), label));
		}
	}

	/**
	 * Hook for subclasses that display errors; it receives "" when the value becomes valid.
	 */
	protected void updateError(final String message)
	{
		// Standardmäßig keine Fehleranzeige.
	}

	protected void valueChanged(final boolean oldValidState, final boolean newValidState)
	{
		super.valueChanged(oldValidState, newValidState);
		// Passing an empty string clears a shown error once the input is valid.
		updateError(newValidState ? "" : getErrorMessage()); //$NON-NLS-1$
	}

	protected Object doGetValue()
	{
		final String result = (String)super.doGetValue();
		// A stored key is re-attached even to empty text, giving for example "%greeting;".
		if ( mResourceKey != null )
		{
			return mResourceKey + ";" + result; //$NON-NLS-1$
		}
		// Without a key, empty text means no value, so null is returned instead of "".
		if ( result.length() == 0 )
		{
			return null;
		}
		return result;
	}

	/**
	 * Returns the text in the field without any key, unlike doGetValue.
	 */
	public String getDisplayValue()
	{
		return (String)super.doGetValue();
	}

	/**
	 * Only toggles typing in the field; unlike setReadOnly, it does not disable the control and
	 * does not change what the dialog receives.
	 */
	public void setEditable(final boolean editable)
	{
		text.setEditable(editable);
	}

	public void setReadOnly(final boolean readOnly)
	{
		text.setEnabled(!readOnly);
		mReadOnly = readOnly;
	}

	protected IResultDialog getCellEditorDialog(final Control parent) throws Exception
	{
		final ICellEditorValidator cellEditorValidator = getValidator();
		final ResourceBundleStringPropertyDialog resourceBundleStringPropertyDialog = new ResourceBundleStringPropertyDialog(parent.getShell(), mTranslationKeyProvider, getModelName(),
		        mResourceKey, getDisplayValue(), mReadOnly, mDialogCellEditorFactory, true, cellEditorValidator);
		// A validator that implements IValidatorInfoReceiver gets the helper, the stored model
		// name and the helper's tree node, and is linked to the dialog it will check.
		if (cellEditorValidator instanceof ResourceBundleStringPropertyDialog.IValidatorInfoReceiver validator)
		{
			validator.setInfo(mTranslationKeyProvider, mModelName, mTranslationKeyProvider.getTreeNode(), null);
			validator.setDialog(resourceBundleStringPropertyDialog);
		}
        return resourceBundleStringPropertyDialog;
	}

	public IResourceBundleStringEditorHelper getTranslationKeyProvider()
	{
		return mTranslationKeyProvider;
	}

}
