/*
 * Edits one form field event string as one of five kinds, each stored as a prefix plus a target:
 * mailto, mailtofdf, sendpost and goto take free text, and the fifth kind picks a JavaScript
 * resource written with an "mtx:" prefix. load supplies the existing value before the dialog area
 * is built. createDialogArea then builds the type combo and calls reloadFromValue, which splits
 * off the prefix, selects the matching entry and fills the detail editor. Each type change
 * disposes the detail editor and builds a new one, and each edit refreshes mValue and the OK
 * status. getValue joins prefix and target again and keeps the loaded event's file, model and id.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.HelpIds;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionEntry;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Dialog for editing a form field event: mail, post, goto or script.
 */
public class FormFieldEventDialog extends SelectionStatusDialog {

	public static final String FORM_FIELD_EVENT_DIALOG = "ID_FormFieldEventDialog";
	
	/**
	 * Value passed to load; if it stays null the dialog opens on the script type and getValue
	 * returns null file, model and event id.
	 */
	private FormFieldEventValue mEvent;
	private Combo mEventTypeSelectionCombo;
	/**
	 * Detail composite for the selected type, disposed and rebuilt on every type change.
	 */
	private Composite mCurrentEditor;
	/**
	 * Text field of the most recently built free-text editor (types 0 to 3); the script editor
	 * does not set it.
	 */
	private Text mText;
	private Composite mMainComposite;
	private FileSelectionEntry mSelectionEntry;
	/**
	 * Combo index 0 to 4 that getValue uses to pick the prefix; it is -1 only if the combo reports
	 * no selection.
	 */
	private int mEventTypeIndex;
	/**
	 * Target without its prefix; reset to "" on every type change, so switching type drops what
	 * was typed.
	 */
	private String mValue;
	
