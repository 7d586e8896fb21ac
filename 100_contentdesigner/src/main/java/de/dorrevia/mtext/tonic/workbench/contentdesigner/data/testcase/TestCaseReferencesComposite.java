/*
 * Shows, for each destination configured in the regression tool, the reference document path
 * derived for the current test case. It marks the documents that exist in bold black and the
 * missing ones in red, and its update button regenerates all of them. Loading reads the regression
 * tool configuration into a destination-to-file map and a list of destinations that write one file
 * per page. The table content, the table labels and the export all read that shared state.
 * Exporting pushes formatter contexts, renders each destination into its mapped file, and then
 * refreshes the table so existence marks are recomputed. Column widths are kept as a persistent
 * property of the edited file.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.editor.ui.UIHolder;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.MetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.ResourceProviderMetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.format.MTextFormatterFactoryTonic;
import de.dorrevia.mtext.tonic.format.MTextFormatterTonic;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.workbench.common.TonicWorkbenchCommonUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.regressiontool.Configuration;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.OpenExportedFileHelper;
import de.dorrevia.mtext.workbench.common.handlers.UpdateReferencesHandler;
import de.dorrevia.mtext.workbench.common.handlers.UpdateReferencesReport;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.editors.embeddedobjects.AbstractItemsComposite;
import de.dorrevia.mtext.workbench.testuser.TestUserPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.fop.apps.FOPException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.WorkbenchPart;

/**
 * Implementation of a composite for displaying regression test reference documents required for a test case
 * distinguishing missing from available ones.
 */
public class TestCaseReferencesComposite extends AbstractItemsComposite
{
    /**
     * Column indices used by the label provider's switch. They must match the order of the titles
     * returned by getColumnTitles.
     */
    private static final int COLUMN_DESTINATION = 0;
    private static final int COLUMN_FILENAME = 1;

    /**
     * Default column widths in pixel for the table columns in order of
     * visual appearance (destination column, file name column).
     */
    private static final int [] DEFAULT_COLUMN_WIDTHS = new int [] { 125, 500 };

    /**
     * Joins the widths in the stored property and splits them again when loading. String.split
     * takes a regular expression, which ";" matches literally.
     */
    protected static final String COLUMN_WIDTHS_SEPARATOR = ";"; //$NON-NLS-1$
    /**
     * Evaluates to "125;500", the stored form used when the edited file carries no width property.
     */
    private static final String DEFAULT_COLUMN_WIDTH_PROPERTY_VALUE =
        String.valueOf( DEFAULT_COLUMN_WIDTHS [0] ) + COLUMN_WIDTHS_SEPARATOR + String.valueOf( DEFAULT_COLUMN_WIDTHS [1] );

    /**
     * Key of the persistent property on the edited file that holds the width string, for example
     * "125;500".
     */
    private static final QualifiedName COLUMN_WIDTHS = new QualifiedName ("de.dorrevia.mtext.workbench", //$NON-NLS-1$
                                                                          "contentdesigner.testcasereferences.columnwidths"); //$NON-NLS-1$

    /**
     * The object representing persistent column widths.
     */
    private String mColumnWidths;

    /** The name of the test case used to determine the reference file names. */
    private String mTestCaseName;

    /**
     * The table contained by this composite.
     */
    private Table mTable;

    /**
     * The table viewer managing the table instance.
     */
    private TableViewer mTableViewer;

    /** Contains destination <-> file relations. */
    private Map<Destination, IFile> mReferencesMap = new HashMap<Destination, IFile>();

    /** The error message shown in the table instead of the references, or {@code null}. */
    private String mErrorInput;

    /**
     * Source of the resource provider, the current template file, the resource loader context and
     * the language used when the reference documents are exported.
     */
    private ContentDesigner mContentDesigner;

    /** The fixed date for regression tool. If not {@code null} update references output is done based on this fixed date. */
    private Date mFixedDate;

    /** Contains the destinations whose output is split into one file per page. */
    private List<Destination> mSinglePageDestinationsList = new ArrayList<Destination>();

