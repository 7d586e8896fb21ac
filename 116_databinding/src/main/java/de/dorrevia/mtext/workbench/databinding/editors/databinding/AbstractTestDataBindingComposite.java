/*
 * Builds the test page for a document data binding in the workbench. The page has a scenario table
 * with its buttons and popup menu, sections for data sources, embedded objects and parameters, and
 * run and debug links and toolbar actions. Changing the scenario selection calls refresh(), which
 * reloads the binding through a layered resource provider, rebuilds the data-source and parameter
 * widgets under the selected scenario's property names, copies the stored test values into the
 * binding, and re-evaluates which execute controls are enabled. The scenario model, the loaded
 * binding and the map of data-source widgets are shared by these steps. The section composites,
 * scenario buttons and test links must exist before refresh() runs, because it lays them out and
 * enables them.
 */
package de.dorrevia.mtext.workbench.databinding.editors.databinding;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.databinding.DataBindingNotFoundException;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingLoader;
import de.dorrevia.mtext.format.dataprovider.TypedDocumentDataBinding;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.property.ModelPropertyChangeListener;
import de.dorrevia.mtext.workbench.common.property.Scenario;
import de.dorrevia.mtext.workbench.common.property.ScenariosModel;
import de.dorrevia.mtext.workbench.common.provider.CommonResourceChangeListener;
import de.dorrevia.mtext.workbench.common.provider.DocumentResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.databinding.DataBindingPlugin;
import de.dorrevia.mtext.workbench.databinding.Messages;
import de.dorrevia.mtext.workbench.databinding.views.AbstractDataBindingScenarioProvider;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.DataSourceSelectionComposite;
import de.dorrevia.mtext.workbench.datamapping.editors.databinding.MappingParamsTestUI;
import de.dorrevia.mtext.workbench.datamapping.editors.databinding.ScenariosTableContentProvider;
import de.dorrevia.mtext.workbench.datamapping.editors.databinding.ScenariosTableViewerSorter;
import de.dorrevia.mtext.workbench.datamapping.editors.embeddedobjects.EmbeddedObjectsComposite;
import de.dorrevia.mtext.workbench.datamapping.util.DataMappingUtils;
import de.dorrevia.mtext.workbench.debug.ui.CreateDocumentLaunchShortcut;
import de.dorrevia.mtext.workbench.debug.ui.DebugHyperlinkListener;
import de.dorrevia.tools.util.ObjectUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Abstract composite that subclasses place on a form. It listens for changes to the data binding
 * properties so that edited test values reach the loaded binding. Subclasses supply the files, the
 * layout listener and the persistent property prefix.
 */
