/*
 * Builds a labelled row for choosing a workspace file: a label or hyperlink, a text field, a
 * browse button and an optional clear button, all created from the constructor through
 * createControls. The text field holds the whole selection state, and getSelectedFile turns its
 * contents into an IFile. It does so by adding the default extension or mapping through the
 * resource type, then looking the name up below the root project of the dialog filter that
 * subclasses supply. Text changes reach the single change listener through the modify listener,
 * except during setDefaultEditValue, which detaches it; each change also recomputes whether the
 * clear button is enabled. Activating the hyperlink opens an existing selected file in an editor,
 * or otherwise runs a new-resource wizard and copies a matching file it creates back into the
 * field.
 */
package de.dorrevia.mtext.workbench.common.swt;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.wizards.NewWizardRegistry;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.wizards.IWizardDescriptor;

/**
 * Component for the selection of files which is displayed as a label and a combined textfield and file browse
 * button.
 */
public abstract class FileSelectionEntry
{
    /**
     * Receives the label and the text/button composite directly; that composite gets GridData,
     * which only takes effect under a GridLayout. Disposing this parent triggers dispose().
     */
    private final Composite mParent;
    
    /**
     * Optional; when null, every branch of createControls builds plain SWT widgets instead of
     * form-styled ones.
     */
    private FormToolkit mFormToolkit;
    
    private String mLabelText;
    
    /**
     * Only set when the label is a hyperlink; the plain Label of the other branch is not kept, so
     * setEnabled and setVisible cannot reach it.
     */
    private Hyperlink mLabel;
    
    /**
     * Becomes null once the widget is disposed, which is why getSelectedFileName, setEnabled,
     * setVisible and setDefaultEditValue test it first.
     */
    private Text mFilenameText;
    
    private Button mBrowseButton;
    
    private boolean mLabelAsHyperlink;
	
    /**
     * Initial field text; a null value becomes empty text in createControls.
     */
    private String mDefaultEditValue;
    
    /**
     * Created on first use by getDialogFilter from the subclass factory. It is then reused for the
     * root project, the browse dialog and filtering files created by the wizard.
     */
    private ResourceTypeFileDialogFilter mFileDialogFilter;
    
    /**
     * A single listener slot rather than a list: setting replaces the held listener, removing
     * clears it.
     */
    private FileSelectionChangeListener mFileSelectionChangeListener;
    
    /**
     * Default extension appended to file names without extension
     */
    private final String mFileExtension;

    /**
     * True if the file selection bases on a browse action
     */
    private boolean mFromDialog;
    
    /**
     * When set, names are mapped through PathUtil.fromDocumentName and passed on to the resource
     * lookup; the constructor that takes it leaves mFileExtension null.
     */
    private ResourceType mResourceType;
    
    private boolean mShowClearButton;
    
    /**
     * Null unless the clear button was requested, which setButtonsAvailability and setVisible rely
     * on.
     */
    private Button mClearButton;
    
    /**
     * Three-column grid holding the text, the browse button and the optional clear button; its
     * layout data is exposed by getTextButtonCompositeLayoutData.
     */
    private Composite mTextButtonComposite;
    
    /**
     * Stays null unless setDialogSettings is called; handed to DialogUtils before and after each
     * browse dialog.
     */
    private IDialogSettings mDialogSettings;
    
    // ----------------------------------------------------------------------------------------------------------------
    // Constructors
    
    public FileSelectionEntry(Composite parent, int style, FormToolkit formToolkit, String labelText,
            String defaultEditValue, String fileExtension)
    {
    	// Delegates with the label shown as a hyperlink.
    	this(parent, style, formToolkit, labelText, defaultEditValue, fileExtension, true);
    }
    
    public FileSelectionEntry(Composite parent, int style, FormToolkit formToolkit, String labelText,
    	String defaultEditValue, ResourceType resourceType, boolean labelAsHyperlink)
    {
    	// No default extension here, so getSelectedFile only maps names through the resource type.
    	this(parent, style, formToolkit, labelText, defaultEditValue, null, resourceType, labelAsHyperlink, false);
    }

	public FileSelectionEntry(Composite parent, int style, FormToolkit formToolkit, String labelText,
		String defaultEditValue, String fileExtension, boolean labelAsHyperlink)
	{
		// No resource type and no clear button; names only get the default extension appended.
		this(parent, style, formToolkit, labelText, defaultEditValue, fileExtension, null, labelAsHyperlink, false);
	}

