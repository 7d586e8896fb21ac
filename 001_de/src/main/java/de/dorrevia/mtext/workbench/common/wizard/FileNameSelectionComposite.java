package de.dorrevia.mtext.workbench.common.wizard;

import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * A components that allows the user to select a container and a filename name.
 */
public abstract class FileNameSelectionComposite extends Composite
{
    private Text mContainerText;
    private Label mContainerLabel;
    private Control mFileText;
    private ComboViewer mComboFileViewer;
    private Label mFileNameLabel;
    private String mDefaultExtension;
    private String[] mAllowedExtensions;
    private final String mDefaultPrefix;
    private String[][] mPredefinedFileNames;

    private Button mBrowseButton;

    private final boolean mShowFileNameFiled;
    private String mFileName = "";

    private boolean mIgnoreFileExists = false;

    private IContainer mContainer;
    private IFile mFile;

    public FileNameSelectionComposite(Composite parent, int style, String defaultExtension)
    {
        // With only a default extension, that extension is also the sole allowed one; a null
        // default disables both the extension check and the completion in getFileName.
        this(parent, style, defaultExtension, defaultExtension == null ? null : new String[] { defaultExtension }, null);
    }

    public FileNameSelectionComposite(Composite parent, int style, String defaultExtension, String[] allowedExtensions,
            String defaultPrefix)
    {
        this(parent, style, defaultExtension, allowedExtensions, defaultPrefix, null);
    }

    public FileNameSelectionComposite(Composite parent, int style, String defaultExtension, String[] allowedExtensions,
            String defaultPrefix, String[][] predefinedFileNames)
    {
        this(parent, style, defaultExtension, allowedExtensions, defaultPrefix, predefinedFileNames, true);
    }

    /**
     * Creates the composite.
     * 
     * @param parent
     *            The parent component.
     * @param style
     *            The style bits like {@link SWT#MULTI}.
     * @param defaultExtension
     *            The default extension that shall be used for the selected
     *            file. Just the name without any dots.
     * @param allowedExtensions
     *            The allowed extensions for the file name. Parameter
     *            <code>defaultExtension</code> is still required for
     *            completing the file name, if it has no allowed extension.
     * @param defaultPrefix
     *            The default prefix for the selected files if any. Can not be
     *            changed by the user.
     * @param predefinedFileNames
     *            Optional list of predefined filenames.
     * @param showFileNameFiled
     *            Whether or not showing the file name field
     */
    public FileNameSelectionComposite(Composite parent, int style, String defaultExtension, String[] allowedExtensions, String defaultPrefix, String[][] predefinedFileNames, boolean showFileNameFiled)
    {
        super(parent, style);
        mDefaultExtension = defaultExtension;
        mAllowedExtensions = allowedExtensions;
        mDefaultPrefix = defaultPrefix;
        mPredefinedFileNames = predefinedFileNames;

        // Setup grid layout
        GridLayout layout = new GridLayout();
        setLayout(layout);
        // Three columns hold label, text field and browse button; the file name row fills only the
        // first two.
        layout.numColumns = 3;
        layout.verticalSpacing = 9;
        // Create content
        createContainerLabel();
        createContainerTextField();
        createBrowseButton();
        // When false, no file name widgets exist and getFileName and isEmptyFileName read
        // mFileName, which only setFileName changes.
        mShowFileNameFiled = showFileNameFiled;
        if (mShowFileNameFiled)
        {
            createFileNameLabel();
            createFileNameField();
        }
    }

    private void createContainerLabel()
    {
        mContainerLabel = new Label(this, SWT.NONE);
        mContainerLabel.setText(Messages.getString("FileNameSelectionComposite.CONTAINER_LABEL"));
    }

