/*
 * Lets the user pick one template item type from a column of radio buttons, each carrying its
 * DocumentTemplateItemType as widget data. The setters decide which buttons are enabled and must
 * be called before the dialog area is created, since createDialogArea reads the flags once. A
 * shared selection listener copies the clicked button's type into mDocumentTemplateItemType, which
 * getDocumentTemplateItemType returns after the dialog closes. For a switch object, every type
 * above the separator and the else type are disabled, leaving case and case default to their own
 * flags.
 */
package de.dorrevia.mtext.workbench.templatedesigner.dialogs;

import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject.DocumentTemplateItemType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class TemplateElementTypeDialog extends SelectionStatusDialog
	{
	/**
	 * Returned when the user never clicks a button; for a switch object an enabled case type is
	 * preselected instead.
	 */
	private DocumentTemplateItemType mDocumentTemplateItemType = DocumentTemplateItemType.MODEL;
	/**
	 * Read once in createDialogArea; changing these flags after the dialog area exists does not
	 * change the buttons.
	 */
	private boolean mElseButtonEnabled;
	private boolean mCaseButtonEnabled;
	private boolean mCaseDefaultButtonEnabled;
	private boolean mIsSwitchObject = false;

	/**
	 * Ignores events from widgets that are not buttons or that carry no DocumentTemplateItemType,
	 * so only the typed radio buttons change the result.
	 */
	SelectionListener mButtonSelectionListener = new SelectionAdapter()
		{
		@Override
		public void widgetSelected(SelectionEvent e)
			{
			if (e.widget instanceof Button && e.widget.getData() instanceof DocumentTemplateItemType)
				{
				mDocumentTemplateItemType = (DocumentTemplateItemType)e.widget.getData();
				}
			}
		};
	
	public TemplateElementTypeDialog(Shell parentShell)
		{
		super(parentShell);
		}
	
	/**
	 * Left empty; the chosen type is read through getDocumentTemplateItemType, not through the
	 * dialog's result list.
	 */
	@Override
	protected void computeResult()
		{
		// Nothing to do here ...
		}

	@Override
	protected Control createDialogArea(Composite parent)
		{
		Composite composite = (Composite)super.createDialogArea(parent);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		GridLayout layout = new GridLayout(1, false);
		Composite radioGroup = new Composite(composite, SWT.NONE);
		radioGroup.setLayout(layout);
		radioGroup.setLayoutData(data);
		
		// This GridData is already attached to radioGroup, and SWT reads it at layout time, so the
		// indent still applies.
		data.horizontalIndent = 20;
		
		Button button = new Button(radioGroup, SWT.RADIO | SWT.TOGGLE);
		button.setText(Messages.getString("ContentItemModel"));
		button.setData(DocumentTemplateItemType.MODEL);
		button.addSelectionListener(mButtonSelectionListener);
		button.setEnabled(!mIsSwitchObject);
		button = new Button(radioGroup, SWT.RADIO | SWT.TOGGLE);
		button.setText(Messages.getString("ContentItemInclude"));
		button.setData(DocumentTemplateItemType.INCLUDE);
		button.addSelectionListener(mButtonSelectionListener);
		button.setEnabled(!mIsSwitchObject);
		button = new Button(radioGroup, SWT.RADIO);
		button.setText(Messages.getString("ContentItemLoop"));
		button.setData(DocumentTemplateItemType.LOOP);
		button.addSelectionListener(mButtonSelectionListener);
		button.setEnabled(!mIsSwitchObject);
		button = new Button(radioGroup, SWT.RADIO);
		button.setText(Messages.getString("ContentItemSet"));
		button.setData(DocumentTemplateItemType.SET);
		button.addSelectionListener(mButtonSelectionListener);
		button.setEnabled(!mIsSwitchObject);
		button = new Button(radioGroup, SWT.RADIO);
		button.setText(Messages.getString("ContentItemWith"));
		button.setData(DocumentTemplateItemType.WITH);
		button.addSelectionListener(mButtonSelectionListener);
		button.setEnabled(!mIsSwitchObject);
		button = new Button(radioGroup, SWT.RADIO);
		button.setText(Messages.getString("ContentItemInsertionPoint"));
		button.setData(DocumentTemplateItemType.INSERTION_POINT);
		button.addSelectionListener(mButtonSelectionListener);
		button.setEnabled(!mIsSwitchObject);

		Label separator;
		
		button = new Button(radioGroup, SWT.RADIO);
		button.setText(Messages.getString("ContentItemCondition"));
		button.setData(DocumentTemplateItemType.CONDITION);
		button.addSelectionListener(mButtonSelectionListener);
        button.setEnabled(!mIsSwitchObject);
		button = new Button(radioGroup, SWT.RADIO);
		button.setText(Messages.getString("ContentItemSwitch"));
		button.setData(DocumentTemplateItemType.SWITCH);
		button.addSelectionListener(mButtonSelectionListener);
		button.setEnabled(!mIsSwitchObject);
		
		// Separates the general item types from else, case and case default, whose availability
		// depends on the context given through the setters.
		separator = new Label(radioGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		// As with the indent above, the layout object is consulted when the composite is laid out,
		// so changing it after setLayout still takes effect.
		layout.marginRight = 20;
		separator.setLayoutData(layoutData);
		
		button = new Button(radioGroup, SWT.RADIO);
		button.setText(Messages.getString("ContentItemElse"));
		button.setData(DocumentTemplateItemType.CONDITION_ELSE);
		button.addSelectionListener(mButtonSelectionListener);
		// Else is offered only when the caller enables it, and never for a switch object.
		button.setEnabled(mElseButtonEnabled && !mIsSwitchObject);
		button = new Button(radioGroup, SWT.RADIO);
		button.setText(Messages.getString("ContentItemCase"));
		button.setData(DocumentTemplateItemType.CASE);
		button.addSelectionListener(mButtonSelectionListener);
		button.setEnabled(mCaseButtonEnabled);
		// For a switch object, the case type is preselected both on screen and in the result, so
		// pressing OK without clicking returns CASE rather than the disabled MODEL default.
		if (mIsSwitchObject && mCaseButtonEnabled)
			{
			mDocumentTemplateItemType = DocumentTemplateItemType.CASE;
			button.setSelection(true);
			}
		button = new Button(radioGroup, SWT.RADIO);
		button.setText(Messages.getString("ContentItemCaseDefault"));
		button.setData(DocumentTemplateItemType.CASE_DEFAULT);
		button.addSelectionListener(mButtonSelectionListener);
		button.setEnabled(mCaseDefaultButtonEnabled);
		// Case default is preselected only when case is unavailable. With both enabled, CASE from
		// the block above wins; with neither enabled, the result stays MODEL.
		if (mIsSwitchObject && mCaseDefaultButtonEnabled && !mCaseButtonEnabled)
			{
			mDocumentTemplateItemType = DocumentTemplateItemType.CASE_DEFAULT;
			button.setSelection(true);
			}
		
		applyDialogFont(composite);
		return composite;
		}

	/**
	 * Returns the last clicked type, otherwise the preselected case type, otherwise MODEL.
	 */
	public DocumentTemplateItemType getDocumentTemplateItemType()
		{
		return mDocumentTemplateItemType;
		}

	public void setElseButtonEnabled(boolean enabled)
		{
		mElseButtonEnabled = enabled;
		}

	public void setCaseButtonEnabled(boolean caseButtonEnabled)
		{
		mCaseButtonEnabled = caseButtonEnabled;
		}

	public void setCaseDefaultButtonEnabled(boolean caseDefaultButtonEnabled)
		{
		mCaseDefaultButtonEnabled = caseDefaultButtonEnabled;
		}

	public void setIsSwitchObject(boolean isSwitchObject)
		{
		this.mIsSwitchObject = isSwitchObject;
		}
	}