    /** The button to update the reference documents. */
    private Button mRefreshButton;

    /**
     * Tracks unsaved dialog changes. A name edit marks it dirty, and the update button saves
     * through it before exporting.
     */
    private TestCaseDialog.ISaveHandler mSaver;

    /**
     * Set by every doLoad from the UI holder. doExport builds its formatter factory from it, so an
     * export relies on a preceding load.
     */
    private FormatterConfiguration mFormatterConfiguration;


    /**
     * Constructs an instance of this object using the given parameters.
     * @param parent the parent composite
     * @param workbenchPart the workbench part this control belongs to
     * @param formToolkit the optional form toolkit used to create the content
     * @param editedFile the file to be edited
     * @param testCaseEdit a text with the test case name which is used as postfix to determine the automated
     * 		reference test file name corresponding to the files to be edited.
     */
    public TestCaseReferencesComposite (Composite parent, WorkbenchPart workbenchPart, FormToolkit formToolkit,
                                          IFile editedFile, Text testCaseEdit, ContentDesigner contentDesigner,
                                          TestCaseDialog.ISaveHandler saver)
    {
        // The superclass receives the edited file that later supplies the template name, the
        // project and the persistent width property.
        super (parent, workbenchPart, formToolkit, editedFile);

        mContentDesigner = contentDesigner;
        // Captures the name at construction time; the listener below keeps it current afterwards.
        mTestCaseName = testCaseEdit.getText();
        mSaver = saver;
        // Every edit of the test case name changes the derived reference paths. The listener
        // therefore stores the new name, marks the dialog dirty and reloads the table at once.
        testCaseEdit.addModifyListener( (event) -> {
                mTestCaseName = testCaseEdit.getText();
                mSaver.setDirty();
                doLoad();
            }
        );
    }


    @Override
	protected void createContent()
    {
    	// Creating the button row first makes it the first child of this composite, ahead of the
    	// table.
    	createButtonComposite();
    	createTableComposite();
    }


