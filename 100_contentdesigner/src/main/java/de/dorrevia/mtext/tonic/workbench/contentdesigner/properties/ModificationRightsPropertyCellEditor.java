package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Cell editor that opens the modification rights dialog for a part. The dialog result becomes the
 * new value. A null result leaves the value unchanged, because DialogCellEditor applies only
 * non-null results.
 */
public class ModificationRightsPropertyCellEditor extends DialogCellEditor
{
	private AbstractElementObject<Part> mModel;
	private ILabelProvider mLabelProvider;
	private Button mDialogButton;
	private ModificationRightsDialogProvider mModificationRightsDialogProvider = null;

	/**
	 * Conttructor.
	 */
	public ModificationRightsPropertyCellEditor(Composite parent, AbstractElementObject<Part> model, ILabelProvider labelProvider)
	{
		super(parent);
		this.mModel = model;
		this.mLabelProvider = labelProvider;
		// One provider per editor. It is cleared after every dialog so that handler data never
		// carries over to the next one.
		this.mModificationRightsDialogProvider = new ModificationRightsDialogProvider();
	}

	/**
	 * Creates the dialog.
	 */
	@Override
	protected Object openDialogBox(Control cellEditorWindow)
	{
		ModificationRightsDialog dialog = mModificationRightsDialogProvider.createDialog(cellEditorWindow.getShell(), mModel);
		Object result = null;

		// The finally block runs on OK, on cancel and when open() throws, so the provider is
		// always reset.
		try
		{
			if (dialog.open() == Window.OK)
			{
				result = dialog.getDialogResult();
			}
			return result;
		}
		finally
		{
			mModificationRightsDialogProvider.clear();
			// Result stays null on cancel or when the dialog yields no result. In that case
			// nothing is applied and the editor is refreshed instead.
			if (result == null)
			{
				// no changes: refresh the editor so the edit part becomes active again
				mModel.getEditor().handleDelayedRefresh();
			}
		}
	}

	/**
	 * Updates the label of the value.
	 */
	@Override
	protected void updateContents(Object value)
	{
		// The shown text comes from the label provider, not from value. Without a provider the
		// cell shows an empty string.
		String text = "";
		if (mLabelProvider != null)
		{
			text = mLabelProvider.getText(null);
		}
		super.updateContents(text);
	}

	@Override
	protected void focusLost()
	{
		// deactivates when it looses focus
		if (isActivated())
		{
			// Unlike the default CellEditor behaviour, no value is applied on focus loss. The cell
			// only closes.
			deactivate();
		}
	}

	/**
	 * Creates a button that allows to call the given dialog.
	 */
	@Override
	protected Button createButton(Composite parent)
	{
		// Kept in a field so that fireDialogButtonClick can trigger it. That method relies on
		// createButton having run first.
		mDialogButton = new Button(parent, SWT.DOWN);
		mDialogButton.setText("..."); //$NON-NLS-1$
		return mDialogButton;
	}

	/**
	 * Fires the event which forces the dialog to open. Bypasses the event handling of the OS layer and calls the listeners registered on the button
	 * directly so that the same code paths are executed.
	 */
	protected void fireDialogButtonClick()
	{
		// A bare Event is sent, so listeners see default field values.
		mDialogButton.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * @return the mModificationRightsDialogProvider
	 */
	protected ModificationRightsDialogProvider getModificationRightsDialogProvider()
	{
		return mModificationRightsDialogProvider;
	}

	/**
	 * Class responsible for the creation of the dialog.
	 */
	public class ModificationRightsDialogProvider
	{
		private ModificationRightsDialog mDialog = null;
		private CellEditorActivationHandlerFactory.ModificationRightCellEditorActivationHandler.ModificationRightCellEditorActivationHandlerData mHandlerData = null;

		/**
		 * The dialog to be used for the activated cell editor.
		 */
		protected ModificationRightsDialog createDialog(Shell parentShell, AbstractElementObject<Part> model)
		{
			mDialog = new ModificationRightsDialog(parentShell, model);
			handleSelection(mDialog);
			return mDialog;
		}

		private void handleSelection(ModificationRightsDialog dialog)
		{
			// Without handler data the dialog opens with no initial role selection.
			if (mHandlerData != null)
			{
				dialog.registerInitioalRoleSelection(mHandlerData.getRole(), mHandlerData.isAllowed());
			}
		}

		/**
		 * Clears all information kept, ready for re-use of the provider.
		 */
		protected void clear()
		{
			mDialog = null;
			mHandlerData = null;
		}

		/**
		 * Sets information about what was activating the current cell editor.
		 */
		public void setHandlerData(CellEditorActivationHandlerFactory.ModificationRightCellEditorActivationHandler.ModificationRightCellEditorActivationHandlerData data)
		{
			// Takes effect only if set before createDialog. clear drops it after each dialog, so
			// it applies to one dialog only.
			this.mHandlerData = data;
		}
	}
}