    public FileSelectionEntry(Composite parent, int style, FormToolkit formToolkit, String labelText,
	    String defaultEditValue, String fileExtension, boolean labelAsHyperlink, boolean showClearButton)
    {
		this(parent, style, formToolkit, labelText, defaultEditValue, fileExtension, null, labelAsHyperlink,
			showClearButton);
    }

    private FileSelectionEntry(Composite parent, int style, FormToolkit formToolkit, String labelText,
    	    String defaultEditValue, String fileExtension, ResourceType resourceType, boolean labelAsHyperlink,
    		boolean showClearButton)
    {
        // All settings are stored before createControls runs, because it reads them.
        // createControls and the hooks it calls, such as isEditable, run before any subclass
        // fields are initialised.
        mFormToolkit    = formToolkit;
        
        mLabelText       = labelText;
        
        mDefaultEditValue    = defaultEditValue;
        
        mParent         = parent;

        mFileExtension  = fileExtension;
        
        mResourceType   = resourceType;
        
        mLabelAsHyperlink = labelAsHyperlink;
        
        mShowClearButton = showClearButton;
        
        // Ties this entry's dispose() to the parent's lifetime, so cleanup runs when the enclosing
        // composite goes away.
        mParent.addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                dispose();
            }
        });
        
        createControls();
    }
    
    // ----------------------------------------------------------------------------------------------------------------
    // Getters and Setters
    
    public void setDialogSettings(IDialogSettings dialogSettings)
    {
        mDialogSettings = dialogSettings;
    }
    
    private ResourceTypeFileDialogFilter getDialogFilter()
    {
        if (mFileDialogFilter == null)
        {
            mFileDialogFilter = createResourceTypeFileDialogFilter();
        }
        return mFileDialogFilter;
    }

    /**
     * Returns an empty string once the text widget is disposed, so getSelectedFile treats disposal
     * like an empty selection.
     */
    public String getSelectedFileName()
    {
        if (mFilenameText != null)
        {
            return mFilenameText.getText();
        }
        return "";
    }
    
    public IFile getSelectedFile()
    {
        String fileName = getSelectedFileName();
        return getSelectedFile(fileName);
    }
   
    /**
     * Resolves a typed or browsed name to a workspace file. Returns null for null or empty input,
     * or when the lookup throws IOException for an invalid path.
     */
    public IFile getSelectedFile(String fileName)
    {
        if (fileName != null && fileName.length() != 0)
        {
            if (!StringUtilities.isEmpty(mFileExtension))
            {
                fileName = PathUtil.toWorkspacePath(fileName);
                // The dot test covers the whole path. With extension .xml, the converted name
                // docs/letter becomes docs/letter.xml, while docs.v2/letter and letter.txt are
                // left unchanged.
                if (!fileName.contains(".") && !fileName.endsWith(mFileExtension))
                {
                    fileName += mFileExtension;
                }
            }
            if (mResourceType != null)
            {
            	// If the resource type cannot map the name, null comes back and the name is used
            	// as it stands.
            	IPath path = PathUtil.fromDocumentName(fileName, mResourceType);
            	fileName = path == null ? fileName: path.toString();
            }
            IPath path = new Path(fileName);
            // Relative names resolve against the root project of the subclass's dialog filter; if
            // no dialog has been opened yet, this is where the filter gets created.
            IProject currentProject = getDialogFilter().getRootProject();
            try
            {
                return WorkspaceResourceUtils.getResourceFile(currentProject, path, mResourceType);
            }
            catch (IOException e)
            {
                // ignore invalid path values
            }
        }
        return null;
    }
    
    /**
     * Wraps the resolved file; subclasses can override this to supply another input for the editor
     * named by getOpenEditorId.
     */
    protected IEditorInput createEditorInput() throws MTextException
    {
        return new FileEditorInput(getSelectedFile());
    }

    protected void createControls()
    {
        if (mLabelAsHyperlink)
        {
            if (mFormToolkit != null)
            {
                mLabel =  mFormToolkit.createHyperlink(mParent, mLabelText, SWT.NONE);
            }
            else
            {
                mLabel = new Hyperlink(mParent, SWT.NONE);                
                mLabel.setText(mLabelText);
            }
            // Activation either opens the selected file or, when there is none, starts the
            // subclass's wizard.
            mLabel.addHyperlinkListener(new IHyperlinkListener()
            {

                
                @Override
                public void linkActivated(HyperlinkEvent e)
                {
                    // If a resource is selected, open the editor
                    // If no resource is selected then if a wizard is defined show this wizard
                    String fileName = getSelectedFileName();
                    // An empty name, or one that resolves to no existing file, falls through to
                    // the wizard branch below. An exception while opening is logged and ends the
                    // handler without starting a wizard.
                    if (fileName.length() > 0) 
                    {
                        try
                        {
                            IFile file = getSelectedFile();
                            if (file != null && file.exists())
                            {
                                // An explicit editor id opens createEditorInput in the active
                                // page; otherwise the file's default editor is used.
                                if (getOpenEditorId() != null)
                                {
                                    IEditorInput ei = createEditorInput();
                                    
                                    Workbench wb = Workbench.getInstance();
                                    IWorkbenchPage page = wb.getActiveWorkbenchWindow().getActivePage();
                                    try
                                    {
                                        page.openEditor(ei, getOpenEditorId());
                                    }
                                    catch (PartInitException ex)
                                    {
                                        CommonPlugin.logError(getClass(), ex.getMessage(), ex);
                                    }
                                }
                                else
                                {
                                    WorkspaceResourceUtils.openFileInDefaultEditor(file);
                                }
                                return;
                            }
                        }
                        catch (Exception e3)
                        {
                            CommonPlugin.logError(getClass(), e3.getMessage(), e3);
                            return;
                        }
                    }
                    // Without a wizard id from the subclass, activating the link on an empty or
                    // missing selection does nothing.
                    final String wizardId = getWizardId();
                    if (wizardId != null)
                    {
                        // Create a resource change listener which reacts for creation of new document resource
                        IResourceChangeListener listener = new IResourceChangeListener()
                        {                            
                            // Returns true so that child deltas are visited too. Each added file
                            // that the dialog filter accepts schedules a text update.
                            IResourceDeltaVisitor visitor = new IResourceDeltaVisitor()
                                    {
                                        @Override
                                        public boolean visit(IResourceDelta delta)
                                                throws CoreException
                                        {
                                            final IResource resource = delta.getResource();
                                            if (resource instanceof IFile
                                                    && delta.getKind() == IResourceDelta.ADDED
                                                    && FileSelectionEntry.this.getDialogFilter().accept((IFile)resource))
                                            {
                                                // Resource change notifications may arrive off the
                                                // UI thread, and SWT widgets may only be touched
                                                // there, so the update is posted to the display. If
                                                // the wizard creates several accepted files, the
                                                // last posted update decides the text.
                                                mParent.getDisplay().asyncExec(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        String testDocumentName = convertCreatedResourceToText(resource);
                                                        // Going through setText fires the modify listener,
                                                        // so the change listener is notified with
                                                        // mFromDialog false.
                                                        FileSelectionEntry.this.mFilenameText.setText(testDocumentName);
                                                    }
                                                });
                                            }
                                            return true;
                                        }
                                    };
                                    
                            @Override
                            public void resourceChanged(IResourceChangeEvent event)
                            {
                                IResourceDelta delta = event.getDelta();
                                if (delta != null)
                                {
                                    try
                                    {
                                        delta.accept(visitor);
                                    }
                                    catch (CoreException e1)
                                    {
                                        CommonPlugin.logError(getClass(), e1.getLocalizedMessage(), e1);
                                    }
                                }
                            }
                        }; 
                        IWorkbench workbench = PlatformUI.getWorkbench();
                        IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
                        Shell shell = activeWorkbenchWindow.getShell();
                        NewWizardRegistry wizardRegistry = NewWizardRegistry.getInstance();
                        IWizardDescriptor wizardDescriptor = wizardRegistry.findWizard(wizardId);
						// Registered before the wizard opens and removed in the finally block, so
						// only resource changes made while the wizard runs are watched.
						ResourcesPlugin.getWorkspace().addResourceChangeListener(listener);
                        try
                        {
                            IWorkbenchWizard wizard = wizardDescriptor.createWizard();
                            IEditorPart activeEditor = activeWorkbenchWindow.getActivePage().getActiveEditor();
                            // The wizard's initial selection is the active editor's file, taken
                            // from a file editor input or else from the editor's IResource
                            // adapter; with no such resource it gets an empty selection.
                            IResource resource = null;
							if (activeEditor != null)
							{
								IEditorInput editorInput = activeEditor.getEditorInput();
								if (editorInput instanceof IFileEditorInput)
								{
									resource = ((IFileEditorInput) editorInput).getFile();
								}
								else
								{
									resource = activeEditor.getAdapter(IResource.class);
								}
							}
                            wizard.init(workbench, resource != null ? new StructuredSelection(resource)
                                    : StructuredSelection.EMPTY);
                            WizardDialog dialog = new WizardDialog(shell, wizard);
                            dialog.create();
                            // Blocking keeps open() from returning until the wizard closes, so the
                            // finally block does not remove the listener while the wizard can
                            // still create files.
                            dialog.setBlockOnOpen(true);
                            dialog.open();
                        }
                        catch (CoreException e1)
                        {
                            CommonPlugin.logError(getClass(), e1.getLocalizedMessage(), e1);
                        }
                        finally
                        {
                            ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
                        }
                    }
                }
                @Override
                public void linkEntered(HyperlinkEvent e)
                {
                    // Do nothing
                }
                @Override
                public void linkExited(HyperlinkEvent e)
                {
                    // Do nothing
                }
            });
        }
        else
        {
            if (mFormToolkit != null)
            {
                mFormToolkit.createLabel(mParent, mLabelText, SWT.NONE);        
            }
            else
            {
                Label label = new Label(mParent, SWT.NONE);
                label.setText(mLabelText);
            }
        }
        
        if (mFormToolkit != null)
        {
            mTextButtonComposite   = mFormToolkit.createComposite(mParent);
        }
        else
        {
            mTextButtonComposite   = new Composite(mParent, SWT.NONE);
        }
        // Three columns for text, browse and clear; without a clear button the browse button spans
        // two columns so the row stays filled.
        GridLayout gridLayout = new GridLayout(3, false);
        SWTUtils.resetMarginsGridLayout(gridLayout);
        mTextButtonComposite.setLayout(gridLayout);
        mTextButtonComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        String textInit = (mDefaultEditValue != null) ? mDefaultEditValue : "";
        if (mFormToolkit != null)
        {
            mFilenameText = mFormToolkit.createText(mTextButtonComposite, textInit, SWT.SINGLE | SWT.BORDER | SWT.FLAT);
        }
        else
        {
            mFilenameText = new Text(mTextButtonComposite, SWT.SINGLE | SWT.BORDER | SWT.FLAT);
            mFilenameText.setText(textInit);
        }
        // isEditable is a subclass hook; a read-only field still takes text set by browse, clear,
        // the wizard or setDefaultEditValue.
        mFilenameText.setEditable(isEditable());
        mFilenameText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        // Added after the initial text is set, so the default value does not notify anyone.
        mFilenameText.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                fireFileSelectionChanged();
            }
        });
        // Nulling the field on disposal is what the null checks elsewhere depend on.
        mFilenameText.addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                mFilenameText = null;
            }
        });
        
        Image browseButtonImage = CommonPlugin.getImage("icons/browsebutton_12x12.gif");
        if (mFormToolkit != null)
        {
            mBrowseButton = mFormToolkit.createButton(mTextButtonComposite, "", SWT.NONE);
        }
        else
        {
            mBrowseButton = new Button(mTextButtonComposite, SWT.NONE);
        }
        mBrowseButton.setImage(browseButtonImage);
                
        GridData gridDataBrowseButton = new GridData(GridData.END, SWT.BEGINNING, false, false);
        mBrowseButton.setLayoutData(gridDataBrowseButton);
        mBrowseButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                doButtonBrowseClick();
            }
        });
        
        if (this.mShowClearButton)
        {
	        Image clearButtonImage = CommonPlugin.getImage("icons/delete_12x12.gif");
	        if (mFormToolkit != null)
	        {
	            mClearButton = mFormToolkit.createButton(mTextButtonComposite, "", SWT.NONE);
	        }
	        else
	        {
	            mClearButton = new Button(mTextButtonComposite, SWT.NONE);
	            mClearButton.setText("");
	        }
	        mClearButton.setImage(clearButtonImage);
	        
	        GridData gridDataClearButton = new GridData(GridData.END, SWT.BEGINNING, false, false);
	        mClearButton.setLayoutData(gridDataClearButton);
	        mClearButton.addSelectionListener(new SelectionAdapter()
	        {
	            @Override
	            public void widgetSelected(SelectionEvent e)
	            {        	
                    // setText raises the modify event, so the change listener sees the empty name
                    // and setButtonsAvailability then disables this button.
                    mFilenameText.setText("");                    
	            }
	        });
        }
        else
        {
        	gridDataBrowseButton.horizontalSpan = 2;
        }
        
        // Sets the clear button's starting state; with an empty default text it starts disabled.
        setButtonsAvailability();
    }
    
    
    /**
     * Reads the widget directly, unlike getSelectedFileName, which falls back to an empty string
     * when the widget is gone.
     */
    public String getText()
    {
        return mFilenameText.getText();
    }

    /**
     * Starts the dialog from the raw field text rather than from getBrowseInitValue. A cancelled
     * dialog or a non-resource result returns false and leaves the text unchanged.
     */
    protected boolean doButtonBrowseClick()
    {
        String fileName = getText();
        String testDocumentName = fileBrowse(fileName);
        if (testDocumentName != null)
        {
           return doSelectFile(testDocumentName);
        }
        return false;
    }

    /**
     * The flag is true only while setText runs, so the modify event raised inside it passes
     * fromDialog true to the change listener; later edits see false again.
     */
    protected boolean doSelectFile(String fileName)
    {
        mFromDialog = true;
        mFilenameText.setText(fileName);
        mFromDialog = false;
        return true;
    }
    
    // for use in subclasses
    protected String getBrowseInitValue()
    {
    	return getFullPath();
    }

	/**
	 * Returns the resource path of the selected file, or the entered file name if no file is found.
	 * 
	 * @return resource path
	 */
	protected String getFullPath()
	{
		// Returns the resolved file's workspace full path in OS form, for example with backslashes
		// on Windows; otherwise returns the typed text unchanged.
		IFile selectedFile = getSelectedFile();
		String fileName;
		
		if (selectedFile != null)
		{
			fileName = getSelectedFile().getFullPath().toOSString();
		}
		else
		{
			fileName = getSelectedFileName();
		}
		
		return fileName;
	}

	/**
	 * Opens the workspace dialog preset with the given name and the shared filter. Returns null on
	 * cancel or when the first result is not an IResource; otherwise returns the name from
	 * getResourceFileName, with allowRelative passed through.
	 */
	protected String fileBrowse(String fileName, boolean allowRelative)
    {
		WorkspaceFileDialog<?> fileSelectionDialog = new WorkspaceFileDialog<>(mParent.getShell(), getDialogFilter(), fileName, false, false);
        DialogUtils.loadDialogSettings(mDialogSettings, fileSelectionDialog);
        try
		{
	        if (fileSelectionDialog.open() != IDialogConstants.OK_ID)
	        {
	            return null;
	        }    
	        
	        Object[] selection = fileSelectionDialog.getResult();
	        if (selection.length > 0 && selection[0] instanceof IResource) 
	        {
	            String testDocumentName = fileSelectionDialog.getResourceFileName(allowRelative, true);
	            return testDocumentName;
	        }
		}
		finally
		{
			// Saved in finally, so the settings are written back after Cancel as well as after OK.
			DialogUtils.saveDialogSettings(mDialogSettings, fileSelectionDialog);
		}
        return null;
    }
    
    protected String fileBrowse(String filename)
    {
        // Defaults to allowing relative names.
        return fileBrowse(filename, true);
    }
    
    protected String getWizardId()
    {
        // Hook: a non-null id enables the wizard branch of the hyperlink handler.
        return null;
    }
    
    protected String getOpenEditorId()
    {
        // Hook: a non-null id opens files with that editor instead of the file's default editor.
        return null;
    }

    /**
     * Called on first use through getDialogFilter. The filter decides the root project, what the
     * browse dialog offers and which created files are accepted.
     */
    protected abstract ResourceTypeFileDialogFilter createResourceTypeFileDialogFilter();
    
    public FileSelectionChangeListener getFileSelectionChangeListener()
    {
        return mFileSelectionChangeListener;
    }

    public void setFileSelectionChangeListener(FileSelectionChangeListener fileSelectionChangeListener)
    {
        mFileSelectionChangeListener = fileSelectionChangeListener;
    }
    
    /**
     * Clears the single slot whatever is passed; setDefaultEditValue depends on this to mute
     * notification.
     */
    public void removeFileSelectionChangeListener(
            FileSelectionChangeListener fileSelectionChangeListener)
    {
        // TODO more than one
        mFileSelectionChangeListener = null;
    }
    
    /**
     * Detaches the listener around setText so a programmatic default does not notify it, and
     * restores it in finally even if setText throws. Button state is still updated through the
     * modify event, and again at the end for the case with no text widget.
     */
    public void setDefaultEditValue(String defaultEditValue)
    {
        mDefaultEditValue = defaultEditValue;
        if (mFilenameText != null)
        {
            FileSelectionChangeListener fileSelectionChangeListener = mFileSelectionChangeListener;
            try
            {
                removeFileSelectionChangeListener(fileSelectionChangeListener);
                mFilenameText.setText(mDefaultEditValue);
            }
            finally
            {
                setFileSelectionChangeListener(fileSelectionChangeListener);
            }
        }
        setButtonsAvailability();
    }
    
    public Text getTextWidget()
    {
    	return mFilenameText;
    }
    
    /**
     * The clear button is not set here: setButtonsAvailability derives it. Disabling turns it off,
     * and enabling with text docs/a.xml turns it back on.
     */
    public void setEnabled(boolean enabled)
    {
        if (mBrowseButton != null)
        {
            mBrowseButton.setEnabled(enabled);
        }
        if (mFilenameText != null)
        {
            mFilenameText.setEnabled(enabled);
        }   
        if (mLabel != null)
        {
            mLabel.setEnabled(enabled);
        }
        setButtonsAvailability();
    }
    
    /**
     * Only the stored widgets are toggled; the text/button composite and a plain label keep their
     * current visibility.
     */
    public void setVisible(boolean visible)
    {
        if (mClearButton != null)
        {
            mClearButton.setVisible(visible);
        }
        if (mBrowseButton != null)
        {
            mBrowseButton.setVisible(visible);
        }
        if (mFilenameText != null)
        {
            mFilenameText.setVisible(visible);
        }   
        if (mLabel != null)
        {
            mLabel.setVisible(visible);
        }   
    }
    
	public Composite getParent()
	{
        return mParent;
    }

    /**
     * Default text for a file created by the wizard, its workspace full path in OS form.
     * Subclasses can return another form, as long as getSelectedFile can resolve it back.
     */
    protected String convertCreatedResourceToText(IResource resource)
    {
        return resource.getFullPath().toOSString();
    }

    protected boolean isEditable()
    {
        return true;
    }
    
    protected FormToolkit getFormToolkit()
    {
        return mFormToolkit;
    }

    protected void fireFileSelectionChanged()
    {
        // An InvalidFolderNameException from the listener is logged and does not stop the clear
        // button update.
        try
        {
            if (mFileSelectionChangeListener != null)
            {
                mFileSelectionChangeListener.fileSelectionChanged(mFromDialog);
            }
        }
        catch(InvalidFolderNameException e)
        {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
        }
        setButtonsAvailability();
    }
    
    /**
     * Runs from the parent's dispose listener; subclasses can override it to release their own
     * resources.
     */
    public void dispose()
    {
    }
    
    private void setButtonsAvailability()
    {
    	// The clear button is enabled only when the browse button is enabled and the text is
    	// non-empty. Empty text disables it; docs/a.xml with browse enabled enables it. Skipped
    	// when there is no clear button or it is disposed.
    	if (mClearButton != null && !mClearButton.isDisposed())
    	{
    		boolean empty = StringUtilities.isEmpty(getText());
    		boolean enabled = mBrowseButton.getEnabled() && !empty;
    		mClearButton.setEnabled(enabled);
    	}
    }
    
    public GridData getTextButtonCompositeLayoutData()
    {
        // The cast holds because createControls always sets a GridData on this composite; callers
        // can change it to adjust spans or spacing.
        return (GridData)mTextButtonComposite.getLayoutData();
    }
}