    private void createButtonComposite()
    {
		final Composite refComp;
		if (mFormToolkit != null)
		{
			refComp = mFormToolkit.createComposite(this, SWT.NONE);
		}
		else
		{
			refComp = new Composite(this, SWT.NONE);
		}
		// Two columns hold the caption label and the update button side by side, with no
		// horizontal margin.
		final GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		refComp.setLayout(gl);
		refComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final Label refLabel = new Label(refComp, SWT.NONE);
		refLabel.setText(Messages.getString("TestCaseReferencesComposite.ReferenceDocumentsLabel")); //$NON-NLS-1$

		mRefreshButton = new Button (refComp, SWT.PUSH);
		mRefreshButton.setText (Messages.getString ("TestCaseReferencesComposite.UpdateButtonCaption")); //$NON-NLS-1$
		GridData buttonData = new GridData (GridData.FILL_HORIZONTAL);
		// END alignment together with grabbing the spare width pushes the button to the right edge
		// of its row.
		buttonData.horizontalAlignment = SWT.END;
		buttonData.grabExcessHorizontalSpace = true;
		mRefreshButton.setLayoutData (buttonData);
		mRefreshButton.addSelectionListener (new SelectionAdapter()
	    {
	        @Override
	        public void widgetSelected (SelectionEvent event)
	        {
	            // With unsaved changes the user must agree to save first. Answering no cancels the
	            // whole update, so documents are never rendered from a test case that differs from
	            // the saved one.
	            if (mSaver.isDirty() && !MessageDialog.openQuestion (getShell(), Messages.getString ("TestCaseReferencesComposite.SaveChangesDialogTitle"), //$NON-NLS-1$
	                    Messages.getString ("TestCaseReferencesComposite.SaveChangesDialogMessage"))) //$NON-NLS-1$
	            {
	                return;
	            }

	            IRunnableWithProgress exportRunnable = new IRunnableWithProgress()
	            {
	                @Override
					public void run (IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	                {
	                    // Saving happens inside the runnable so that it can report to the same
	                    // progress monitor as the export that follows.
	                    if (mSaver.isDirty())
	                    {
	                        try
	                        {
	                            mSaver.save (monitor);
	                        }
	                        catch (CoreException e)
	                        {
	                            // A failed save is shown to the user and wrapped in
	                            // InvocationTargetException. This ends the runnable before
	                            // doExport, and the outer handler logs the wrapped exception.
	                            MessageDialog.openError (getShell(), Messages.getString ("TestCaseReferencesComposite.ErrorDialogTitle"), //$NON-NLS-1$
	                                    Messages.format ("TestCaseReferencesComposite.ErrorSavingChangesDialogMessage", e.getLocalizedMessage())); //$NON-NLS-1$
	                            throw new InvocationTargetException (e, Messages.getString ("TestCaseReferencesComposite.ErrorSavingChanges")); //$NON-NLS-1$
	                        }
	                    }
	                    
	                    doExport (monitor);
	                    
	                    // Reference files may have been created, so the refresh makes the label
	                    // provider recompute the bold and red marks.
	                    mTableViewer.refresh();
	                }
	            };
	            try
	            {
	                // The first false runs the runnable in the UI thread, which it needs because
	                // it opens dialogs and touches the viewer. The second false makes it not
	                // cancelable.
	                PlatformUI.getWorkbench().getProgressService().run (false, false, exportRunnable);
	            }
	            catch (InvocationTargetException e)
	            {
	                // Failures reaching this point are only logged; the save error was already
	                // shown in a dialog inside the runnable.
	                CommonPlugin.logError (getClass(), e.getLocalizedMessage(), e);
	            }
	            catch (InterruptedException e)
	            {
	                CommonPlugin.logError (getClass(), e.getLocalizedMessage(), e);
	            }
	        }            
	    });    	
    }


    private void doExport (IProgressMonitor monitor)
    {
        // A new factory per export combines the current formatter configuration, the content
        // designer's resources and the test user provider.
        MTextFormatterFactoryTonic formatterFactory = new MTextFormatterFactoryTonic (mFormatterConfiguration, mContentDesigner.getResourceProvider(),
                TestUserPlugin.getDefault().getTestUserProvider());

        IFile templateFile = mContentDesigner.getCurrentTemplateFile();
        // The active test case is taken from the test case file that belongs to the current
        // template, and it feeds every destination's export.
        IFile testcaseFile = TonicWorkbenchCommonUtils.getTestCaseFile (templateFile);
        TestCase testCase = TonicWorkbenchCommonUtils.loadTestCases (testcaseFile).getActiveTestCase();

        // These pushes make user information, resource loading, metadata definitions and the base
        // folder available to the formatter while the loop runs. Each has a matching pop after the
        // loop.
        ContextRegistry.getInstance().push (UserInformation.class,
                                                 new UserInformationProvider (CommonPlugin.getInstance().getDocumentUserInformationProvider()));
        ContextRegistry.getInstance().push (ResourceLoaderContext.class, mContentDesigner.getResourceLoaderContext());

        ContextRegistry.getInstance().push (MetadataDefinitionProvider.class,
                                                 new ResourceProviderMetadataDefinitionProvider (mContentDesigner.getResourceProvider()));

        // provide the base folder of the test case's project
        BaseContext baseContext = new BaseContext()
        {
            @Override
            protected FolderName getBase()
            {
                String project = testcaseFile.getProject().getName();
                // The base is a double backslash followed by the project name. For project "Demo"
                // the Java literal yields the path string \\Demo.
                return FolderName.fromPath ("\\\\" + project); //$NON-NLS-1$
            }
        };
        ContextRegistry.getInstance().push (BaseContext.class, baseContext);
        
        UpdateReferencesReport report = new UpdateReferencesReport();

        // Each destination is exported separately. A FOPException is logged and recorded in the
        // report as FORMATTER_ERROR, and the loop goes on with the remaining destinations.
        for (Map.Entry<Destination, IFile> exportEntry : mReferencesMap.entrySet())
        {
            Destination destination = exportEntry.getKey();
            IFile exportFile = exportEntry.getValue();

            try
            {
                MTextFormatterTonic formatter =
                    formatterFactory.createFormatter (destination, destination.getRendererMimeType(), null, mContentDesigner.getLanguage());
                
                // The fixed date keeps output reproducible when configured. The single-page list
                // tells the export which destinations produce one file per page.
                TonicTestcaseReferencesHandler.exportTemplate (formatter, destination, templateFile, testCase, exportFile, mFixedDate, mSinglePageDestinationsList, monitor, report);
            }
            catch (FOPException e)
            {
                CommonPlugin.logError (getClass(), e.getLocalizedMessage(), e);
                report.reportTonicReference (templateFile, exportFile, UpdateReferencesReport.ErrorCode.FORMATTER_ERROR, e.getMessage());
            }            
        }

        // Removes the four contexts pushed before the loop.
        ContextRegistry.getInstance().pop (UserInformation.class);
        ContextRegistry.getInstance().pop (ResourceLoaderContext.class);
        ContextRegistry.getInstance().pop (MetadataDefinitionProvider.class);
        ContextRegistry.getInstance().pop (BaseContext.class);

        // One report covering all destinations is shown in the active workbench window after the
        // loop.
        report.show (PlatformUI.getWorkbench().getActiveWorkbenchWindow());
    }


    @Override
    protected void doLoad()
    {
        // State is reset before reloading, so entries from a previous test case name or
        // configuration never linger. An error message, when set, replaces the entries.
        mErrorInput = null;
        mReferencesMap.clear();
        mSinglePageDestinationsList.clear();

        loadDestinationsFromConfiguration();
        // The content provider reads mErrorInput and mReferencesMap directly. Setting the input
        // mainly tells the viewer to rebuild its rows.
        if (mErrorInput != null)
            mTableViewer.setInput (mErrorInput);
        else
        {
            mTableViewer.setInput (mReferencesMap);
        }
    }


    /**
     * Loads the regression tool destinations and their reference files.
     * Sets an error message as input if the configuration is missing or invalid.
     */
    private void loadDestinationsFromConfiguration()
    {
        // A null configuration leaves the map empty and shows a "configuration not found" message
        // instead of entries.
        Configuration config = UpdateReferencesHandler.getRegressionToolConfiguration();
        // The formatter configuration is refreshed on each load, even when the regression
        // configuration is missing.
        mFormatterConfiguration = UIHolder.getInstance().getFormatterConfiguration (null);
        if (config != null)
        {
            // Null here means exports use no fixed date.
            mFixedDate = config.getFixedDate();
            String pathFormat = config.getReferencesPathFormat();

            // assume template filename is test relevant file name...
            String templateName = getEditedFile().getName();
            // A name such as ".x.ext.testcases" is reduced to "x.ext" and then to "x". Any other
            // name is used unchanged. The lastIndexOf > 0 check keeps a remainder that starts with
            // its only dot.
            if ((templateName.endsWith(".testcases")) && (templateName.startsWith(".")))
			{
				templateName = templateName.substring(1, templateName.length()-".testcases".length());

				int extensionStart = templateName.lastIndexOf(".");
				if (extensionStart > 0)
				{
					templateName = templateName.substring(0, extensionStart);
				}
			}

            // An absent or empty destination list puts a message in the table instead of entries.
            if (config.getDestinations() != null && config.getDestinations().length > 0)
            {
                // Project-relative folder of the edited file in OS form, passed to the reference
                // path format.
                String templatePath = getEditedFile().getProjectRelativePath().removeLastSegments (1).toOSString();
                IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

                for (String destinationName : config.getDestinations())
                {
                    try
                    {
                        // An unknown destination name throws ConfigurationException. It is logged
                        // and skipped, and the other destinations still load.
                        Destination destination = mFormatterConfiguration.getDestination(destinationName);
                        IFile refFile = UpdateReferencesHandler.getReferenceFile(pathFormat, destination,
                            getEditedFile().getProject().getName(), templatePath, templateName, mTestCaseName, root);
                        mReferencesMap.put (destination, refFile);
                        String mimeType = destination.getRendererMimeType();
                        // PNG output always counts as one file per page. TIFF counts only when its
                        // FOP configuration enables split output.
                        if ("image/png".equals(mimeType) || ("image/tiff".equals(mimeType) && isSinglePageTIFF (destination))) //$NON-NLS-1$ //$NON-NLS-2$
                            mSinglePageDestinationsList.add(destination);
                    }
                    catch (ConfigurationException e)
                    {
                        CommonPlugin.logError(getClass(),
                                Messages.format("TestCaseReferencesComposite.DestinationNotConfiguredError", destinationName)); //$NON-NLS-1$
                    }
                    catch (IllegalArgumentException e)
                    {
                        // An IllegalArgumentException ends loading with an "invalid reference
                        // path" message. Entries already put into the map stay there, but the
                        // error input hides them.
                        mErrorInput = Messages.getString ("TestCaseReferencesComposite.InvalidReferencePath"); //$NON-NLS-1$
                        return;
                    }
                }
            }
            else
            {
                mErrorInput = Messages.getString("TestCaseReferencesComposite.NoRegressiontoolDestinationDefinedLabel"); //$NON-NLS-1$
                return;
            }
        }
        else
            mErrorInput = Messages.getString("TestCaseReferencesComposite.RegressionToolConfigurationNotFound"); //$NON-NLS-1$
    }


    /**
     * Reads renderers/renderer/split-output from the destination's FOP configuration. If reading
     * that value as a boolean fails, the result is false.
     */
    private static boolean isSinglePageTIFF (Destination destination)
    {
        org.apache.avalon.framework.configuration.Configuration cfg = destination.getFOPConfig();
        try
        {
            cfg = cfg.getChild ("renderers").getChild ("renderer").getChild ("split-output"); //$NON-NLS-1$ //$NON-NLS-2$
            return cfg.getValueAsBoolean();
        }
        catch (org.apache.avalon.framework.configuration.ConfigurationException e)
        {
            return false;
        }
    }


	/**
	 *
	 * Creates all children of this composite.
	 */

	protected void createTableComposite() {
		// Creating the table composite
		GridData gridData = new GridData(GridData.FILL_BOTH);

		// Zero margins keep the table flush with the button row above it.
		GridLayout gridLayout = new GridLayout();
		SWTUtils.setMarginsGridLayout(gridLayout, 0);

		Composite tableComposite;

		if (mFormToolkit != null)
			tableComposite = mFormToolkit.createComposite(this, SWT.NONE);
		else
			tableComposite = new Composite(this, SWT.NONE);

		tableComposite.setLayout(gridLayout);
		tableComposite.setLayoutData(gridData);

		// Creating the table
		GridData gridDataTable = new GridData(SWT.FILL, SWT.FILL, true, true);

		// Single selection with full-row highlighting, because a double-click acts on exactly one
		// entry.
		int style = SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION;

		if (mFormToolkit != null)
			mTable = mFormToolkit.createTable(tableComposite, style);
		else
			mTable = new Table(tableComposite, style | SWT.BORDER);

		mTableViewer = new TableViewer(mTable);
		// The label provider's constructor reads mTable's font, so it must be created after mTable
		// is assigned.
		mTableViewer.setLabelProvider(new ReferencesTableLabelProvider());
		mTableViewer.setContentProvider(new ReferencesTableContentProvider());

		mTable.setLayoutData(gridDataTable);
		mTable.setLinesVisible(false);
		mTable.setHeaderVisible(true);

		// Creating the table columns
		 String [] columnTitles = getColumnTitles();

		TableColumn column;

		for (int i = 0; i < columnTitles.length; i++) {
			String columnTitle = columnTitles[i];

			// One column per title, in the same order as COLUMN_DESTINATION and COLUMN_FILENAME.
			column = new TableColumn(mTable, SWT.NONE);
			column.setText(columnTitle);

			column.addListener (SWT.Resize, new Listener()
            {
                @Override
				public void handleEvent (Event event)
                {
                    // Each column resize writes the widths of all columns back to the edited file.
                    calculateColumnWidths();
                }
            });
		}

		// Widths are applied only after every column exists, because loadColumnWidths iterates
		// over getColumnCount().
		loadColumnWidths (mTable);

		// double click handling
        mTableViewer.addDoubleClickListener(new IDoubleClickListener()
        {
            @Override
            public void doubleClick(DoubleClickEvent event)
            {
                IStructuredSelection  selection = mTableViewer.getStructuredSelection();
                // Only destination entries react to a double-click; the error message row is a
                // String and is ignored.
                if (selection != null && !selection.isEmpty() && selection.getFirstElement() instanceof Map.Entry<?, ?>)
                {
                    @SuppressWarnings("unchecked")    // element is an entry
                    Map.Entry<Destination, IFile> entry = (Map.Entry<Destination, IFile>)selection.getFirstElement();
                    // For a one-file-per-page destination, openInProgram opens the first split
                    // file instead of the mapped name.
                    openInProgram(entry.getValue(), isMultistream(entry.getKey()));
                }
            }
        });
	}


    /**
     * The order must match the COLUMN_ constants used by the label provider.
     */
    private String [] getColumnTitles()
    {
        return new String []
        {
            Messages.getString ("TestCaseReferencesComposite.DestinationColumnTitle"), //$NON-NLS-1$
            Messages.getString ("TestCaseReferencesComposite.FileNameColumnTitle") //$NON-NLS-1$
        };
    }


    /**
	 * Calculates the column widths
	 */
	protected void calculateColumnWidths()
	{
		// Builds the separator-joined list of current widths. For columns of 130 and 480 pixels
		// the result is "130;480".
		String value = ""; //$NON-NLS-1$

		for (int j = 0; j < mTable.getColumnCount(); j++)
		{
			if (value.length() > 0)
			{
				value += COLUMN_WIDTHS_SEPARATOR;
			}
			value += mTable.getColumn(j).getWidth();
		}
		mColumnWidths = value;

		storeColumnWidths();
	}


	/**
	 * Restores the column widths configuration
	 */
	protected void loadColumnWidths(Table table)
	{
		// Starts empty so that a missing edited file or a CoreException falls through to the
		// defaults.
		String value = ""; //$NON-NLS-1$
		try
		{
			IFile editedFile = getEditedFile();
			if (editedFile != null)
			{
				value = editedFile.getPersistentProperty(COLUMN_WIDTHS);
			}
		}
		catch (CoreException ce)
		{
			value = ""; //$NON-NLS-1$
		}

		// An empty stored value is replaced by the default "125;500" before parsing.
		if (StringUtilities.isEmpty(value))
		{
			value = DEFAULT_COLUMN_WIDTH_PROPERTY_VALUE;
		}

		if (!StringUtilities.isEmpty(value))
		{
			// Each column takes its own entry. A missing, empty or non-numeric entry falls back to
			// that column's default; "200;abc" gives 200 and 500. The table must not have more
			// columns than DEFAULT_COLUMN_WIDTHS has entries.
			String[] widths = value.split(COLUMN_WIDTHS_SEPARATOR);

			for (int i = 0; i < table.getColumnCount(); i++)
			{
				int width;
				if ((widths.length > i) && (widths[i].length() > 0))
				{
					try
					{
						width = Integer.valueOf(widths[i]);
					}
					catch (Exception ex)
					{
						width = DEFAULT_COLUMN_WIDTHS[i];
					}
				}
				else
					width = DEFAULT_COLUMN_WIDTHS [i];

				table.getColumn(i).setWidth(width);
			}
		}
		else
		{
			for (int i = 0; i < table.getColumnCount(); i++)
				table.getColumn(i).setWidth(DEFAULT_COLUMN_WIDTHS [i]);
		}
	}


	/**
	 * Stores the column widths to the edit file
	 */
	protected void storeColumnWidths()
	{
		try
		{
			IFile editedFile = getEditedFile();
			if (editedFile != null)
			{
				// Writes the string last built by calculateColumnWidths. A failure only loses the
				// stored layout.
				editedFile.setPersistentProperty(COLUMN_WIDTHS,  mColumnWidths);
			}
		}
		catch (CoreException e)
		{
			// failed to write persistent property
			// no harm no need to propagate this error further
		}
	}


	/**
	 * The update button is usable only while the given status is OK.
	 */
	protected void updateButtonStatus(IStatus status)
    {
        mRefreshButton.setEnabled(status.isOK());
    }


	/**
	 * The ContentProvider for the table viewer.
	 * Provides either the error message or the destination <-> file entries.
	 */
	private class ReferencesTableContentProvider implements IStructuredContentProvider
	{
		/**
		 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}


		/**
		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
		 */
		public Object[] getElements(Object inputElement)
		{
		    // An error message produces a single row holding the String. Otherwise each row is a
		    // Map.Entry of destination and file, and an empty map gives an empty table.
		    if (mErrorInput != null)
                return new String [] { mErrorInput };

            if (!mReferencesMap.isEmpty())
			{
				// we return the relations: destination <-> file as array
				return mReferencesMap.entrySet().toArray();
			}
			else
			{
			    return new Object [0];
			}
		}


		public void dispose()
		{
		}
	}


	/**
	 * The LabelProvider of <code>TableViewer</code> for the reference documents.
	 * Existing reference files are shown in bold, missing ones in red.
	 */
	private class ReferencesTableLabelProvider implements ITableLabelProvider, ITableFontProvider, ITableColorProvider
	{
		private Font normal;
		private Font bold;


		public ReferencesTableLabelProvider()
		{
			super();

			// The normal font belongs to the table and is only borrowed. The bold font is built
			// from its first FontData and must be disposed by this provider.
			normal = mTable.getFont();
			FontData fontData = normal.getFontData()[0];
			bold = new Font(getDisplay(), fontData.getName(), fontData.getHeight(), SWT.BOLD);
		}


		/**
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
		 */
		public boolean isLabelProperty(Object element, String property)
		{
			return false;
		}


		/**
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
		 */
		public Image getColumnImage(Object element, int columnIndex)
		{
		    // no images needed
			return null;
		}


		/**
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
		 */
		public String getColumnText(Object element, int columnIndex)
		{
		    // Entry rows show the destination name and the file's full workspace path. The error
		    // row shows the "Error" caption in the first column and the message in the second.
		    if (element instanceof Map.Entry<?, ?>)
		    {
		        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) element;
    		    switch (columnIndex)
    		    {
                    case COLUMN_DESTINATION:
                    {
                        Destination destination = (Destination) entry.getKey();
                        return destination.getName();
                    }

                    case COLUMN_FILENAME:
                    {
                        IFile file = (IFile) entry.getValue();
                        return file.getFullPath().toOSString();
                    }
                }
		    }
		    else
		    {
		        switch (columnIndex)
		        {
                    case COLUMN_DESTINATION:
                        return Messages.getString ("TestCaseReferencesComposite.Error"); //$NON-NLS-1$
                        
                    case COLUMN_FILENAME:
                        return element.toString();
                    default:
                        break;
		        }
		    }
		    // Reached for column indices outside the two known ones, leaving those cells empty.
		    return null;
		}


		/**
		 *
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
		 */
		public void addListener(ILabelProviderListener listener)
		{
		}

		public void removeListener(ILabelProviderListener listener)
		{
		}


		/**
		 *
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
		 */
		public void dispose()
		{
			// Only the bold font is disposed, since the normal font is owned by the table.
			bold.dispose();
		}

		private boolean computeFileExists (Map.Entry<Destination, IFile> entry)
		{
		    // One-file-per-page output never writes the mapped name itself. Existence is therefore
		    // judged by split file number 1.
		    IFile file = entry.getValue();
		    if (isMultistream (entry.getKey()))
		    {
		        // in case of file we have to check for first split file!
		        file = getSplitFile (file, 1);
		    }
		    return file.exists();
		}
		
		/**
		 * @see org.eclipse.jface.viewers.ITableFontProvider#getFont(java.lang.Object, int)
		 */
		public Font getFont(Object element, int columnIndex)
		{
	        try
	        {
			    // For the error row the cast to Map.Entry throws. The catch turns that into the
			    // normal font, so only existing reference documents appear bold.
			    if (computeFileExists ((Map.Entry<Destination, IFile>)element))
				    return bold;
	        }
	        catch (Exception e)
	        {}
			return normal;
		}


		public Color getForeground(Object element, int columnIndex)
		{
	        try
	        {
				// Same check as getFont: black for an existing document, red for a missing one and
				// for the error row.
				if (computeFileExists ((Map.Entry<Destination, IFile>)element))
					return Display.getCurrent().getSystemColor (SWT.COLOR_BLACK);
	        }
	        catch (Exception ex)
	        {}
			return Display.getCurrent().getSystemColor( SWT.COLOR_RED );
		}
		

		public Color getBackground (Object element, int columnIndex)
		{
			// Null keeps the table's default background.
			return null;
		}
	}