    private void createBrowseButton()
    {
        mBrowseButton = new Button(this, SWT.PUSH);
        mBrowseButton.setText(Messages.getString("FileNameSelectionComposite.BROWSE_BUTTON"));
        mBrowseButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                handleBrowse();
            }
        });
    }

    private void createFileNameLabel()
    {
        mFileNameLabel = new Label(this, SWT.NONE);
        mFileNameLabel.setText(Messages.getString("FileNameSelectionComposite.FILE_NAME_LABEL"));
    }

    private void createFileNameField()
    {
        // Each predefined entry is a String[] whose element 0 is the file name and element 1 a
        // description shown next to it.
        if (mPredefinedFileNames == null)
        {
            mFileText = new Text(this, SWT.BORDER | SWT.SINGLE);
            ((Text) mFileText).addModifyListener(new ModifyListener()
            {
                public void modifyText(ModifyEvent e)
                {
                    valuesChanged();
                }
            });
        }
        else
        {
            mFileText = new Combo(this, SWT.DROP_DOWN | SWT.BORDER);
            ((Combo) mFileText).addModifyListener(new ModifyListener()
            {
                @Override
                public void modifyText(ModifyEvent e)
                {
                    valuesChanged();
                }
            });
            ((Combo) mFileText).addVerifyListener(new VerifyListener()
            {
                @Override
                public void verifyText(VerifyEvent e)
                {
                    // reject the "name - description" label text of a predefined entry
                    if (e.text.indexOf(" - ") > -1)
                    {
                        // Choosing an entry would otherwise put its "name - description" label
                        // into the field; the selection listener below writes only element 0. Any
                        // other inserted text containing " - " is rejected too.
                        e.doit = false;
                    }
                }
            });
            mComboFileViewer = new ComboViewer((Combo) mFileText);
            mComboFileViewer.setContentProvider(new ArrayContentProvider());
            mComboFileViewer.setInput(mPredefinedFileNames);
            mComboFileViewer.setLabelProvider(new LabelProvider()
            {
                public String getText(Object element)
                {
                    // For example {"a.xml", "Main"} is listed as "a.xml - Main".
                    return ((String[]) element)[0] + " - " + ((String[]) element)[1];
                }
            });
            mComboFileViewer.addSelectionChangedListener(new ISelectionChangedListener()
            {
                public void selectionChanged(SelectionChangedEvent event)
                {
                    ISelection selection = event.getSelection();
                    if (!selection.isEmpty())
                    {
                        ((Combo) mFileText).setText(((String[]) ((StructuredSelection) selection).getFirstElement())[0]);
                    }
                }
            });
        }
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        mFileText.setLayoutData(gd);
        mFileText.setFocus();
    }

    private void createContainerTextField()
    {
        mContainerText = new Text(this, SWT.BORDER | SWT.SINGLE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        mContainerText.setLayoutData(gd);
        mContainerText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                valuesChanged();
            }
        });
    }

    /**
     * Uses the standard container selection dialog to choose the new value for
     * the container field.
     */
    private void handleBrowse()
    {
        ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(), ResourcesPlugin.getWorkspace().getRoot(), false, Messages.getString("FileNameSelectionComposite.SELECT_CONTAINER_DIALOG_TITLE"));
        if (dialog.open() == ContainerSelectionDialog.OK)
        {
            Object[] result = dialog.getResult();
            // The false argument allows no new container name, so only an existing container can
            // be chosen.
            if (result.length == 1)
            {
                // The result is a workspace path such as "/project/folder", which valuesChanged
                // resolves with findMember.
                mContainerText.setText(((Path) result[0]).toString());
            }
        }
    }

    /**
     * Returns the current value of the container or an empty string.
     * 
     * @return the current value of the container
     */
    public String getContainerName()
    {
        return mContainerText.getText();
    }

    /**
     * Sets the container's text value.
     * 
     * @param value
     *            The value for the container's text label.
     */
    public void setContainerName(String value)
    {
        mContainerText.setText(value);
    }

    /**
     * Returns the current value of the file or an empty string. The name always
     * contains a valid extension, if
     * {@link FileNameSelectionComposite#FileNameSelectionComposite(Composite, int, String)}
     * has been constructed with a default extension.
     * 
     * @return the current value of the file
     */
    public String getFileName()
    {
        // The returned name is completed. With default extension "xml", allowed {"xml"} and prefix
        // "p_": "a" becomes "p_a.xml" and "a.txt" becomes "p_a.txt.xml".
        String result = "";
        if (!mShowFileNameFiled)
        {
            result = mFileName;
        }
        else if (mFileText instanceof Text)
        {
            result = ((Text) mFileText).getText();
        }
        else
        {
            result = ((Combo) mFileText).getText();
        }
        // An empty field still yields "." plus the extension, so with a default extension this
        // never returns an empty string; emptiness is checked on the raw field instead.
        if (mDefaultExtension != null && !hasAllowedExtension(result))
        {
            result = result + "." + mDefaultExtension;
        }

        // The prefix is added after the extension, so a name with an allowed extension but no
        // prefix still gets the prefix.
        if (mDefaultPrefix != null && !result.startsWith(mDefaultPrefix))
        {
            result = mDefaultPrefix + result;
        }
        return result;
    }

    /**
     * Sets the file name's text field to the given value.
     * 
     * @param value
     *            the given value
     */
    public void setFileName(String value)
    {
        // Setting the value in hidden mode does not trigger validation; call checkStatus for that.
        if (!mShowFileNameFiled)
        {
            mFileName = value;
        }
        else if (mFileText instanceof Text)
        {
            Text textField = (Text) mFileText;
            textField.setText(value);
            // Selecting the whole text lets the next keystroke replace it. The value must not be
            // null.
            textField.setSelection(0, value.length());
        }
        else
        {
            ((Combo) mFileText).setText(value);
        }
    }

    /**
     * Returns the current caption of the container label.
     * 
     * @return the current caption of the container label
     */
    public String getContainerLabelCaption()
    {
        return mContainerLabel.getText();
    }

    public void setContainerLabelCaption(String value)
    {
        mContainerLabel.setText(value);
    }

    /**
     * Returns the current caption of the file name label.
     * 
     * @return the current caption of the file name label
     */
    public String getFileNameLabelCaption()
    {
        // Only usable when the file name field is shown; otherwise mFileNameLabel is null.
        return mFileNameLabel.getText();
    }

    public void setFileNameLabelCaption(String value)
    {
        mFileNameLabel.setText(value);
    }

    private String stripExtension(String filename)
    {
        int idx = filename.lastIndexOf('.');
        // Only the last extension is removed, so "a .xml" gives "a ", which the trailing space
        // check rejects. A name without a dot is returned unchanged.
        return (idx > -1 ? filename.substring(0, idx) : filename);
    }

    /**
     * Called by the listeners to validate the file and update the error message
     * of that component.
     */
    protected void valuesChanged()
    {
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        IResource resource = workspaceRoot.findMember(new Path(getContainerName()));

        String fileName = getFileName();
        if (getContainerName().length() == 0)
        {
            updateStatus(Messages.getString("FileNameSelectionComposite.ERROR_CONTAINER_REQUIRED"));
            return;
        }
        // Only projects and folders pass this mask; the workspace root and files are rejected.
        if (resource == null || (resource.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0)
        {
            updateStatus(Messages.getString("FileNameSelectionComposite.ERROR_CONTAINER_MUST_EXIST"));
            return;
        }
        else
        {
            IContainer container = (IContainer) resource;
            // Container and file are stored before the remaining checks, so getContainer and
            // getFile can return a name that later failed validation.
            mContainer = container;
            IFile file = container.getFile(new Path(fileName));
            mFile = file;
            // A closed project exists but is not accessible.
            if (!resource.isAccessible())
            {
                updateStatus(Messages.getString("FileNameSelectionComposite.ERROR_PROJECT_READONLY"));
                return;
            }
            // The raw field is checked because fileName already carries the added extension and
            // prefix.
            if (isEmptyFileName())
            {
                updateStatus(Messages.getString("FileNameSelectionComposite.ERROR_NO_FILENAME_SPECIFIED"));
                return;
            }
            if (fileName.startsWith(" ") || fileName.endsWith(" ") || stripExtension(fileName).endsWith(" "))
            {
                updateStatus(Messages.getString("FileNameSelectionComposite.ERROR_INVALID_FILENAME"));
                return;
            }
            // Backslashes count as separators. The search starts at index 1, so only a separator
            // after the first character is rejected here.
            int slashLoc = fileName.replace('\\', '/').indexOf('/', 1);
            if (slashLoc > 0)
            {
                updateStatus(Messages.getString("FileNameSelectionComposite.ERROR_INVALID_FILENAME"));
                return;
            }
            if (mDefaultPrefix != null && !fileName.startsWith(mDefaultPrefix))
            {
                updateStatus(Messages.format("FileNameSelectionComposite.ERROR_INVALID_FILENAME_PREFIX", mDefaultPrefix));
                return;
            }

            // This check runs before validateName, so the "exists" message wins over a name syntax
            // error.
            if (!mIgnoreFileExists && file.exists())
            {
                updateStatus(Messages.format("FileNameSelectionComposite.ERROR_FILE_EXISTS", file.getFullPath().toOSString()));
                return;
            }

            // Only ERROR severity blocks; warnings from the workspace still give a valid state.
            IStatus validNameStatus = ResourcesPlugin.getWorkspace().validateName(fileName, IResource.FILE);
            if (validNameStatus.getSeverity() == IStatus.ERROR)
            {
                updateStatus(validNameStatus.getMessage());
                return;
            }
        }

        // A null message clears the status.
        updateStatus(null);
    }

    public boolean hasAllowedExtension(String fileName)
    {
        // A null or empty list accepts any name, even one without a dot.
        if (mAllowedExtensions != null && mAllowedExtensions.length > 0)
        {
            int dotLoc = fileName.lastIndexOf('.');
            if (dotLoc > -1)
            {
                // The text after the last dot is compared ignoring case: "a.tar.XML" matches
                // "xml", and "a." yields an empty extension.
                String ext = fileName.substring(dotLoc + 1);
                boolean found = false;
                for (int i = 0; i < mAllowedExtensions.length; i++)
                {
                    if (ext.equalsIgnoreCase(mAllowedExtensions[i]))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    return false;
                }
            }
            else
            {
                // no extension given
                return false;
            }
        }
        return true;
    }

    public void setAllowedExtensions(String[] allowedExtensions)
    {
        this.mAllowedExtensions = allowedExtensions;
        // The first element becomes the completion extension, so the array must be non-null and
        // non-empty.
        this.mDefaultExtension = allowedExtensions[0];
        // Revalidation calls updateStatus at once, so the subclass must be ready to receive
        // messages.
        valuesChanged(); // allowed extensions has changed so validate again
    }

    public String[] getAllowedExtensions()
    {
        return this.mAllowedExtensions;
    }

    private boolean isEmptyFileName()
    {
        String result = "";
        if (mShowFileNameFiled)
        {
            if (mFileText instanceof Text)
            {
                result = ((Text) mFileText).getText();
            }
            else
            {
                result = ((Combo) mFileText).getText();
            }
        }
        else
        {
            result = mFileName;
        }

        if (result.length() == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Public entry point for validating on demand, for example after setFileName or
     * setIgnoreFileExists.
     */
    public void checkStatus()
    {
        valuesChanged();
    }

    /**
     * Called by this class to update the status message.
     * 
     * @param message
     *            The new status message.
     */
    protected abstract void updateStatus(String message);

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (mBrowseButton != null)
        {
            mBrowseButton.setEnabled(enabled);
        }
        // The viewer's control is mFileText, so the combo is switched twice; labels are not
        // switched at all.
        if (mComboFileViewer != null)
        {
            mComboFileViewer.getControl().setEnabled(enabled);
        }
        if (mFileText != null)
        {
            mFileText.setEnabled(enabled);
        }
        if (mContainerText != null)
        {
            mContainerText.setEnabled(enabled);
        }
    }

    /**
     * Focus the filename control.
     */
    public void focusFileNameControl()
    {
        // mFileText is null when the file name field is hidden.
        if (mFileText != null)
        {
            mFileText.setFocus();
        }
    }

    /**
     * Whether error message when file exists should be ignored
     * 
     * @return Whether error message when file exists should be ignored
     */
    public boolean isIgnoreFileExists()
    {
        return mIgnoreFileExists;
    }

    /**
     * Whether error message when file exists should be ignored
     * 
     * @param ignoreFileExists
     */
    public void setIgnoreFileExists(boolean ignoreFileExists)
    {
        this.mIgnoreFileExists = ignoreFileExists;
    }

    /**
     * Returns the selected resource as container
     * 
     * @return the selected resource as IContainer
     */
    public IContainer getContainer()
    {
        return this.mContainer;
    }

    /**
     * Returns the selected resource as IFile
     * 
     * @return the selected resource as IFile
     */
    public IFile getFile()
    {
        return mFile;
    }
}
