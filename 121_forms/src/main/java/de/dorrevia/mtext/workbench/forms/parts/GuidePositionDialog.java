/*
 * Asks the user for a guide position as a unit value. load seeds the value from an integer in
 * internal units before the dialog area is built. Each edit re-parses the text into mValue,
 * storing null on failure, and refreshes the status line from a UnitValueCellEditorValidator.
 * computeResult does nothing; callers read getValue after the dialog closes.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.property.UnitValueCellEditorValidator;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;

import java.text.ParseException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class GuidePositionDialog extends SelectionStatusDialog
{
	private Text mEditor;

	/**
	 * This is initialized as a field before the constructor body runs, so it is already available
	 * when setTitle is called.
	 */
	Localizator mLocalizator = FormsEditorPlugin.getDefault().getLocalizator();

	/**
	 * mValue is shared by load, the modify listener and getValue, and is null while the text does
	 * not parse.
	 */
	protected UnitValue mValue;

	private UnitValueCellEditorValidator mValidator;
	
	/**
	 * Create a dialog.
	 * 
	 * @param parentShell
	 *            the parent shell, or <code>null</code> to create a top-level
	 *            shell
	 */
	protected GuidePositionDialog(Shell parentShell)
	{
		super(parentShell);
		setTitle(mLocalizator.getString("GUIDE_POSITION_LABEL"));
		setStatusLineAboveButtons(true);
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite result = (Composite) super.createDialogArea(parent);
		
		// The cast relies on the inherited dialog area using a GridLayout; two columns place the
		// label and the text side by side.
		GridLayout layout = (GridLayout) result.getLayout();		
		layout.numColumns = 2;
		layout.horizontalSpacing = 10;
		
		createContent(result);
		// The status is checked once before any edit, so an empty initial field is judged right
		// away.
		updateOKStatus();
		parent.layout(true, true);
		
		return result;
	}

	protected void createContent(Composite parent)
	{
		Label label = new Label(parent, SWT.NONE);
		String title = mLocalizator.getString("POSITION_LABEL");
		label.setText(title);
		label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
				
		mEditor = new Text(parent, SWT.SINGLE | SWT.BORDER);
		// The validator is built with a zero-centimetre value as its first argument.
		mValidator = new UnitValueCellEditorValidator(new UnitValue(0.0, UnitValue.CM), null, false, null);
	
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		mEditor.setLayoutData(layoutData);
		
		// The hint is set after setLayoutData, but on the same GridData object, so it still
		// applies.
		layoutData.widthHint = 300;
		
		// load must run before the dialog area is created; otherwise the field starts empty.
		mEditor.setText(mValue == null ? "" : mValue.toString());
		
		mEditor.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				try
				{
					// On a failed parse, the catch sets null, so getValue never returns a value
					// from earlier text.
					mValue = UnitValue.parse(mEditor.getText());
				}
				catch (ParseException e1)
				{
					mValue = null;
				}
				finally
				{
					// This sits in finally so that the status follows both successful and failed
					// parses.
					updateOKStatus();										
				}				
			}
		});
	}

	protected void computeResult()
	{
		// the value is read through getValue()
	}

	protected void updateOKStatus()
	{
		// Validation works on the raw text, independently of the parse above; an empty message
		// means OK.
		String errorMessage = mValidator.isValid(mEditor.getText());
		
		IStatus status = StringUtilities.isEmpty(errorMessage) ? new Status(IStatus.OK, PlatformUI.PLUGIN_ID,
				IStatus.OK, "", null) : new Status(IStatus.ERROR, PlatformUI.PLUGIN_ID,
				IStatus.ERROR, errorMessage, null);
		updateStatus(status);
	}
	
	public void load(int position)
	{
		// The integer is taken in UnitValue.INTERNAL units.
		mValue = new UnitValue(position, UnitValue.INTERNAL);
	}
	
	public UnitValue getValue()
	{
		return mValue;
	}
}