public abstract class AbstractTestDataBindingComposite extends 
	Composite implements ModelPropertyChangeListener{

	/**
	 * The three keys below are local names of persistent properties on getFile(). They remember
	 * whether each collapsible section was expanded.
	 */
	private static final String WORKSPACE_PROPERTY_TEST_DATA_SOURCE_SECTION_EXPANDED = "TestDataSourceSection.Expanded";
	private static final String WORKSPACE_PROPERTY_TEST_EMBEDDED_OBJECTS_SECTION_EXPANDED = "EmbeddedObjectsSection.Expanded";
	private static final String WORKSPACE_PROPERTY_TEST_PARAMETERS_SECTION_EXPANDED = "ParametersSection.Expanded";
	/**
	 * Qualifier of every QualifiedName built in getPersistentQualifyName.
	 */
	private static final String PROPERTY_PREFIX = "de.dorrevia.mtext.workbench";

	/**
	 * Flat style shared by the four icon-only scenario buttons.
	 */
	public static final int BUTTON_STYLE = SWT.FLAT;
	protected FormToolkit mFormToolkit;
	protected Form mForm;
	/**
	 * Properties backing scenarios and test values. When they are replaced in
	 * setDataBindingProperties, the old instance is detached and released.
	 */
	private DataBindingProperties mDataBindingProperties;
	/**
	 * Replaced on every refresh. It is null when the binding file is missing, inaccessible or
	 * failed to load.
	 */
	protected DocumentDataBinding mDataBinding;
	/**
	 * Set only when loading throws. The data-source and parameter sections then show it in red
	 * instead of their widgets.
	 */
	protected String mDataBindingLoadErrorMessage;

	// contains all data source definition composites
	protected Composite mDataSourcesComposite;
	protected Composite mEmbeddedObjectsSectionComposite;
	protected Composite mParametersComposite;
	protected EmbeddedObjectsComposite mEmbeddedObjectsComposite;
	/**
	 * Maps each data source name to its selection widget. It is cleared and rebuilt on every
	 * refresh, and fillDataBindingValues reads it to create the DataSource objects.
	 */
	protected final Map<String, DataSourceSelectionComposite> mDataSourcesMap = new HashMap<String, DataSourceSelectionComposite>();

	/**
	 * Outermost provider of the chain built in createResourceProvider. The binding loader and the
	 * template lookup both load through it.
	 */
	protected final IResourceProvider mResourceProvider;
	protected ImageHyperlink mRunTestLink;
	protected ImageHyperlink mDebugTestLink;

	protected Action mRunTestToolbarAction;
	protected Action mDebugTestToolbarAction;

	/**
	 * Rebuilt from the properties in refreshScenarios. It is null when no properties are set, and
	 * most enable checks test it for null.
	 */
	private ScenariosModel mScenariosModel;
	private Composite mScenariosComposite;
	private TableViewer mTableViewerScenarios;
	
	String mDefaultScenarioLabel;
	private Button mButtonScenarioAdd;
	private Button mButtonScenarioRemove;
	private Button mButtonScenarioRename;
	private Button mButtonScenarioExecute;
	
	private Action mActionScenarioAdd;
	private Action mActionScenarioRemove;
	private Action mActionScenarioRename;
	private Action mActionScenarioExecute;
	
	private TestDataBindingScenarioProvider mDataBindingScenarioProvider;
	private Image mRunTestLinkImage;
	private Image mDebugTestLinkImage;
	/**
	 * The two decorators layered in createResourceProvider, kept so dispose can undecorate and
	 * dispose them.
	 */
	private DocumentResourceProvider mResourceProviderDecorator;
	private FileModificationCheckResourceProvider mFileModificationChecker;
	/**
	 * Launch listeners bound to the data binding file, built with false for run and true for
	 * debug. loadDataBinding replaces them when the file changes.
	 */
	private DebugHyperlinkListener mRunHyperlinkListener;
	private DebugHyperlinkListener mDebugHyperlinkListener;
	
	/**
	 * The properties passed in become owned by this composite. The listener is registered here,
	 * and setDataBindingProperties and dispose remove it.
	 */
	public AbstractTestDataBindingComposite(Composite parent, int style, DataBindingProperties dataBindingProperties)
	{
		super(parent, style);
		
		mDataBindingProperties = dataBindingProperties;
		if(mDataBindingProperties != null){
			mDataBindingProperties.addModelPropertyChangeListener(this);
		}
		mFormToolkit = new FormToolkit(getDisplay());
		mFormToolkit.setBorderStyle(SWT.BORDER);
		mDefaultScenarioLabel = Messages.getString("DocumentDataBindingEditor.TestPage.DEFAULT_SCENARIO_LABEL");
		// Must run before refreshScenarios and before any refresh, because loading the binding
		// goes through this provider.
		mResourceProvider = createResourceProvider();
		// The table does not exist yet at this point, so this only builds the scenario model and
		// notifies the scenario provider.
		refreshScenarios();
	}

	protected abstract IFile getDataBindingFile();

	protected abstract String getDataBindingFileName();

	protected abstract IFile getFile();
	
	protected abstract boolean hasTestDocumentAssigned();
	
	/**
	 * An empty name yields false. Otherwise the name is read as a path: an absolute one such as
	 * "/proj/t.tpl" is looked up from the workspace root, and a relative one such as
	 * "templates/t.tpl" in the project of getFile(). The result is true only when that member
	 * exists.
	 */
	protected boolean hasTestDocumentTemplateValid(String templateName){
		boolean result = !StringUtilities.isEmpty(templateName);
		if(result){
			IPath path = new Path(templateName);
			IResource resource;
			if(path.isAbsolute()){
				resource = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
			}
			else{
				resource = getFile().getProject().findMember(path);
			}
			if(resource != null){
				return true;
			}
			else{
				return false;
			}
		}
		return result;
	}
	
	/**
	 * Builds the scenario section: a multi-select table sorted by the scenarios sorter, with a
	 * column of buttons to its right (two-column grid). A settled selection change goes to
	 * onSelectScenario, which refreshes the whole page. A double-click executes the selected
	 * scenario in run mode.
	 */
	protected Composite createScenariosComposite(Composite parent){
		String title = Messages.getString("DocumentDataBindingEditor.TestPage.TEST_DATA_SCENARIOS_TITLE");
		GridData layoutData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		mScenariosComposite = SWTUtils.createSection(parent, mFormToolkit, title, ExpandableComposite.TITLE_BAR,
				layoutData);
		mScenariosComposite.setLayout(new GridLayout(2, false));
		mScenariosComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		Table table = mFormToolkit.createTable(mScenariosComposite, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		
		GridData tableGridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		// Small height hint so the table stays compact and scrolls instead of growing.
		tableGridData.heightHint = 50;
		table.setLayoutData(tableGridData);
		mTableViewerScenarios = new TableViewer(table);
		ScenariosTableContentProvider tableContentProvider = new ScenariosTableContentProvider();
		mTableViewerScenarios.setContentProvider(tableContentProvider);
		mTableViewerScenarios.setLabelProvider(tableContentProvider);
		mTableViewerScenarios.setSorter(new ScenariosTableViewerSorter());
		// A post-selection listener is used, so the full page refresh runs after the selection
		// settles rather than on every intermediate keyboard move.
		mTableViewerScenarios.addPostSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				onSelectScenario();
			}
		});
		mTableViewerScenarios.addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				executeScenario();
			}
		});
		createScenariosButtonsComposite(mScenariosComposite);
		// The actions must exist before the popup menu adds them. The button listeners only read
		// mActionScenarioRename when clicked, so creating the buttons first is fine.
		createScenarioActions();
		createScenariosTreePopupMenu();
		return mScenariosComposite;
	}
	
	private void createScenarioActions(){
		mActionScenarioAdd = new ScenarioAddAction(Messages.getString("DocumentDataBindingEditor.TestPage.TEST_DATA_ADD_SCENARIO"));
		mActionScenarioRemove = new ScenarioRemoveAction(Messages.getString("DocumentDataBindingEditor.TestPage.TEST_DATA_REMOVE_SCENARIO"));
		mActionScenarioRename = new ScenarioRenameAction(Messages.getString("DocumentDataBindingEditor.TestPage.TEST_DATA_RENAME_SCENARIO"));
		mActionScenarioExecute = new ScenarioExecuteAction(Messages.getString("DocumentDataBindingEditor.TestPage.TEST_DATA_EXECUTE_SCENARIO"));
	}
	
	/**
	 * The context menu offers the same four operations as the buttons, backed by the actions whose
	 * enablement refreshVisibilityScenarioActions keeps in step with the buttons.
	 */
	private void createScenariosTreePopupMenu()
	{
		Table table = mTableViewerScenarios.getTable();
		MenuManager popupMenu = new MenuManager();

		popupMenu.add(mActionScenarioAdd);
		popupMenu.add(mActionScenarioRemove);
		popupMenu.add(mActionScenarioRename);
		popupMenu.add(mActionScenarioExecute);
		
		Menu menu = popupMenu.createContextMenu(table);
		table.setMenu(menu);
	}
	
	/**
	 * Does nothing when no scenario is selected. Toolbar actions and the execute action use this
	 * method.
	 */
	private void doExecuteSelectedScenario(boolean debug)
	{
		Scenario selectedScenario = getSelectedScenario();
		if ( selectedScenario != null )
			doExecuteScenario( selectedScenario, debug );
	}
	
	/**
	 * Marks the scenario active and refreshes the table so the active one is highlighted. It then
	 * selects the scenario so the page reflects it, and only then launches.
	 */
	private void doExecuteScenario( Scenario scenario, boolean debug )
	{
		mScenariosModel.setActiveScenario( scenario );
		mTableViewerScenarios.refresh();
		doSelectScenario( scenario );
		doExecuteScenario( debug );
	}
	
	/**
	 * The launch is posted with asyncExec, so it runs after the selection and refresh work already
	 * queued on the UI thread. The chosen listener is activated with a null event.
	 */
	private void doExecuteScenario( boolean debug )
	{
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if ( debug )
					mDebugHyperlinkListener.linkActivated( null );
				else
					mRunHyperlinkListener.linkActivated( null );
			}
		});
}
	/**
	 * Re-applies the selection stored in the scenario model, for example after the table has been
	 * filled.
	 */
	protected void initScenarios() {
		if(mScenariosModel != null){
			Scenario selectedScenario = mScenariosModel.getSelectedScenario();
			doSelectScenario(selectedScenario);
		}
	}
	
	/**
	 * Stores the selected name in the model, using an empty string when nothing is selected. It
	 * hands the same name to the embedded objects widget and rebuilds the page so all fields read
	 * that scenario's properties. mEmbeddedObjectsComposite must already exist.
	 */
	protected void onSelectScenario(){
		Scenario selectedScenario = getSelectedScenario();
		String scenarioName;
		if(selectedScenario != null){
			scenarioName = selectedScenario.getName();
		}
		else{
			scenarioName = "";
		}
		if(mScenariosModel != null){
			mScenariosModel.setSelectedScenarioName(scenarioName);
		}
		mEmbeddedObjectsComposite.setScenarioName(scenarioName);
		refresh();
	}
		
	/**
	 * Add needs a non-empty model. Remove also needs a selection whose name is not the empty
	 * string, so a scenario named "" can never be removed. Rename needs only a selection. For
	 * example, with one scenario named "" selected, add and rename are enabled and remove is
	 * disabled.
	 */
	private void refreshVisibilityScenarioActions() {
		Scenario selectedScenario = getSelectedScenario();
		boolean validScenarioModel = mScenariosModel != null && !mScenariosModel.isEmpty();
		boolean enableAdd = validScenarioModel;
		boolean enableRemove = (validScenarioModel && (selectedScenario != null) && (!"".equals(selectedScenario.getName())));
		boolean enableRename = validScenarioModel && selectedScenario != null;
		mButtonScenarioAdd.setEnabled(enableAdd);
		mActionScenarioAdd.setEnabled(enableAdd);
		mButtonScenarioRemove.setEnabled(enableRemove);
		mActionScenarioRemove.setEnabled(enableRemove);
		mButtonScenarioRename.setEnabled(enableRename);
		mActionScenarioRename.setEnabled(enableRename);
		updateExecuteTestButtons();
	}

	/**
	 * The execute button and its action consider only the selected scenario. The run and debug
	 * links and toolbar actions fall back to the active scenario when nothing is selected.
	 * Example: no selection, active scenario "A" runnable: the button is disabled, the links are
	 * enabled.
	 */
	protected void updateExecuteTestButtons() {
		String selectedScenario = getSelectedScenarioName();
		boolean canExecute = canExecuteSelectedScenario(selectedScenario);
		mButtonScenarioExecute.setEnabled(canExecute);
		mActionScenarioExecute.setEnabled(mButtonScenarioExecute.getEnabled());
		if(StringUtilities.isEmpty(selectedScenario))
		{
			canExecute = canExecuteSelectedScenario(mScenariosModel == null ? null : mScenariosModel.getActiveScenarioName());
		}
		mRunTestLink.setEnabled(canExecute);
		mDebugTestLink.setEnabled(canExecute);
		// The toolbar actions exist only after contributeToToolbar has run, hence the null checks.
		if (mRunTestToolbarAction != null) {
			mRunTestToolbarAction.setEnabled(canExecute);
		}
		if (mDebugTestToolbarAction != null) {
			mDebugTestToolbarAction.setEnabled(canExecute);
		}
	}
	
	/**
	 * Requires an assigned test document, a non-empty model, a loaded binding and a non-null
	 * scenario name. Beyond the null check, the name does not change the outcome. Each
	 * non-optional data source must then resolve to a DataSource with a non-null source.
	 */
	private boolean canExecuteSelectedScenario(String selectedScenario)
	{
		boolean hasTestDocumentAssigned = hasTestDocumentAssigned();
		boolean enableExecute = hasTestDocumentAssigned && mScenariosModel != null && !mScenariosModel.isEmpty() && mDataBinding != null && selectedScenario != null;
		if(enableExecute){
			Iterator<String> dataSources = mDataBinding.getDataSourceNames(); 
			// The loop stops at the first unresolved required source.
			while(dataSources.hasNext() && enableExecute){
				String sourceName = dataSources.next();
				DataSource dataSource = mDataBinding.getDataSource(sourceName);
				try {
					if(!isOptional(sourceName)){
						if(dataSource == null || dataSource.getSource() == null){
							// if any of the data sources cannot be resolved,
							// we disable execute
							enableExecute = false;
						}
					}
				} catch (IOException e) {
					// A source that cannot be read counts as unresolved.
					enableExecute = false;
				}
			}
		}
		return enableExecute;
	}

	/**
	 * Only typed bindings can mark a source optional. For any other binding every source is
	 * required.
	 */
	private boolean isOptional(String sourceName) {
		if(mDataBinding instanceof TypedDocumentDataBinding){
			return ((TypedDocumentDataBinding)mDataBinding).isOptionalDataSource(sourceName);
		}
		else{
			return false;
		}
	}

	protected void doSelectScenario(Scenario scenario){
		mTableViewerScenarios.setSelection(new StructuredSelection(scenario));
	}
	
	/**
	 * The buttons stack vertically with 5 pixels between them, in the order add, rename, remove,
	 * execute.
	 */
	private void createScenariosButtonsComposite(Composite parent){
		Composite buttonsComposite = mFormToolkit.createComposite(parent);
		GridData gdButtons = new GridData();
		gdButtons.verticalIndent = 0;
		buttonsComposite.setLayoutData(gdButtons);
		RowLayout layoutButtons = new RowLayout(SWT.VERTICAL);
		layoutButtons.marginLeft = 0;
		layoutButtons.marginTop = 0;
		layoutButtons.marginBottom = 0;
		layoutButtons.spacing = 5;
		buttonsComposite.setLayout(layoutButtons);

		createButtonAddScenario(buttonsComposite);
		createButtonRenameScenario(buttonsComposite);
		createButtonRemoveScenario(buttonsComposite);
		createButtonExecureScenario(buttonsComposite);
	}
	
	private void createButtonAddScenario(Composite composite) {
		// Icon-only button: the text is empty and the tooltip carries the label.
		mButtonScenarioAdd = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
		mButtonScenarioAdd.setImage(DataBindingPlugin.getImage("icons/add.gif"));
		mButtonScenarioAdd.setToolTipText(Messages
				.getString("DocumentDataBindingEditor.TestPage.TEST_DATA_ADD_SCENARIO"));
		mButtonScenarioAdd.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				onAddScenario();
			}
		});
	}

	/**
	 * Asks for a name checked by the scenario name validator. Surrounding blanks are trimmed, so "
	 * B " creates "B". Returns false on cancel, otherwise whatever doCreateScenario reports.
	 */
	protected boolean onAddScenario()
	{
		InputDialog inputDialog = new InputDialog(
				null, Messages.getString("DocumentDataBindingEditor.TestPage.TEST_DATA_ADD_SCENARIO"),
				Messages.getString("DocumentDataBindingEditor.TestPage.TEST_DATA_ENTER_SCENARIO_NAME"), 
				null, DataMappingUtils.getScenarioNameInputValidator());

		if (inputDialog.open() == Dialog.OK)
		{
			String scenarioName = new String(inputDialog.getValue());
			scenarioName = scenarioName.trim();
			return doCreateScenario( scenarioName );
		}
		
		return false;
	}
	
	/**
	 * The dialog is prefilled with the current label, and only the label is changed, through
	 * doRenameScenario. Returns false in every path, including after a rename.
	 */
	protected boolean onRenameScenario()
	{
		Scenario selectedScenario = getSelectedScenario();
		if (selectedScenario != null)
		{
			String oldLabel = selectedScenario.getLabel();
			InputDialog inputDialog = new InputDialog(
					null, Messages.getString("DocumentDataBindingEditor.TestPage.TEST_DATA_RENAME_SCENARIO"),
					Messages.getString("DocumentDataBindingEditor.TestPage.TEST_DATA_ENTER_SCENARIO_NAME"), 
					oldLabel, DataMappingUtils.getScenarioNameInputValidator());
	
			if (inputDialog.open() == Dialog.OK)
			{
				String newScenarioLabel = new String(inputDialog.getValue());
				newScenarioLabel = newScenarioLabel.trim();
				doRenameScenario( selectedScenario, newScenarioLabel );
			}
		}
		return false;
	}
	
	/**
	 * The model returns null when it does not add the scenario, and then nothing else happens. The
	 * table is refreshed before selecting so the new element is present in the viewer. Selecting
	 * it then leads to onSelectScenario.
	 */
	protected boolean doCreateScenario(String newScenarioName)
	{
		Scenario scenario = mScenariosModel.addScenario(newScenarioName);
		if(scenario == null){
			return false;
		}
		mTableViewerScenarios.refresh();
		mTableViewerScenarios.setSelection(new StructuredSelection(scenario));
		refresh();
		// Lets views using the scenario provider pick up the changed scenario list.
		getDataBindingScenarioProvider().fireChangedEvent();
		return true;
	}
	
	protected boolean doRenameScenario( Scenario scenario, String newScenarioLabel )
	{
		if(scenario != null){
			mScenariosModel.setScenarioLabel(scenario, newScenarioLabel);
			mTableViewerScenarios.refresh();
			refresh();
			getDataBindingScenarioProvider().fireChangedEvent();
			return true;
		}
		
		return false;
	}

	/**
	 * The scenario name itself serves as the prefix, and it is null when nothing is selected.
	 */
	protected String getSelectedScenarioPrefix() {
		String result = getSelectedScenarioName();
		return result;
	}
	
	private void createButtonRemoveScenario(Composite composite){
		mButtonScenarioRemove = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
		mButtonScenarioRemove.setImage(DataBindingPlugin.getImage("icons/delete.gif"));
		mButtonScenarioRemove.setToolTipText(Messages
				.getString("DocumentDataBindingEditor.TestPage.TEST_DATA_REMOVE_SCENARIO"));
		// Removes by the selected name. The button is enabled only for a selected scenario with a
		// non-empty name.
		mButtonScenarioRemove.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				String selectedScenario = getSelectedScenarioName();
				doRemoveScenario(selectedScenario);
			}
		});
	}

	private void createButtonRenameScenario(Composite composite) {
		Button button = mFormToolkit.createButton(composite, "", BUTTON_STYLE);

		button.setImage(DataBindingPlugin.getImage("icons/rename.gif"));
		button.setToolTipText(Messages.getString("DocumentDataBindingEditor.TestPage.TEST_DATA_RENAME_SCENARIO"));
		button.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// Delegates to the action so button and menu share one code path.
				mActionScenarioRename.run();
			}
		});
		
		mButtonScenarioRename = button;
	}
	
	private void createButtonExecureScenario( Composite composite )
	{
		mButtonScenarioExecute = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
		mButtonScenarioExecute.setImage(DataBindingPlugin.getImage("icons/run.gif"));
		mButtonScenarioExecute.setToolTipText(Messages.getString("DocumentDataBindingEditor.TestPage.TEST_DATA_EXECUTE_SCENARIO"));
		mButtonScenarioExecute.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				executeScenario();
			}
		});
	}
	
	/**
	 * Checking the action's enablement keeps a double-click from launching when execution is not
	 * possible, since double-click does not go through the disabled button.
	 */
	private void executeScenario()
	{
		if (mActionScenarioExecute.isEnabled()) {
			mActionScenarioExecute.run();
		}
	}
	
	/**
	 * After the model change the table and the page are rebuilt, and provider listeners are
	 * notified.
	 */
	protected void doRemoveScenario(String scenario) {
		mScenariosModel.removeScenario(scenario);
		mTableViewerScenarios.refresh();
		refresh();
		getDataBindingScenarioProvider().fireChangedEvent();
	}
	
	/**
	 * When there is no binding or it has no data sources, it shows either the load error in red
	 * with a 70-pixel height hint, or a plain "no sources" label. Otherwise it creates one
	 * selection widget per source in sorted name order, bound to that source's property prefix for
	 * the selected scenario.
	 */
	protected void fillDataSourceComposite(Composite composite) {
		mDataSourcesMap.clear();
		if(mDataBinding == null || !mDataBinding.getDataSourceNames().hasNext()) {
			if(!StringUtilities.isEmpty(mDataBindingLoadErrorMessage)){
				String message = mDataBindingLoadErrorMessage;
				Label label = mFormToolkit.createLabel(composite, message, SWT.WRAP);
				GridData gridData = new GridData(GridData.FILL, GridData.BEGINNING, true, true);
				gridData.heightHint = 70;
				label.setLayoutData(gridData);
				label.setForeground(SystemColor.RED);
			}
			else{
				String message = Messages
				.getString("DocumentDataBindingEditor.TestPage.NO_TEST_DATA_SOURCES");
				mFormToolkit.createLabel(composite, message);
			}
			return;
		}
		
		List<String> names = new ArrayList<String>();
		Iterator<String> it = mDataBinding.getDataSourceNames();
		while (it.hasNext()) {
			String dataSourceName = it.next();
			names.add(dataSourceName);
		}
		// Widest title among the widgets, applied to all of them afterwards so their fields line
		// up. Titles 80 and 120 wide both end up with a preferred width of 120.
		int maxTitleWidth = 0;
		Collections.sort(names);
		for (Iterator<String> iterator = names.iterator(); iterator.hasNext();) {
			String dataSourceName = iterator.next();
			String selectedScenario = getSelectedScenarioName();
			String dataSourcesPropertiesPrefix = DataBindingProperties.resolveDataSourcePropertyName(dataSourceName, selectedScenario);
			// The four definition type ids limit which kinds of data source definition the widget
			// offers.
			DataSourceSelectionComposite dssComposite = new DataSourceSelectionComposite(composite, 
					SWT.NONE, mFormToolkit, dataSourceName, mDataBindingProperties, dataSourcesPropertiesPrefix, new String[]{
					"de.dorrevia.mtext.workbench.datamapping.FileDataSourceDefinition",
					"de.dorrevia.mtext.workbench.datamapping.XSDDataSourceDefinition",
					"de.dorrevia.mtext.workbench.datamapping.JSONDataSourceDefinition",
					"de.dorrevia.mtext.workbench.datamapping.JSONSchemaDataSourceDefinition"
			});
			mDataSourcesMap.put(dataSourceName, dssComposite);
			dssComposite.setLayoutListener(getLayoutListener());
			int width = dssComposite.getTitleWidth();
			maxTitleWidth = width > maxTitleWidth ? width : maxTitleWidth; 
		}
		// Zero means no widget reported a width, so preferred widths are left alone.
		if(maxTitleWidth > 0){
			for (Iterator<DataSourceSelectionComposite> iterator = mDataSourcesMap.values().iterator(); iterator.hasNext();) {
				DataSourceSelectionComposite dssComposite = iterator.next();
				dssComposite.setPreferedTitleWidth(maxTitleWidth);
			}
		}
	}
	
	/**
	 * Works on the embedded objects widget held in the field, not on the composite argument. It
	 * reloads that widget for the currently selected scenario.
	 */
	protected void fillEmbeddedObjectsComposite(Composite composite){
		if(mEmbeddedObjectsComposite != null){
			String selectedScenario = getSelectedScenarioName();
			mEmbeddedObjectsComposite.setScenarioName(selectedScenario);
			mEmbeddedObjectsComposite.load();
		}
	}

	protected abstract DataSourceSelectionComposite.LayoutListener getLayoutListener();
		
	/**
	 * Creates two images that this composite owns and disposes in dispose. Each link gets two
	 * listeners: the first marks the scenario to execute as active, and the second launches the
	 * data binding file in run or debug mode. The scenario listener is added first so the active
	 * scenario is set before the launch listener is notified.
	 */
	protected void createTestLink(Composite mainComposite) {
		String imageIdent = Messages
				.getString("DocumentDataBindingEditor.TestPage.RunIcon");
		ImageDescriptor desc = Messages.getImageDescriptor(imageIdent);
		mRunTestLinkImage = desc.createImage();
		desc = Messages
		.getImageDescriptor(Messages.getString("DocumentDataBindingEditor.TestPage.DebugIcon"));
		mDebugTestLinkImage = desc.createImage();
		
		Composite composite = mFormToolkit.createComposite(mainComposite);
		GridLayout layout = new GridLayout();
		layout.marginBottom = 10;
		composite.setLayout(layout);

		mRunTestLink = mFormToolkit.createImageHyperlink(composite, SWT.NONE);
		mRunTestLink.setText(Messages
				.getString("DocumentDataBindingEditor.TestPage.RunLabel"));
		mRunTestLink.setImage(mRunTestLinkImage);
		IHyperlinkListener setActiveScenarioListener = new IHyperlinkListener() {

			@Override
			public void linkEntered(HyperlinkEvent e) {
			}
			@Override
			public void linkExited(HyperlinkEvent e) {
			}
			@Override
			public void linkActivated(HyperlinkEvent e) {
				setActiveScenario();
			}
		};
		mRunHyperlinkListener = new DebugHyperlinkListener(
			getDataBindingFile(), CreateDocumentLaunchShortcut.CREATE_DOCUMENT_LAUNCH_SHORTCUT_ID, false);
		mRunTestLink.addHyperlinkListener(setActiveScenarioListener);
		mRunTestLink.addHyperlinkListener(mRunHyperlinkListener);

		mDebugTestLink = mFormToolkit.createImageHyperlink(composite, SWT.NONE);
		mDebugTestLink.setText(Messages
				.getString("DocumentDataBindingEditor.TestPage.DebugLabel"));
		mDebugTestLink.setImage(mDebugTestLinkImage);
		mDebugHyperlinkListener = new DebugHyperlinkListener(
			getDataBindingFile(), CreateDocumentLaunchShortcut.CREATE_DOCUMENT_LAUNCH_SHORTCUT_ID, true);
		mDebugTestLink.addHyperlinkListener(setActiveScenarioListener);
		mDebugTestLink.addHyperlinkListener(mDebugHyperlinkListener);
	}

	/**
	 * Prefers the selected scenario and falls back to the active one. mScenariosModel must be
	 * non-null here.
	 */
	protected Scenario getScenarioToExecute(){
		Scenario selectedScenario = getSelectedScenario();
		Scenario activeScenario = mScenariosModel.getActiveScenario();
		if(selectedScenario == null){
			selectedScenario = activeScenario;
		}
		return selectedScenario;
	}
	
	/**
	 * Creates a DataSource from each source's widget and sets it on the binding. It returns false
	 * when there is no binding, when a source has no widget yet, or when creation throws. In the
	 * last case the error is logged and shown in a dialog, and the remaining sources are skipped.
	 */
	private boolean fillDataBindingValues() {
		if(mDataBinding == null){
			return false;
		}
		for(Iterator it = mDataBinding.getDataSourceNames(); it.hasNext();){
			String dsName = (String) it.next();
			DataSourceSelectionComposite dataSourceSelectionComposite = mDataSourcesMap.get(dsName);
			if(dataSourceSelectionComposite == null){
				return false;
			}
			try {
				DataSource ds = dataSourceSelectionComposite.createDataSource();
				mDataBinding.setDataSource(dsName, ds);
			} catch (Exception e) {
				CommonPlugin.logError(getClass(), e.getMessage(), e);
				CommonPlugin.errorMessage( TestPage.class, null, Messages
						.getString( "Common.ERROR_MESSAGE_TITLE" ), Messages
						.format( "DocumentDataBindingEditor.TestPage.CREATE_DATA_SOURCE_ERROR",
								new Object[] { dsName, e.getLocalizedMessage() } ) );	
				return false;
			}
		}
		// Parameters are read under their scenario-resolved property names. A missing value (null)
		// leaves the binding's own parameter value unchanged.
		for(Iterator it = mDataBinding.getParameterNames(); it.hasNext();){
			String paramName = (String) it.next();
			String paramPropertyName = resolvePropertyName(paramName);
			String param = DataBindingProperties.getTestParameter(paramPropertyName, mDataBindingProperties);
			if(param != null){
				mDataBinding.setParameter(paramName, param);
			}
		}
		return true;
	}
	
	/**
	 * The order matters. Widgets are disposed before the binding is reloaded, and the new widgets
	 * must fill mDataSourcesMap before fillDataBindingValues reads it. Enablement is computed
	 * last, from the fresh binding. Nothing happens once the composite is disposed.
	 */
	public void refresh() {
		if(!isDisposed()){
			mDataSourcesMap.clear();
			cleanDataComposites();
			mDataBinding = loadDataBinding();
			fillDataComposites();
			mDataSourcesComposite.layout();
			mParametersComposite.layout();
			fillDataBindingValues();
			refreshVisibilityScenarioActions();
		}
	}

	/**
	 * Disposes the children of the data-source and parameter sections so fillDataComposites can
	 * rebuild them from scratch.
	 */
	private void cleanDataComposites() {
		SWTUtils.disposeCompositeChildren(mDataSourcesComposite);
		cleanEmbeddedObjectsComposite();
		SWTUtils.disposeCompositeChildren(mParametersComposite);
	}

	private void cleanEmbeddedObjectsComposite() {
	}

	/**
	 * The data-source widgets come first because fillDataBindingValues depends on the map they
	 * fill.
	 */
	private void fillDataComposites() {
		fillDataSourceComposite(mDataSourcesComposite);
		fillEmbeddedObjectsComposite(mEmbeddedObjectsSectionComposite);
		fillParametersComposite(mParametersComposite);
	}
	
	/**
	 * The empty case checks data source names, not parameters, so a binding without data sources
	 * shows the message even if it declares parameters. A binding with sources but no parameters
	 * gets its own "no parameters" label.
	 */
	protected void fillParametersComposite(Composite parent) {
		if(mDataBinding == null || !mDataBinding.getDataSourceNames().hasNext()) {
			if(!StringUtilities.isEmpty(mDataBindingLoadErrorMessage)){
				String message = mDataBindingLoadErrorMessage;
				Label label = mFormToolkit.createLabel(parent, message, SWT.WRAP);
				GridData gridData = new GridData(GridData.FILL, GridData.BEGINNING, true, true);
				gridData.heightHint = 70;
				label.setLayoutData(gridData);
				label.setForeground(SystemColor.RED);
			}
			else{
				String message = Messages
				.getString("DocumentDataBindingEditor.TestPage.NO_TEST_PARAMETERS_OR_ERROR");
				mFormToolkit.createLabel(parent, message);
			}
			return;
		}
		Iterator it = mDataBinding.getParameterNames();
		List<String> names = new ArrayList<String>();
		while (it.hasNext()) {
			String paramName = (String) it.next();
			names.add(paramName);
		}
		if(names.isEmpty()){
			String message = Messages.getString("DocumentDataBindingEditor.TestPage.NO_TEST_PARAMETERS");
			mFormToolkit.createLabel(parent, message);
		}
		else{
			fillParametersComposite(parent, names);
		}
	}
	
	/**
	 * Each value written by the parameter UI goes to the scenario-resolved property. This
	 * composite is detached as a listener during the write, so its own edit does not trigger
	 * propertyChange. The finally block re-attaches it even when the write throws.
	 */
	private void fillParametersComposite(Composite result, List<String> paramNames) {
		MappingParamsTestUI mappingParamsUI = new 
			MappingParamsTestUI(mFormToolkit);
		mappingParamsUI.fillParametersComposite(result, paramNames, new MappingParamsTestUI.ParameterValues() {
			
			@Override
			public void put(String paramName, String value) {
				String propertyName = resolvePropertyName(paramName);
				mDataBindingProperties.removeModelPropertyChangeListener(AbstractTestDataBindingComposite.this);
				try {
					DataBindingProperties.setTestParameter(propertyName, value,
							mDataBindingProperties);
				}
				finally {
					mDataBindingProperties.addModelPropertyChangeListener(AbstractTestDataBindingComposite.this);
				}
			}
			
			@Override
			public String get(String paramName) {
				String propertyName = resolvePropertyName(paramName);
				return DataBindingProperties.getTestParameter(propertyName, mDataBindingProperties);	
			}
		});
	}

	/**
	 * Persists the properties. A CoreException is logged with the binding file and not passed on.
	 */
	public void saveTestDataBindingProperties(IProgressMonitor monitor) {
		try {
			mDataBindingProperties.store(monitor);
		} catch (CoreException e) {
			CommonPlugin.logError(getClass(),
					"Error saving data binding properties for "
							+ getDataBindingFile(), e);
		}
	}

	/**
	 * An inaccessible or missing file returns null and leaves the error message null, so the
	 * sections show the plain empty labels. A load exception stores its localized message for the
	 * red error label and returns null.
	 */
	protected DocumentDataBinding loadDataBinding() {
		mDataBindingLoadErrorMessage = null;
		IFile dataBindingName = getDataBindingFile();
		if(dataBindingName == null || !dataBindingName.isAccessible()){
			return null;
		}
		// If the binding file has changed, for example by a rename, the run listener is rebuilt
		// for the new file and swapped on the link. The debug listener below is handled the same
		// way.
		if(mRunHyperlinkListener != null && !dataBindingName.equals(mRunHyperlinkListener.getModelFile())){
			mRunTestLink.removeHyperlinkListener(mRunHyperlinkListener);
			mRunHyperlinkListener = new DebugHyperlinkListener(
				getDataBindingFile(), CreateDocumentLaunchShortcut.CREATE_DOCUMENT_LAUNCH_SHORTCUT_ID, false);
			mRunTestLink.addHyperlinkListener(mRunHyperlinkListener);
		}
		if(mDebugHyperlinkListener != null && !dataBindingName.equals(mDebugHyperlinkListener.getModelFile())){
			mDebugTestLink.removeHyperlinkListener(mDebugHyperlinkListener);
			mDebugHyperlinkListener = new DebugHyperlinkListener(
				getDataBindingFile(), CreateDocumentLaunchShortcut.CREATE_DOCUMENT_LAUNCH_SHORTCUT_ID, true);
			mDebugTestLink.addHyperlinkListener(mDebugHyperlinkListener);
		}
		DocumentDataBindingLoader dbLoader = new DocumentDataBindingLoader(mResourceProvider);
		String dataBindingProjectName = dataBindingName.getProject().getName();
		IPath dataBindingFileFullPath = getDataBindingFile().getFullPath();
		// The loader takes the project name and a path converted from the workspace path by
		// PathUtil.
		String dataBindingFileFullPathMText = PathUtil.toMTextPath(dataBindingFileFullPath);
		try {
			DocumentDataBinding db = dbLoader.createDocumentDataBinding(dataBindingProjectName, dataBindingFileFullPathMText, null);
			IDocumentResource templateResource = getTemplateResource(db);
			// Unknown types in a typed binding are resolved against its template. A failure to
			// read the template is only logged, and the binding is still returned.
			if(templateResource != null && db instanceof TypedDocumentDataBinding){
				try {
					((TypedDocumentDataBinding)db).resolveUnknownTypesAndInstances(templateResource);
				} catch (IOException e) {
					CommonPlugin.logError(AbstractTestDataBindingComposite.class, "Unable to load the template resource", e);
				}
			}
			return db;
		}
		catch (DataBindingNotFoundException e) {
			mDataBindingLoadErrorMessage = e.getLocalizedMessage();
			CommonPlugin.logError(AbstractTestDataBindingComposite.class, mDataBindingLoadErrorMessage, e);
			return null;
		} catch (MTextException e) {
			mDataBindingLoadErrorMessage = e.getLocalizedMessage();
			CommonPlugin.logError(AbstractTestDataBindingComposite.class, mDataBindingLoadErrorMessage, e);
			return null;
		}
	}

	/**
	 * The template name is resolved in the project folder of the binding's own full name. An empty
	 * template name, an invalid folder name or a provider failure all yield null.
	 */
	private IDocumentResource getTemplateResource(DocumentDataBinding db) {
		String template = db.getTemplateName();
		FolderName bindingFolderName = DocumentName.fromPath(db.getFullName()).getFolderName();
		if(!StringUtilities.isEmpty(template)){
			try {
				DocumentName templDoc;
				templDoc = DocumentName.fromPath(template);
				return (IDocumentResource) mResourceProvider.loadResource(bindingFolderName.getProjectFolder(), 
					templDoc, ResourceType.TEMPLATE);
			} catch (InvalidFolderNameException e) {
				return null;
			} catch (ProviderException e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Hook called when a watched mapping or binding changes. The default rebuilds the whole page.
	 */
	protected void watchedResourceChanged(DocumentName resourceName) {
		refresh();
	}
	
	/**
	 * Decorator that records the names of loaded mapping and data binding resources. A workspace
	 * change to one of those names triggers watchedResourceChanged. The set keeps each name once
	 * and is emptied only in dispose, which also unregisters the workspace listener added in the
	 * constructor.
	 */
	public class FileModificationCheckResourceProvider extends 
		ResourceProviderDecorator implements IResourceProvider
	{
		private final HashSet<DocumentName> mWatchedResources = new HashSet<DocumentName>();
		
		private final CommonResourceChangeListener mResourceListener = 
			new CommonResourceChangeListener() {

				@Override
				protected void resourceChanged(DocumentName resourceName) {
					if(mWatchedResources.contains(resourceName)){
						watchedResourceChanged(resourceName);
					}
				}
		};

		public FileModificationCheckResourceProvider(){
			ResourcesPlugin.getWorkspace().addResourceChangeListener(mResourceListener);
		}
		
		@Override
		public void dispose() {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(mResourceListener);
			mWatchedResources.clear();
			super.dispose();
		}

		@Override
		public de.dorrevia.mtext.resource.IResource loadResource(FolderName base, DocumentName name,
				ResourceType resourceType, String password, Date validAt,
				String versionHash) throws ProviderException {
			// Loading itself is delegated unchanged. Only the result's name is inspected
			// afterwards.
			de.dorrevia.mtext.resource.IResource result = super.loadResource(base, name, resourceType,
					password, validAt, versionHash);
			if(result != null){
				DocumentName fullName = result.getName();
				// The kind is taken from the resource name read as a path. Only simple mappings,
				// XSLT mappings and document data bindings are watched.
				WorkbenchResourceType type = WorkbenchResourceType.getResourceType(new Path(fullName.getName()));
				if(WorkbenchResourceType.SIMPLE_MAPPING.equals(type) || 
						WorkbenchResourceType.XSLT_MAPPING.equals(type) || 
						WorkbenchResourceType.DOCUMENT_DATA_BINDING.equals(type)){
					mWatchedResources.add(fullName);
				}
			}
			return result;
		}
		
	}
	
	/**
	 * Uses the selection, or else the active scenario. Nothing happens without a model.
	 */
	private void setActiveScenario() {
		Scenario selectedScenario = getScenarioToExecute();
		if(mScenariosModel != null){
			mScenariosModel.setActiveScenario(selectedScenario);
			mTableViewerScenarios.refresh(); // highlight active scenario
		}
	}
	
	
	/**
	 * Created once and reused, so repeated toolbar contributions add the same action instance.
	 * run() checks isEnabled because updateExecuteTestButtons drives that state.
	 */
	private Action createTestAction() {
		if (mRunTestToolbarAction == null) {
			mRunTestToolbarAction = new Action() {

				@Override
				public void run() {
					if (isEnabled()) {
						doExecuteSelectedScenario( false );
					}
				}
			};
			mRunTestToolbarAction.setText(Messages
					.getString("DocumentDataBindingEditor.TestPage.RunLabel"));
			mRunTestToolbarAction.setId("de.dorrevia.mtext.template.run.test");
			String imageIdent = Messages
			.getString("DocumentDataBindingEditor.TestPage.RunIcon");
			ImageDescriptor desc = Messages.getImageDescriptor(imageIdent);
	        mRunTestToolbarAction.setImageDescriptor(desc);
		}

		return mRunTestToolbarAction;
	}
	

	/**
	 * Same as createTestAction, but launches in debug mode and uses its own id, label and icon.
	 */
	private Action createDebugTestAction() {
		if (mDebugTestToolbarAction == null) {
			mDebugTestToolbarAction = new Action() {

				@Override
				public void run() {
					if (isEnabled()) {
						doExecuteSelectedScenario( true );
					}
				}
			};
			mDebugTestToolbarAction.setText(Messages
					.getString("DocumentDataBindingEditor.TestPage.DebugLabel"));
			mDebugTestToolbarAction.setId("de.dorrevia.mtext.template.debug.test");
			String imageIdent = Messages
			.getString("DocumentDataBindingEditor.TestPage.DebugIcon");
			ImageDescriptor desc = Messages.getImageDescriptor(imageIdent);
	        mDebugTestToolbarAction.setImageDescriptor(desc);
		}

		return mDebugTestToolbarAction;
	}
	

	/**
	 * Uses the form held in mForm. Nothing is added while it is null.
	 */
	public void contributeToToolbar() {
		contributeToToolbar(mForm);
	}
	
	public void contributeToToolbar(Form form) {
		if(form != null) {
			form.getToolBarManager().add(createTestAction());
			form.getToolBarManager().add(createDebugTestAction());
			// update(true) forces the toolbar to rebuild its items so the new actions appear.
			form.getToolBarManager().update(true);
		}
	}
	
	/**
	 * Builds the provider chain: a DocumentResourceProvider limited to bindings, templates and
	 * models decorates the workbench provider, and the modification checker then decorates that
	 * result. Every load made through the returned provider therefore passes the checker first,
	 * which records watched names.
	 */
	protected IResourceProvider createResourceProvider() {
		mResourceProviderDecorator = new
			DocumentResourceProvider(null, Arrays.asList(new ResourceType[]{ResourceType.DOCUMENT_DATA_BINDING, ResourceType.TEMPLATE, ResourceType.MODEL}), null);
		IResourceProvider resourceProvider = ResourceProviderDecorator
				.decorate(mResourceProviderDecorator,
						CommonPlugin.getWorkbenchResourceProvider(),
						ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
		mFileModificationChecker = new FileModificationCheckResourceProvider();
		return ResourceProviderDecorator
				.decorate(mFileModificationChecker,
						resourceProvider,
						ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
	}
	
	/**
	 * The chain is taken apart outermost first, provider state is cleared, and both decorators are
	 * disposed. Unsaved property edits are then reverted, with errors ignored. Because this runs
	 * before super.dispose, isDisposed() is still false, so setDataBindingProperties(null) also
	 * rebuilds an empty scenario model and clears the embedded objects widget's properties.
	 */
	@Override
	public void dispose() {
		ResourceProviderDecorator
				.undecorate(mFileModificationChecker,
						mResourceProvider);
		ResourceProviderDecorator
		.undecorate(mResourceProviderDecorator,
				mResourceProvider);
		DocumentResourceProvider.clear(mResourceProvider);
		if(mFileModificationChecker != null){
			mFileModificationChecker.dispose();
			mFileModificationChecker = null;
		}
		if(mResourceProviderDecorator != null){
			mResourceProviderDecorator.dispose();
			mResourceProviderDecorator = null;
		}
		if (mDataBindingProperties != null) {
			mDataBindingProperties
					.removeModelPropertyChangeListener(this);
			try {
				mDataBindingProperties.cancelChanges(new NullProgressMonitor()); // reset props to last saved values
			} catch (CoreException e) {
				// ignore
			} catch (IOException e) {
			}
		}
		setDataBindingProperties(null);
		if(mRunTestLinkImage != null){
			mRunTestLinkImage.dispose();
			mRunTestLinkImage = null;
		}
		if(mDebugTestLinkImage != null){
			mDebugTestLinkImage.dispose();
			mDebugTestLinkImage = null;
		}
		super.dispose();
	}

	private Scenario getSelectedScenario() {
		return (Scenario) SWTUtils.getSelectionNode(mTableViewerScenarios);
	}
	
	/**
	 * Returns null, not an empty string, when nothing is selected. Callers such as
	 * canExecuteSelectedScenario rely on that.
	 */
	private String getSelectedScenarioName(){
		Scenario selectedScenario = getSelectedScenario();
		String result;
		if(selectedScenario != null){
			result = selectedScenario.getName();
		}
		else{
			result = null;
		}
		return result;
	}
	
	public DataBindingProperties getDataBindingProperties() {
		return mDataBindingProperties;
	}

	/**
	 * If the same properties are passed again, the incoming reference is released and the current
	 * one kept. Otherwise the old properties are detached and released, the new ones attached,
	 * and, unless disposed, the scenarios rebuilt and the embedded objects widget switched.
	 * mEmbeddedObjectsComposite must exist by then.
	 */
	public void setDataBindingProperties(DataBindingProperties dataBindingProperties) {
		if(ObjectUtils.equals(mDataBindingProperties, dataBindingProperties, true)){
			if(dataBindingProperties != null){
				dataBindingProperties.release();
			}
			return;
		}
		if(mDataBindingProperties != null){
			mDataBindingProperties.removeModelPropertyChangeListener(this);
			mDataBindingProperties.release();
			mDataBindingProperties = null;
		}
		mDataBindingProperties = dataBindingProperties;
		if(mDataBindingProperties != null){
			mDataBindingProperties.addModelPropertyChangeListener(this);
		}
		if(!isDisposed()){
			refreshScenarios();
			mEmbeddedObjectsComposite.setDataBindingProperties(dataBindingProperties);
		}
	}
	
	/**
	 * A new model is built from the current properties on every call. If the table has no
	 * selection and the model has an active scenario, the model's selected scenario is selected in
	 * the table. Provider listeners are notified in every case.
	 */
	public void refreshScenarios()
	{
		if(mDataBindingProperties != null){
			mScenariosModel = new ScenariosModel(mDataBindingProperties);
		}
		else{
			mScenariosModel = null;
		}
		if(mTableViewerScenarios != null){
			mTableViewerScenarios.setInput(mScenariosModel);
			if(mTableViewerScenarios.getSelection().isEmpty() && mScenariosModel != null && mScenariosModel.getActiveScenario() != null){
				mTableViewerScenarios.setSelection(new StructuredSelection(
						mScenariosModel.getSelectedScenario()));
			}
		}
		getDataBindingScenarioProvider().fireChangedEvent();
	}

	public DocumentDataBinding getDataBinding() {
		return mDataBinding;
	}

	public FormToolkit getFormToolkit() {
		return mFormToolkit;
	}

	/**
	 * Resolves a parameter property name for the selected scenario. With nothing selected, the
	 * scenario passed on is null.
	 */
	private String resolvePropertyName(String name){
		String selectedScenarioPrefix = getSelectedScenarioPrefix();
		String result = resolvePropertyName(name,
				selectedScenarioPrefix);
		return result;
	}

	private static String resolvePropertyName(String name, String scenarioName){
		String result =  DataBindingProperties.resolvePropertyNameByScenario(name,
				scenarioName);
		return result;
	}

	/**
	 * Created on first use. The constructor already needs it, through refreshScenarios.
	 */
	public TestDataBindingScenarioProvider getDataBindingScenarioProvider() {
		if(mDataBindingScenarioProvider == null){
			mDataBindingScenarioProvider = new TestDataBindingScenarioProvider();
		}
		return mDataBindingScenarioProvider;
	}

	/**
	 * Exposes this page's scenarios to views. Executing through it always uses run mode, and an
	 * empty list or null is returned while no model exists.
	 */
	private class TestDataBindingScenarioProvider extends AbstractDataBindingScenarioProvider {
		public TestDataBindingScenarioProvider(){
			
		}

		@Override
		public void executeScenario(Scenario scenario) {
			AbstractTestDataBindingComposite.this.doExecuteScenario(scenario, false);
		}

		@Override
		public Scenario getActiveScenario() {
			if(mScenariosModel != null){
				return mScenariosModel.getActiveScenario();
			}
			else{
				return null;
			}
		}

		@Override
		public List<Scenario> getAvailableScenarios() {
			if(mScenariosModel != null){
				return mScenariosModel.getAvailableScenarios();
			}
			else{
				return Collections.emptyList();
			}
		}
		
	}
	
	/**
	 * Any property change copies the values into the current binding and re-evaluates enablement.
	 * The widgets are not rebuilt.
	 */
	@Override
	public void propertyChange(String propertyName, String value,
			String oldValue) {
		fillDataBindingValues();
		updateExecuteTestButtons();
	}
	
	/**
	 * The refresh is deferred through asyncExec. The disposed check covers a composite closed
	 * before the runnable executes.
	 */
	public void reloaded(){
		CommonPlugin.asyncExec(new Runnable() {
			
			@Override
			public void run() {
				if(!isDisposed()){
					refresh();
					updateExecuteTestButtons();
				}
			}
		});
	}
	private class ScenarioAddAction extends Action
	{
		public ScenarioAddAction( String text )
		{
			super( text );
			setImageDescriptor( DataBindingPlugin.getImageDescriptor( "icons/add.gif" ) );
		}
		
		@Override
		public void run()
		{
			// The action does nothing until the scenario table has been created.
			if ( mTableViewerScenarios != null )
			{
				onAddScenario();
			}
		}
	}
	private class ScenarioRemoveAction extends Action
	{
		public ScenarioRemoveAction( String text )
		{
			super( text );
		}

		@Override
		public void run()
		{
			if ( mTableViewerScenarios != null )
			{
				String selectedScenario = getSelectedScenarioName();
				doRemoveScenario(selectedScenario);
			}
		}
	}
	
	private class ScenarioRenameAction extends Action
	{
		public ScenarioRenameAction( String text )
		{
			super( text );
		}
		
		@Override
		public void run()
		{
			if ( mTableViewerScenarios != null )
			{
				onRenameScenario();
			}
		}
	}

	/**
	 * Always runs in run mode, for both the menu item and the double-click.
	 */
	private class ScenarioExecuteAction extends Action
	{
		public ScenarioExecuteAction( String text )
		{
			super( text );
		}
		
		@Override
		public void run()
		{
			doExecuteSelectedScenario( false );
		}
	}
	

	/**
	 * Collapsible section for the data-source widgets. Its expanded state is restored from and
	 * saved to a persistent property of getFile().
	 */
	protected Composite createDataSourcesComposite(Composite parent)
	{
		String title = Messages.getString("DocumentDataBindingEditor.TestPage.TEST_DATA_SOURCES_TITLE"); //$NON-NLS-1$
		GridData layoutData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		mDataSourcesComposite = SWTUtils.createSection(parent, mFormToolkit, title, ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED, layoutData);
		mDataSourcesComposite.setLayout(new GridLayout());
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		mDataSourcesComposite.setLayoutData(gridData);
		registerWorkspacePropertyExpandedOfSection(mDataSourcesComposite, WORKSPACE_PROPERTY_TEST_DATA_SOURCE_SECTION_EXPANDED);
		return mDataSourcesComposite;
	}
	
	/**
	 * The client composite's parent is the Section. A read failure or a missing value counts as
	 * expanded, while a stored "false" collapses it. Each toggle writes the new state back, and a
	 * failed write is ignored.
	 */
	private void registerWorkspacePropertyExpandedOfSection(Composite sectionComposite, String propertyLocalName){
		Section section = (Section)sectionComposite.getParent();
		QualifiedName propertyName = getPersistentQualifyName(propertyLocalName);
		String persistentValue;
		try {
			persistentValue = getFile().getPersistentProperty(propertyName);
		} catch (CoreException e1) {
			persistentValue = Boolean.TRUE.toString();
		}
		boolean expanded;
		if(persistentValue == null){
			expanded = true;
		}
		else{
			expanded = Boolean.valueOf(persistentValue);
		}
		section.setExpanded(expanded);
		section.addExpansionListener(new ExpansionAdapter(){
			@Override
			public void expansionStateChanging(ExpansionEvent e) {
				// The event's state is the state being entered, so "false" is stored when the user
				// collapses the section.
				boolean state = e.getState();
				String expandedValue = Boolean.valueOf(state).toString();
				try {
					getFile().setPersistentProperty(propertyName, expandedValue);
				} catch (CoreException e2) {
				}
			}
		
		});
	}

	/**
	 * The embedded objects widget is created here with getFile() and the current properties.
	 * onSelectScenario and setDataBindingProperties use it without null checks, so this must run
	 * before them.
	 */
	protected Composite createEmbeddedObjectsComposite(Composite parent)
	{
		String title = Messages.getString("DocumentDataBindingEditor.TestPage.TEST_EMBEDDED_OBJECTS_TITLE"); //$NON-NLS-1$
		GridData layoutData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		mEmbeddedObjectsSectionComposite = SWTUtils.createSection(parent, mFormToolkit, title, ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED, layoutData);
		mEmbeddedObjectsSectionComposite.setLayout(new GridLayout());
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		mEmbeddedObjectsSectionComposite.setLayoutData(gridData);
		FormToolkit formToolkit = getFormToolkit();
		DataBindingProperties dataBindingProperties = getDataBindingProperties();
		mEmbeddedObjectsComposite = new EmbeddedObjectsComposite(mEmbeddedObjectsSectionComposite, null,
				formToolkit, getFile(), dataBindingProperties);
		registerWorkspacePropertyExpandedOfSection(mEmbeddedObjectsSectionComposite, WORKSPACE_PROPERTY_TEST_EMBEDDED_OBJECTS_SECTION_EXPANDED);
		return mEmbeddedObjectsSectionComposite;
	}
	
	/**
	 * Collapsible section for the parameter widgets, with its expanded state stored the same way
	 * as the data-source section.
	 */
	protected Composite createParametersComposite(Composite parent) {
		String title = Messages.getString( "DocumentDataBindingEditor.TestPage.PARAMETERS_TITLE" ); //$NON-NLS-1$
		GridData layoutData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		mParametersComposite = SWTUtils.createSection(parent, mFormToolkit, title, ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED, layoutData);
		mParametersComposite.setLayout(new GridLayout());
		mParametersComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		registerWorkspacePropertyExpandedOfSection(mParametersComposite, WORKSPACE_PROPERTY_TEST_PARAMETERS_SECTION_EXPANDED);
		return mParametersComposite;
	}
	
	protected abstract String getPersistentPropertyPrefix();
	
	protected QualifiedName getPersistentQualifyName(String propertyLocalName){
		// For example, a prefix "P" and local name "ParametersSection.Expanded" give the key
		// "P.ParametersSection.Expanded" under the qualifier "de.dorrevia.mtext.workbench".
		return new QualifiedName(PROPERTY_PREFIX, getPersistentPropertyPrefix() + "." + propertyLocalName);
	}
}
