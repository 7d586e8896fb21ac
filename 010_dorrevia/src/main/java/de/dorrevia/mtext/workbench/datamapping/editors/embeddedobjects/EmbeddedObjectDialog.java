/*
 * Dialog that edits one embedded object's file name and alias. load() fills the two string fields
 * before open(), and createDialogArea copies them into text fields. From then on, modify listeners
 * keep the fields in step with the text and re-run validation after each change. Until the user
 * edits the alias by hand, a change to the file name also sets the alias to the file's last path
 * segment. After OK, save() writes the fields into the data object.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.embeddedobjects;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.StatusLineDialog;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.property.EmbeddedObjectData;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The EmbeddedObjectDialog edits the file name and the alias of a single embedded object.
 *
 */
public class EmbeddedObjectDialog extends StatusLineDialog
{
	/**
	 * Starts as an empty string, so a dialog opened without load() shows empty fields and the
	 * "file name is empty" error.
	 */
	private String mEmbeddedObjectFileName = "";
	private String mAlias = "";
	private Text mEmbeddedObjectFileText, mAliasText;
	/**
	 * Passed to both browse filters so that file selection is limited to this project.
	 */
	private IProject mProject;
	/** This flag is <code>true</code> if the user has changed the alias. If so no automatic alias generation is performed. */
	protected boolean mUserChange;

	/**
	 * Constructor.
	 * @param parent
	 * @param project
	 */
	public EmbeddedObjectDialog(Shell parent, IProject project)
	{
		super(parent);
		this.mProject = project;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(1, false));

