/*
 * Keeps the typed name in mTextContent, refreshed on every edit, and the clicked radio index in
 * mSelectedItem. A caller may preload a name with loadContent and set a validator before opening.
 * createDialogArea then builds the optional radio group above the name field. Each edit or radio
 * click re-runs updateOKStatus, and once the dialog closes getName and getSelectedItem return the
 * last values.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

import de.dorrevia.mtext.workbench.markingdesigner.Messages;

import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Asks for a name and, when items are given, for one of them as a radio button. OK needs a
 * non-empty name, a chosen item when any items were passed, and the validator's approval if one is
 * set.
 */
public class NameDialog extends SelectionStatusDialog
{
	private Text mText;
	private String mTextContent = "";
	private String[] mItems;
	/**
	 * -1 means no radio button has been clicked; only the radio listeners change it.
	 */
	private int mSelectedItem = -1;
	private INameValidator mValidator;
	
	public String getName()
	{
		return mTextContent;
	}
	
	public NameDialog(Shell parent, String title)
	{
		this(parent, title, null);
	}
	
	public NameDialog(Shell parent, String title, String[] items)
	{
		super(parent);
		setTitle(title);
		mItems = items;
	}
	
	public void setValidator(INameValidator validator)
	{
		mValidator = validator;
	}
	
	@Override
	protected void computeResult()
	{
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite)super.createDialogArea(parent);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Keeps the area at least 70 average characters wide.
		data.minimumWidth = convertWidthInCharsToPixels(70);
		composite.setLayoutData(data);

		createGroupControl(composite);
		createEditControl(composite);
		applyDialogFont(composite);
		
		return composite;
	}

	protected void createEditControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout layout = new GridLayout(2, false);
		layout.marginLeft = 5;
		layout.marginRight = 5;
		layout.marginTop = 0;
		layout.marginBottom = 5;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("NameDialog.Name"));
		
		mText = new Text(composite, SWT.BORDER);
		mText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		mText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e)
			{
				textModified(mText.getText());
			}
		});
		// Setting the text fires the modify listener, which copies it to mTextContent and computes
		// the first OK status.
		mText.setText(mTextContent);
	}

	protected void createGroupControl(Composite parent)
	{
		// A null or empty array adds no group, and updateOKStatus then skips the selection check.
		if (mItems == null || mItems.length <= 0)
			return;
		
		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.getString("NameDialog.Group"));
		group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// One equal-width column per item puts all radio buttons in a single row, so three items
		// give three columns.
		GridLayout layout = new GridLayout(mItems.length, true);
		layout.marginLeft = 5;
		layout.marginRight = 5;
		layout.marginTop = 0;
		layout.marginBottom = 5;
		group.setLayout(layout);

		for (int i = 0; i < mItems.length; i++)
		{
			// A final copy of the loop index lets each listener store its own position.
			final int index = i;
			Button button = new Button(group, SWT.RADIO);
			button.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			button.setText(mItems[i]);
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e)
				{
					mSelectedItem = index;
					updateOKStatus();
				}
			});
		}
	}

	public void loadContent(String name)
	{
		mTextContent = name;
	}
	
	protected void textModified(String text)
	{
		mTextContent = text;
		updateOKStatus();
	}

	protected void updateOKStatus()
	{
		// Example: an empty name fails, and with items {"A","B"} the name "x" still fails until a
		// radio is clicked. A name of spaces passes, since only the empty string is rejected.
		if (getName().equals("") || (mItems != null && mItems.length > 0 && mSelectedItem == -1))
		{
			updateStatus(new Status(Status.ERROR, "org.eclipse.ui", Status.ERROR, "", null));
			return;
		}
			
		// The validator is consulted only after the basic checks pass, and a rejection shows a
		// message formatted with the name.
		if (mValidator != null && !mValidator.validate(getName()))
		{
			updateStatus(new Status(Status.ERROR, "org.eclipse.ui", Status.ERROR, Messages.format("NameDialog.InvalidOrUsedName", getName()), null));
			return;
		}

		updateStatus(new Status(Status.OK, "org.eclipse.ui", Status.OK, "", null));
	}

	public int getSelectedItem()
	{
		return mSelectedItem;
	}
}