    /**
     * Returns the file corresponding to the split name of the given file representing the
     * given file number, located in the same container as the given file.
     * @param file the file to translate into a split name
     * @param fileNumber the file number to use for translation
     * @return the translated file, or the given file if its parent is neither a folder nor a project
     */
    public static IFile getSplitFile (IFile file, int fileNumber)
    {
        // The split name comes from OpenExportedFileHelper and is resolved in the same folder or
        // project. Any other parent type returns the given file unchanged.
        IContainer parent = file.getParent();
        String name = OpenExportedFileHelper.getSplitFileName (file.getName(), fileNumber);
        if (parent instanceof IFolder)
        {
            return ((IFolder)parent).getFile (name);
        }
        else if (parent instanceof IProject)
        {
            return ((IProject)parent).getFile (name);
        }
        else
        {
            return file;
        }
    }


    private boolean isMultistream (Destination destination)
    {
        // Membership is decided by the list's contains, that is by Destination.equals, against
        // destinations collected in the last load.
        return (mSinglePageDestinationsList.contains (destination));
    }


    /**
     * Triggers opening the given file in the workbench's default editor for it.
     * @param exportFile the file to open
     * @param multiStream flag to determine whether the provided file is actually the first file
     * 		of a multi-page output
     */
    public static void openInProgram (final IFile exportFile, boolean multiStream)
    {
        final IFile file;
        // Multi-page output is opened through its first page file, matching the existence check in
        // the label provider.
        if (multiStream)
        {
            file = getSplitFile (exportFile, 1);
        }
        else
        {
            file = exportFile;
        }
        // Opening is deferred to the UI thread through asyncExec, so this method returns before
        // the editor opens.
        Display.getDefault().asyncExec (new Runnable()
        {
            @Override
            public void run()
            {
                // The editor is chosen by IDE.openEditor for the file in the active page. A
                // PartInitException is shown in an error dialog and also logged.
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                try
                {
                    IDE.openEditor (page, file);
                }
                catch (PartInitException e)
                {
                    ErrorDialog.openError (Display.getDefault().getActiveShell(), Messages.getString ("TestCaseReferencesComposite.ErrorDialogTitle"), //$NON-NLS-1$
                                            Messages.format("TestCaseReferencesComposite.ErrorOpeningReferenceFile", file.getName()), //$NON-NLS-1$
                                            Status.error(e.getLocalizedMessage(), e));
                    StaticLoggerFactory.getLogger().error(e.getLocalizedMessage(), e);
                }
            }
        });
    }
}
