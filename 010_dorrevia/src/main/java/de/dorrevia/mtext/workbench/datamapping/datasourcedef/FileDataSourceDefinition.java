/*
 * Configures a data source backed by one workspace file, picked by typing a path or by browsing,
 * and builds the DataSource through the factory whose file extension matches.
 * loadDefaultConfigValues must run first: it stores the properties, the key prefix and any saved
 * file name. getConfigUI then builds the UI once and fills the text field with that saved name.
 * Typed edits restart a 200 ms WorkbenchJob. When the job runs, or a file is picked in the browse
 * dialog, listeners are notified and the text is written back to the properties under prefix plus
 * file-name suffix. The title-link action opens the named file in its default editor.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.resource.IProperties;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * The configuration UI for file based data sources.
 */
public class FileDataSourceDefinition implements IDataSourceDefinition
{
    /**
     * Suffix appended to the properties prefix to form the file-name key, e.g. prefix "ds1" gives
     * "ds1.FILE_NAME".
     */
    public static String DEFAULT_FILE_NAME_RESOURCE_PROPERTY = ".FILE_NAME";

    /** Visual component containing the data source settings */
    private Composite mMainComposite = null;

    /** 
     * Text to set the resource 
     */
    private Text mDataSourceResourceText;

    /**
     * Created lazily by getFormToolkit and disposed, then set to null, when the text widget is
     * disposed.
     */
    private FormToolkit mFormToolkit;
    
    /**
     * Copied from the resolver in the constructor; order matters, since findDataSourceFactory
     * returns the factory of the first type whose extension matches.
     */
    private List<SupportedFileType> mSupportedFiles;

    /** Here the data source models (= referenced files) are saved back */
    private IProperties mResourceProperties;

    /** 
     * Use this value to prefix all properties when saving back. 
     */
    private String mPropertiesPrefix;

    /** 
     * The listeners who are notified when {@link #mDataSourceResourceText} 
     * or any other visual component changed its value or selection  
     */
    private List<ConfigChangedListener> mConfigChangedListeners = 
        new ArrayList<ConfigChangedListener>();
    
    /**
     * File name read from the properties. It prefills the text when the UI is built and is what
     * getFileName returns while no text widget exists.
     */
    private String mDefaultFileName;

    /** Used to delay the processing of changes by 200 milliseconds */
    private Job modifyDataSourceJob;
    /**
     * Key suffix, set to the default in the constructor; subclasses may replace it through
     * setFileNameResourceProperty.
     */
    private String mFileNameResourceProperty;
    
    /**
     * False only while setDataSourceResourceText writes the text, so programmatic changes do not
     * schedule the modify job.
     */
    private boolean mDataSourceResourceTextLoaded = true;

    public FileDataSourceDefinition()
    {
        setFileNameResourceProperty(DEFAULT_FILE_NAME_RESOURCE_PROPERTY);
        SupportedFileTypesResolver sftResolver = new SupportedFileTypesResolver();
        List<SupportedFileType> extensions = sftResolver.getExtensions();
        mSupportedFiles = new ArrayList<SupportedFileType>(extensions);

        // The job exists from construction on, so the modify and dispose listeners can cancel it
        // without a null check.
        createModifyDataSourceJob();
    }
    
    /**
     * Returns null when the name is empty, nothing exists at that workspace path, or no supported
     * type matches the extension; data is passed unchanged to the factory.
     */
    public DataSource createDataSource(Object data) throws Exception
    {
        IFile file = getFile();
        if (file != null && file.exists())
        {
            IFileDataSourceFactory factory = findDataSourceFactory(file);
            if (factory != null)
            {
                DataSource ds = factory.createDataSource(file, data);
                return ds;
            }
        }
        return null;
    }

    /**
     * Case-insensitive match, e.g. "Data.XML" matches a type with extension "xml"; a file without
     * an extension yields null.
     */
    private IFileDataSourceFactory findDataSourceFactory(IFile file)
    {
        if (file != null && file.getFileExtension() != null)
        {
            String fileExtension = file.getFileExtension().toLowerCase();
            for (SupportedFileType type : mSupportedFiles)
            {
                String typeExtension = type.getFileExtension().toLowerCase();
                if (fileExtension.equals(typeExtension))
                {
                    return type.getFactory();
                }
            }
        }
        return null;
    }

    /**
     * Lazy access to {@link #mFormToolkit} 
     */
    protected FormToolkit getFormToolkit()
    {
        if (mFormToolkit == null)
        {
            mFormToolkit = new FormToolkit(Display.getDefault());
            mFormToolkit.setBorderStyle(SWT.BORDER);
        }
        return mFormToolkit;
    }
    