		GridData gridData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gridData);

		Composite controlsComposite = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout(4, false);
		controlsComposite.setLayout(layout);
		// The two grid rows hold four cells each: label, file text, two browse buttons; then
		// label, alias text and a filler spanning two columns.
		controlsComposite.setSize(800, 200);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.widthHint = 720;
		controlsComposite.setLayoutData(gridData);

		createEmbeddedObjectFileComposite(controlsComposite);
		createAliasComposite(controlsComposite);
		createStatusLine(composite);

		applyDialogFont(composite);
		
		// Runs once before any edit, so a blank dialog opens in the error state and a loaded valid
		// one opens as OK.
		updateOKStatus();

		return composite;
	}

	/**
	 * Creates the controls for the embedded object file name (for editing).
	 * @param parent Parent composite
	 */
	private void createEmbeddedObjectFileComposite(Composite parent)
	{
		Composite embeddedObjectFileComposite = parent;

		Label label = new Label(embeddedObjectFileComposite, SWT.NONE);
		GridData gridData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(gridData);
		label.setText(Messages.getString("EmbeddedObjects.Column.AttachmentFileName") + ":");

		mEmbeddedObjectFileText = new Text(embeddedObjectFileComposite, SWT.BORDER);
		gridData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		mEmbeddedObjectFileText.setLayoutData(gridData);
		// The field can be null here when load() copied a null value from the data object.
		if (mEmbeddedObjectFileName != null) {
			mEmbeddedObjectFileText.setText(mEmbeddedObjectFileName);
		}
		else {
			mEmbeddedObjectFileText.setText("");
		}

		mEmbeddedObjectFileText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e)
			{
				mEmbeddedObjectFileName = mEmbeddedObjectFileText.getText();
				if (!mUserChange) {
					// Setting the alias text here fires the alias modify listener. Focus is in the
					// file field, so mUserChange stays false and automatic updates go on.
					changeAliasName();
				}
				updateOKStatus();
			}
		});
		mEmbeddedObjectFileText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent event)
			{
			}

			public void focusLost(FocusEvent e)
			{
			}
		});

		// Browse button
		Button browseButton = new Button(embeddedObjectFileComposite, SWT.NONE);
		browseButton.setToolTipText(Messages.getString("EmbeddedObjects.Dialog.Browse"));
		browseButton.setImage(DataMappingPlugin.getImage("icons/dots.gif"));
		gridData = new GridData(GridData.END, GridData.CENTER, false, false);
		browseButton.setLayoutData(gridData);
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				// Turns the current text into a workspace path that the file dialog uses as its
				// starting selection.
				String fileName = PathUtil.toWorkspacePath(mEmbeddedObjectFileText.getText());

				// A null type array puts no resource type limit on the filter, unlike the image
				// button below.
				ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(mProject, (WorkbenchResourceType[]) null);
				WorkspaceFileDialog fileSelectionDialog = new WorkspaceFileDialog(getShell(), filter, fileName, false, false);
				fileSelectionDialog.setTitle(Messages.getString("EmbeddedObjects.Dialog.Browse_Title"));
				
				if (fileSelectionDialog.open() == Window.OK) {
					Object[] selection = fileSelectionDialog.getResult();
					// Only a file result is accepted. Folders or an empty result leave the text
					// unchanged.
					if (selection.length > 0 && selection[0] instanceof IFile) {
						String resourceFileName = fileSelectionDialog.getResourceFileName();
						Path path = new Path(resourceFileName);
						String embeddedObjectFileName = PathUtil.toMTextPath(path, true);
						// Goes through the modify listener, which updates the field, may reset the
						// alias and revalidates.
						mEmbeddedObjectFileText.setText(embeddedObjectFileName);
					}
				}
			}
		});
		
		// Browse button for images
		Button browseImgButton = new Button(embeddedObjectFileComposite, SWT.NONE);
		browseImgButton.setToolTipText(Messages.getString("EmbeddedObjects.Dialog.Browse_Images"));
		browseImgButton.setImage(DataMappingPlugin.getImage("icons/GraphicImage.gif"));
		gridData = new GridData(GridData.END, GridData.CENTER, false, false);
		browseImgButton.setLayoutData(gridData);
		browseImgButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				String fileName = PathUtil.toWorkspacePath(mEmbeddedObjectFileText.getText());

				// Same flow as the general browse button, but the filter offers only image
				// resources.
				ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(mProject, WorkbenchResourceType.IMAGE);
				WorkspaceFileDialog fileSelectionDialog = new WorkspaceFileDialog(getShell(), filter, fileName, false, false);
				fileSelectionDialog.setTitle(Messages.getString("EmbeddedObjects.Dialog.Browse_Image_Title"));
				
				if (fileSelectionDialog.open() == Window.OK) {
					Object[] selection = fileSelectionDialog.getResult();
					if (selection.length > 0 && selection[0] instanceof IFile) {
						String resourceFileName = fileSelectionDialog.getResourceFileName();
						Path path = new Path(resourceFileName);
						String embeddedObjectFileName = PathUtil.toMTextPath(path, true);
						mEmbeddedObjectFileText.setText(embeddedObjectFileName);
					}
				}
			}
		});
	}

	/**
	 * Creates the controls for the embedded object alias (for editing).
	 * @param parent Parent composite
	 */
	private void createAliasComposite(Composite parent)
	{
		Composite aliasComposite = parent;

		Label label = new Label(aliasComposite, SWT.NONE);
		GridData gridData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(gridData);
		label.setText(Messages.getString("EmbeddedObjects.Column.Alias") + ":");

		mAliasText = new Text(aliasComposite, SWT.SINGLE | SWT.BORDER);
		mAliasText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		if (mAlias != null) {
			mAliasText.setText(mAlias);
		}
		else {
			mAliasText.setText("");
		}
		mAliasText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e)
			{
				String newAlias = mAliasText.getText();
				mAlias = newAlias;
				updateOKStatus();
				// The flag is sticky (|=) and is set only when the alias field has focus during
				// the change. A typed edit sets it; a text change from changeAliasName leaves it
				// as it was.
				mUserChange |= mAliasText.isFocusControl();
			}
		});
		//disable spaces in alias
		mAliasText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e)
			{
				// An edit is rejected when the character that caused it is a space. Typing "my
				// alias" gives "myalias".
				e.doit = e.character != ' ';
			}
		});


		// Fills the last two of the four grid columns so that the alias row lines up with the file
		// row.
		Label labelFill = new Label(aliasComposite, SWT.NONE);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false);
		gridData.horizontalSpan = 2;
		labelFill.setLayoutData(gridData);
	}

	/**
	 * Updates the OK button.
	 */
	protected void updateOKStatus()
	{
		String message = validate();
		Status status;
		
		if (message == null) {
			// The OK status has an empty message. The error status below carries the first failing
			// check's text.
			status = new Status(IStatus.OK, "org.eclipse.ui", IStatus.OK, "", null); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			status = new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, message, null); //$NON-NLS-1$
		}

		updateStatus(status);
	}

	/**
	 * Returns null when both values are non-blank. Otherwise it returns the message for the first
	 * blank one, checking the file name first, so an empty dialog reports the file name.
	 */
	public String validate()
	{
		if (StringUtilities.isEmptyWithIgnoreWhiteSpace(mEmbeddedObjectFileName)) {
			return Messages.getString("EmbeddedObjectsDialog.Error_AttachmentFileNameIsEmpty");
		}

		if (StringUtilities.isEmptyWithIgnoreWhiteSpace(mAlias)) {
			return Messages.getString("EmbeddedObjectsDialog.Error_AliasIsEmpty");
		}

		return null;
	}

	/**
	 * Sets the alias to the last segment of the embedded object file name.
	 */
	private void changeAliasName()
	{
		// For example "images/logo.png" gives "logo.png". An empty name has no segment, so null
		// results and the alias is cleared.
		String lastSegment = (new Path(mEmbeddedObjectFileName)).lastSegment();
		String newAliasName = lastSegment;
		mAliasText.setText(newAliasName != null ? newAliasName : "");
		
	}

	protected void computeResult()
	{
	}

	/**
	 * Loads the given data into the dialog.
	 * @param dialogData the embedded object data
	 */
	public void load(EmbeddedObjectData dialogData)
	{
		// A loaded alias counts as chosen by the user, so editing the file name afterwards keeps
		// it.
		mUserChange = true;
		mEmbeddedObjectFileName = dialogData.getEmbeddedObjectFileName();
		mAlias = dialogData.getAlias();
	}

	/**
	 * Stores the dialog values into the given data; empty values are stored as <code>null</code>.
	 * @param dialogData the embedded object data
	 */
	public void save(EmbeddedObjectData dialogData)
	{
		// A blank alias is stored as null. The file name becomes null only when it is empty, not
		// when it is whitespace only. After OK, validate() has already ruled out both cases.
		String alias = StringUtilities.isEmptyWithIgnoreWhiteSpace(mAlias) ? null : mAlias;
		String embeddedObjectFileName = StringUtilities.isEmpty(mEmbeddedObjectFileName) ? null : mEmbeddedObjectFileName;
		
		dialogData.setAlias(alias);
		dialogData.setEmbeddedObjectFileName(embeddedObjectFileName);		
	}
}