	protected FormFieldEventDialog(Shell parent) {
		super(parent);
		setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);	
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("FormFieldEventDialog.DialogLabel"));
	}

	@Override
    protected Control createDialogArea(Composite parent) {
		// initialize must run before reloadFromValue, which selects combo entries and builds
		// editors inside mMainComposite.
		Composite composite = (Composite) super.createDialogArea(parent);
		HelpIds.setHelpContextId(composite, FORM_FIELD_EVENT_DIALOG);
		initialize(composite);
		reloadFromValue();
		return composite;
	}
	
	/**
	 * Must be called before the dialog area is created, because reloadFromValue reads mEvent only
	 * once, from createDialogArea.
	 */
	public void load(FormFieldEventValue event) {
		mEvent = event;
	}
	
	private void reloadFromValue() {
		// A missing or empty event defaults to the script type with an empty target, which leaves
		// OK disabled.
		if (mEvent == null || StringUtilities.isEmpty(mEvent.getValue())) {
			mEventTypeSelectionCombo.select(4);
			eventTypeChanged(4);
			return;
		}
		String value = mEvent.getValue();
		// The prefix match ignores case but the target keeps its case, so "MailTo:a@b" selects
		// index 0 with text "a@b"; "mailtofdf:" cannot match this branch because its seventh
		// character is 'f', not ':'.
		if (value.toLowerCase().startsWith("mailto:")) {
			mEventTypeSelectionCombo.select(0);
			eventTypeChanged(0);
			mText.setText(value.substring("mailto:".length()));
			// eventTypeChanged cleared mValue, so it is restored from the field here.
			mValue = mText.getText();
		} else if (value.toLowerCase().startsWith("mailtofdf:")) {
			mEventTypeSelectionCombo.select(1);
			eventTypeChanged(1);
			mText.setText(value.substring("mailtofdf:".length()));
			mValue = mText.getText();
		} else if (value.toLowerCase().startsWith("sendpost:")) {
			mEventTypeSelectionCombo.select(2);
			eventTypeChanged(2);
			mText.setText(value.substring("sendpost:".length()));
			mValue = mText.getText();
		} else if (value.toLowerCase().startsWith("goto:")) {
			mEventTypeSelectionCombo.select(3);
			eventTypeChanged(3);
			mText.setText(value.substring("goto:".length()));
			mValue = mText.getText();
		} else {
			mEventTypeSelectionCombo.select(4);
			eventTypeChanged(4);
			if (value.toLowerCase().startsWith("mtx:")) {
				value = value.substring("mtx:".length());
			}
			mSelectionEntry.setDefaultEditValue(value);
			mValue = value;
		}
		// Runs after mValue is restored so a loaded non-empty value enables OK.
		updateOKStatus();
	}

	/**
	 * Builds the zero-margin main composite holding the type label and read-only combo;
	 * createDetailEditor later adds the detail editor below them.
	 */
	private void initialize(Composite parent) {
		mMainComposite = new Composite(parent, SWT.NONE);
		GridLayout mainLayout = new GridLayout();
		mainLayout.marginWidth = 0;
		mainLayout.marginHeight = 0;
		mMainComposite.setLayout(mainLayout);
		GridData parentLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mMainComposite.setLayoutData(parentLayoutData);
		
		Label typeLabel = new Label(mMainComposite, SWT.NONE);
		typeLabel.setText(Messages.getString("FormFieldEventDialog.EventType"));
		mEventTypeSelectionCombo = new Combo(mMainComposite, SWT.READ_ONLY);
		mEventTypeSelectionCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,true, false));
		// The item order defines the indices 0 to 4 that reloadFromValue, createDetailEditor and
		// getValue rely on.
		mEventTypeSelectionCombo.setItems(getEventTypes());
		mEventTypeSelectionCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				eventTypeChanged(mEventTypeSelectionCombo.getSelectionIndex());
			}
		});
	}

	protected void eventTypeChanged(int eventIndex) {
		mEventTypeIndex = eventIndex;
		mValue = "";
		if (mCurrentEditor != null) {
			mCurrentEditor.dispose();
		} 
		mCurrentEditor = createDetailEditor(eventIndex);
		updateOKStatus();
	}
	
	private Composite createDetailEditor(int eventIndex) {
		// Assigns the field directly as well as returning it; eventTypeChanged stores the same
		// composite.
		mCurrentEditor = new Composite(mMainComposite, SWT.NONE);
		GridLayout childLayout = new GridLayout();
		childLayout.marginWidth = 0;
		mCurrentEditor.setLayout(childLayout);
		mCurrentEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		switch (eventIndex) {
		case 0: // falls through
		case 1: // falls through
		case 2: // falls through
		case 3:
			Label label = new Label(mCurrentEditor, SWT.NONE);
			// Indices 0 and 1 share the e-mail recipient label.
			if (eventIndex < 2) {
				label.setText(Messages.getString("FormFieldEventDialog.EmailRecipient"));	
			} else if (eventIndex == 2) {
				label.setText(Messages.getString("FormFieldEventDialog.Url"));
			} else {
				label.setText(Messages.getString("FormFieldEventDialog.GoTo"));
			}
			mText = new Text(mCurrentEditor, SWT.BORDER | SWT.SINGLE);
			mText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,true, false));
			mText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					mValue = mText.getText();
					updateOKStatus();
				}
			});
			break;
		case 4:
			// File entry for JavaScript resources; the overridden filter limits browsing to
			// JavaScript files of the project from getProject, which may be null.
			mSelectionEntry = new FileSelectionEntry(mCurrentEditor, SWT.BORDER, 
					null, 
					Messages.getString("FormFieldEventDialog.SelectScript"), 
	    			"", ResourceType.JAVASCRIPT, false) {
	    		@Override
				protected ResourceTypeFileDialogFilter createResourceTypeFileDialogFilter() {
	    			return new ResourceTypeFileDialogFilter(getProject(),
	    					WorkbenchResourceType.JAVASCRIPT_FILE);
	    		}
	    	};
			final Text text = mSelectionEntry.getTextWidget();
			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					mValue = text.getText();
					updateOKStatus();
				}	
			});
			break;
		}
		// Relayout of the whole subtree is needed so the new editor appears where the disposed one
		// was.
		mCurrentEditor.getParent().layout(true, true);
		return mCurrentEditor;
	}

	/**
	 * Returns null when no event was loaded or it has no edited file.
	 */
	protected IProject getProject() {
	    return mEvent != null ? 
        	    (mEvent.getEditedFile() != null ? mEvent.getEditedFile().getProject() : null) : null;
	}
	
	private String[] getEventTypes() {
		List<String> types = new ArrayList<>();
		types.add(Messages.getString("FormFieldEventDialog.EventTypeMailTo"));
		types.add(Messages.getString("FormFieldEventDialog.EventTypeMailToFDF"));
		types.add(Messages.getString("FormFieldEventDialog.EventTypeSendPost"));
		types.add(Messages.getString("FormFieldEventDialog.EventTypeGoTo"));
		types.add(Messages.getString("FormFieldEventDialog.EventTypeSelectScript"));
		return types.toArray(new String[types.size()]);
	}
	
	/**
	 * No selection result is computed; the edited value is read through getValue.
	 */
	protected void computeResult() {
	}
	
	/**
	 * Passes a default of 400 by 250 pixels to DialogUtils.
	 */
	protected Point getInitialSize() {
		return DialogUtils.computeDefaultSize(getShell(), new Point(400, 250));
	}

	/**
	 * An empty target gives an empty value whatever the type; otherwise the prefix matches the
	 * index, e.g. index 1 with "a@b" gives "mailtofdf:a@b", and index 4 with "s.js" gives
	 * "mtx:s.js".
	 */
	public FormFieldEventValue getValue() {
		String value = "";
		switch (mEventTypeIndex) {
		case 0:
			if (!StringUtilities.isEmpty(mValue)) {
				value = "mailto:" + mValue;	
			}
			break;
		case 1:
			if (!StringUtilities.isEmpty(mValue)) {
				value = "mailtofdf:" + mValue;	
			}
			break;
		case 2:
			if (!StringUtilities.isEmpty(mValue)) {
				value = "sendpost:" + mValue;	
			}
			break;
		case 3:
			if (!StringUtilities.isEmpty(mValue)) {
				value = "goto:" + mValue;	
			}
			break;
		case 4:
			if (!StringUtilities.isEmpty(mValue)) {
				value = "mtx:" + mValue;	
			}
			break;
		}
		return new FormFieldEventValue(value, 
				mEvent != null ? mEvent.getEditedFile() : null,
				mEvent != null ? mEvent.getModel() : null, 
				mEvent != null ? mEvent.getEventId() : null);
	}
	
	/**
	 * An ERROR status makes SelectionStatusDialog disable OK; the message is empty, so only the
	 * button state changes.
	 */
	protected void updateOKStatus() {
		if (StringUtilities.isEmpty(mValue) || mEventTypeIndex == -1) {
			updateStatus(new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, "", null));	
		} else {
			updateStatus(new Status(IStatus.OK, "org.eclipse.ui", IStatus.OK, "", null));
		}
	}
	
}