    /**
     * Creates the UI on first call and returns it.
     * 
     * @param parent the parent composite to host the UI
     * @param prefix the prefix of all properties (not used here)
     * @param properties the properties (not used here)
     */
    public Composite getConfigUI(Composite parent, String prefix, IProperties properties)
    {
        // The UI is built only on the first call; later calls return the existing composite, which
        // stays under its first parent.
        if (mMainComposite == null)
        {
            createPartControl(parent);
        }
        return getMainComposite();
    }

    /**
     * Defines the number of columns of {@link #mMainComposite} which is
     * layouted by a {@link GridLayout}. 
     */
    protected int getMainCompositeColumnCount()
    {
        // One column each for the empty label, the text field and the browse button; an override
        // must add controls to match the new count.
        return 3;
    }
    
    protected Composite createPartControl(Composite parent)
    {
        mMainComposite = getFormToolkit().createComposite(parent, SWT.NONE);
        mMainComposite.setLayout(new GridLayout(getMainCompositeColumnCount(), false));
        mMainComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        FormToolkit formToolkit = getFormToolkit();
        formToolkit.createLabel(mMainComposite, "");

        mDataSourceResourceText = formToolkit.createText(mMainComposite, "");
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        mDataSourceResourceText.setLayoutData(layoutData);
        
        mDataSourceResourceText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                // Skips scheduling while setDataSourceResourceText is writing.
                if (mDataSourceResourceTextLoaded)
                {
                    sheduleModifyDataSourceJob();
                }
            }
        });
        
        mDataSourceResourceText.addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                // Cancels a pending change so it cannot run after the widget is gone; with the
                // field null, getFileName falls back to mDefaultFileName.
                modifyDataSourceJob.cancel();
                mDataSourceResourceText = null;
                if (mFormToolkit != null)
                {
                    mFormToolkit.dispose();
                    mFormToolkit = null;
                }
            }
        });

        // Goes through setDataSourceResourceText, so prefilling the saved name neither schedules
        // the job nor writes the properties.
        if (mDefaultFileName != null)
        {
            setDataSourceResourceText(mDefaultFileName);
        }

        Image browseButtonImage = CommonPlugin.getImage("icons/browsebutton.gif");

        Button selectFileButton = getFormToolkit().createButton(mMainComposite, "", SWT.NONE);
        selectFileButton.setImage(browseButtonImage);

        selectFileButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                doButtonSelectDataSourceClick();
            }
        });
        
        return mMainComposite;
    }

    /**
     * Process the selection changes of the [...] button and modify
     * the {@link #mMainComposite}
     */
    private void doButtonSelectDataSourceClick()
    {
        IFileDialogFilter filter = getFileDialogFilter();
        Shell shell = Workbench.getInstance().getActiveWorkbenchWindow().getShell();

        // The current text is handed to the dialog as its initial selection.
        String dataSourceResourceText = mDataSourceResourceText.getText();
        
        WorkspaceFileDialog fileSelectionDialog = new WorkspaceFileDialog(
            shell, filter, dataSourceResourceText, false, false);
        
        // Dialog settings live in a "FileDataSource" section of the common plugin settings; they
        // are loaded before opening and saved in the finally block even when the dialog is
        // cancelled or throws.
        IDialogSettings dialogSettings = DialogUtils.getDialogSettings(
            "FileDataSource", null, CommonPlugin.getInstance().getDialogSettings());
        
        DialogUtils.loadDialogSettings(dialogSettings, fileSelectionDialog);

        try
        {
            if (fileSelectionDialog.open() == Dialog.OK)
            {
                Object[] selection = fileSelectionDialog.getResult();
                if (selection.length > 0 && selection[0] instanceof IResource)
                {
                    String fileName = fileSelectionDialog.getResourceFileName();

                    String text = mDataSourceResourceText.getText(); 
                    // Only a different name counts as a change. It is processed at once rather
                    // than debounced, because setDataSourceResourceText keeps the modify listener
                    // from firing.
                    if (!text.equals(fileName))
                    {
                        setDataSourceResourceText(fileName);
                        onModifyDataSourceFile();
                    }
                }
            }
        }
        finally
        {
            DialogUtils.saveDialogSettings(dialogSettings, fileSelectionDialog);
        }
    }    

    protected String getFilePropertyName()
    {
        // E.g. prefix "ds1" and suffix ".FILE_NAME" give "ds1.FILE_NAME"; the prefix is the one
        // stored by loadDefaultConfigValues.
        String propertyName = getPropertiesPrefix() + getFileNameResourceProperty();
        return propertyName;
    }
    
    protected IFileDialogFilter getFileDialogFilter()
    {
        // One resource type per supported file type, in the same order; repeated types are kept.
        List<WorkbenchResourceType> typeList = new ArrayList<WorkbenchResourceType>();
        int size = mSupportedFiles.size();
        for (int i = 0; i < size; i++)
        {
            typeList.add(mSupportedFiles.get(i).getType());
        }
        WorkbenchResourceType[] types = 
            typeList.toArray(new WorkbenchResourceType[typeList.size()]);
        return createFileDialogFilter(types);
    }

    protected IFileDialogFilter createFileDialogFilter(WorkbenchResourceType[] types)
    {
        // Hook for subclasses that need a different dialog filter.
        return new ResourceTypeFileDialogFilter(null, types);
    }

    /**
     * The returned action resolves the file from the current text each time it is asked, so it
     * follows later edits.
     */
    public IDataSourceDefinitionAction createTitleLinkActivatedRunable()
    {
        return new IDataSourceDefinitionAction()
        {
            public void run()
            {
                // Any exception from resolving or opening the file is caught and dropped, so
                // activating the link never raises an error.
                try
                {
                    IFile file = getFile();
                    if (file.exists())
                    {
                        WorkspaceResourceUtils.openFileInDefaultEditor(file);
                    }
                }
                catch (Exception e)
                {
                }                
            }
            
            // The composite hosting this definition shows its title as a hyperlink when this
            // returns true and as a plain label otherwise.
            public boolean isEnabled()
            {
                IFile file = getFile();
                if (file != null && file.exists())
                {
                    return true;
                }
                return false;
            }
            
            // Reads the text widget directly, unlike the outer getFile, which falls back to
            // mDefaultFileName; it needs the UI to have been created.
            private IFile getFile()
            {
                String dataSourceRes = mDataSourceResourceText.getText();
                if (!StringUtilities.isEmpty(dataSourceRes))
                {
                    IPath path = new Path(dataSourceRes);
                    if (ResourcesPlugin.getWorkspace().getRoot().exists(path))
                    {
                        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
                        return file;
                    }
                    else 
                    {
                        return null;    
                    }
                }
                else
                {
                    return null;
                }

            }
        };
    }

    /**
     * Load values from the properties model to default data
     * source definition controls
     */
    public void loadDefaultConfigValues(String prefix, IProperties properties)
    {
        // Stored even when null; later reads of the prefix and properties use these values.
        mResourceProperties = properties;
        mPropertiesPrefix = prefix;

        if (mResourceProperties != null)
        {
            String filePropertyName = getFilePropertyName();
            String fileName = (String) mResourceProperties.getProperty(filePropertyName);
            // An absent property leaves any earlier default untouched.
            if (fileName != null)
            {
                mDefaultFileName = fileName;
            }
        }
    }

    /**
     * Guards fireConfigChanged against re-entry while listeners run.
     */
    private boolean mFireChangesProcessing = false; 
    
    /**
     * Notifies {@link #mConfigChangedListeners}. Ignores recursive
     * calls made while the listeners are being notified.
     */
    protected void fireConfigChanged()
    {
        // A fire requested during notification, e.g. by a listener that changes the config, is
        // dropped, not queued.
        if (mFireChangesProcessing)
        {
            return;
        }
        try
        {
            mFireChangesProcessing = true;
            for (ConfigChangedListener listener : mConfigChangedListeners)
            {
                listener.configChanged();
            }
        }
        finally
        {
            // Reset in finally so an exception from a listener does not block all later
            // notifications.
            mFireChangesProcessing = false; 
        }
    }

    public void addConfigChangedListener(ConfigChangedListener listener)
    {
        mConfigChangedListeners.add(listener);
    }

    public void removeConfigChangedListener(ConfigChangedListener listener)
    {
        mConfigChangedListeners.remove(listener);
    }

    protected String getFileName()
    {
        // The widget is null before createPartControl runs and after it is disposed.
        if (mDataSourceResourceText != null)
        {
            return mDataSourceResourceText.getText();
        }
        else
        {
            return mDefaultFileName;
        }
    }

    protected Composite getMainComposite()
    {
        return mMainComposite;
    }

    protected String getPropertiesPrefix()
    {
        return mPropertiesPrefix;
    }

    protected String getFileNameResourceProperty()
    {
        return mFileNameResourceProperty;
    }
    
    protected void setFileNameResourceProperty(String fileNameResourceProperty)
    {
        mFileNameResourceProperty = fileNameResourceProperty;
    }

    protected IProperties getResourceProperties()
    {
        return mResourceProperties;
    }

    protected void createModifyDataSourceJob()
    {
        // Cancels any earlier job before replacing it, so the old one cannot run later.
        if (modifyDataSourceJob != null)
        {
            modifyDataSourceJob.cancel();
        }
        
        // A WorkbenchJob runs on the UI thread, which SWT requires for reading the text widget.
        modifyDataSourceJob = new WorkbenchJob("Modify Data Source Resource")
        {
            public IStatus runInUIThread(IProgressMonitor monitor)
            {
                onModifyDataSourceFile();
                return Status.OK_STATUS;
            }
        };
        // A system job is not shown in the progress views.
        modifyDataSourceJob.setSystem(true);
    }
    
    
    /**
     * @return the file named by {@link #getFileName()}.
     * May return null if the file name is empty or if the
     * file corresponding to the name does not exist in the workspace
     */
    protected IFile getFile()
    {
        String fileName = getFileName();
        if (StringUtilities.isEmpty(fileName))
        {
            return null;
        }
        
        IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
        IPath path = new Path(fileName);
        // Returns a file handle only when a resource exists at the path; otherwise null.
        if (!StringUtilities.isEmpty(fileName) && wsRoot.exists(path))
        {
            IFile file = wsRoot.getFile(path);
            return file;
        }
        return null;
    }

    /**
     * Note: If the file name is empty, null is returned  
     */
    protected IFile getFile(String filename)
    {
        if (StringUtilities.isEmpty(filename))
        {
            return null;
        }
        // Unlike getFile(), this does not check that the file exists; acceptFile checks that
        // itself.
        return WorkspaceResourceUtils.getFile(filename);
    }

    /**
     * Set the text without notifying listeners.
     */
    protected void setDataSourceResourceText(String text)
    {
        // Suppresses the modify listener for the duration of setText.
        mDataSourceResourceTextLoaded = false;
        try
        {
            mDataSourceResourceText.setText(text);
        }
        finally
        {
            // Restored in finally so a failing setText does not leave typed changes ignored.
            mDataSourceResourceTextLoaded = true;
        }
    }
    
    private void onModifyDataSourceFile()
    {
        try
        {
            // Listeners run before the property is written, so during notification the properties
            // still hold the previous name.
            onFileNameChanged();
            String text = mDataSourceResourceText.getText();
            String propertyName = getFilePropertyName();
            String propertyValue = (String) mResourceProperties.getProperty(propertyName);
            // Writes only a changed value, e.g. text "data/a.xml" against a stored "data/a.xml"
            // writes nothing.
            if (!text.equals(propertyValue))
            {
                mResourceProperties.setProperty(propertyName, null, text);
            }
        }
        catch (IllegalArgumentException e)
        {
            // Only IllegalArgumentException is logged; other exceptions propagate to the caller or
            // job.
            CommonPlugin.logError(getClass(), e.getMessage(), e);
        }
    }

    /**
     * Called when the file name changed; notifies the config
     * changed listeners.
     */
    protected void onFileNameChanged()
    {
        fireConfigChanged();
    }

    /**
     * @return true if the file name is not empty AND the file
     * exists AND its resource type equals
     * <code>acceptedResourceType</code>. In all other
     * cases false is returned 
     */
    protected final boolean acceptFile(WorkbenchResourceType acceptedResourceType)
    {
        String fileName = getFileName();
        if (StringUtilities.isEmpty(fileName))
        {
            return false;
        }
        IFile file = getFile(fileName);
        if (file != null && file.exists())
        {   
            // The type is taken from the existing file and compared with the accepted type.
            WorkbenchResourceType fileResourceType = WorkbenchResourceType.getResourceType(file);
            return acceptedResourceType.equals(fileResourceType);
        }
        return false;
    }

    /**
     * Delays processing of text changes so that several quick
     * changes are processed only once.
     */
    private void sheduleModifyDataSourceJob()
    {
        // Cancel-then-schedule restarts the 200 ms delay on every edit, e.g. five keystrokes 100
        // ms apart produce a single run 200 ms after the last.
        modifyDataSourceJob.cancel();
        modifyDataSourceJob.schedule(200);
    }
}
