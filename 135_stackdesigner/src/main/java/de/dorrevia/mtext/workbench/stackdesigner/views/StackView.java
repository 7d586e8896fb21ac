/*
 * Shows the stacks of a configuration XML file in an Eclipse view as an info group plus two tabs,
 * one with extension tables and one with resource tables. The file is taken from the active or an
 * open configuration editor, or from the Configuration project, and parsed by
 * loadConfigurationData into a ConfigurationData snapshot held in currentConfigData. Stack combo
 * choices, filter checkboxes, the name filter, menu actions, editor selections and workspace
 * resource changes each build a new snapshot (or patch the current one), store it in
 * currentConfigData and then rebuild the info group and the tab contents from it. Display flags
 * and filters are read from a settings file in the constructor and written back in dispose. SWT
 * colors are cached per RGB in colors and destroyed in dispose.
 */
package de.dorrevia.mtext.workbench.stackdesigner.views;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.model.stack.InstantStack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.viewmodel.stack.DocumentGroup;
import de.dorrevia.moms.configuration.viewmodel.stack.Stack;
import de.dorrevia.moms.configuration.viewmodel.stack.StackFactory;
import de.dorrevia.moms.configuration.viewmodel.stack.StackResourceIterator;
import de.dorrevia.mtext.docstore.provider.BaseDefaultResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.stackdesigner.Messages;
import de.dorrevia.mtext.workbench.stackdesigner.StackDesignerPlugin;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ColorInfo;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ExtensionDefaults;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ExtensionTableDataBuilder;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ExtensionTables;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ItemType;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.OmsItem;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ResourceTableDataBuilder;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ResourceTableDataBuilder.ResourceMainTypeFilter;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ResourceTableDataBuilder.ResourceMainTypeFilter.ResourceMainType;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ResourceTableDataBuilder.ResourceSubTypeFilter;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ResourceTableDataBuilder.ResourceSubTypeFilter.ResourceSubType;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ResourceTables;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.StackResourceVisitor;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.TableData;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.fop.apps.FOURIResolver;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.State;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Stack Viewer displays the extensions and resources of a stack defined by a M/OMS
 * configuration file.
 */
public class StackView extends ViewPart implements ISelectionListener
{

	public static final String ID = "de.dorrevia.mtext.workbench.stackdesigner.views.StackView";

	/**
	 * base id of editor for moms configuration model (moms.conf.xml), currently of type
	 * {@link XMLMultiPageEditor}
	 */
	private static final String MOMS_EDITOR_ID = "de.dorrevia.tools.xml.config.moms.editors.XMLMultiPageEditor";
	/**
	 * plugin id of editor plugins for moms configuration model (moms.conf.xml), currently of type
	 * {@link XMLMultiPageEditor}
	 */
	private static final String MOMS_PLUGIN_ID = "de.dorrevia.tools.xml.config.moms";
	/** file name of M/OMS configuration XML */
	private static final String MOMS_CONF_XML = "moms.conf.xml";
	/**
	 * Plugin-relative path of the icon that is loaded once into errorIcon and shown beside the
	 * stack combo when the selected stack reports configuration errors.
	 */
	private static final String ERROR_DECORATION_IMAGE = "icons/error.gif";

	/** factory to access configuration information for M/OMS stacks, passes, etc. */
	StackFactory mStackFactory = new StackFactory();

	/**
	 * All necessary data for a selected configuration is stored in
	 * {@link StackView#currentConfigData}.
	 */
	private ConfigurationData currentConfigData = new ConfigurationData();
	/** indicates if a configuration file is loaded */
	private boolean fileIsLoaded;

	/**
	 * Collects the resource names offered in the name filter combo; it receives the same filter
	 * objects as resourceTablesBuilder, so the offered names and the shown tables follow the same
	 * type filters.
	 */
	private StackResourceVisitor stackResourceVisitor;
	/**
	 * Walks all resources of a stack and feeds them to stackResourceVisitor;
	 * updateValidResourceNames resets the visitor before each walk so names from a previously
	 * shown stack do not pile up.
	 */
	private StackResourceIterator stackResourceIterator;
	/**
	 * Turns the current Stack into the extension tables; its color and icon options are set in the
	 * constructor and changed by action3.
	 */
	private ExtensionTableDataBuilder extensionTablesBuilder = new ExtensionTableDataBuilder();
	/**
	 * Turns the current Stack into the resource tables, applying the type filters, the name filter
	 * list and the color map handed over in the constructor and in resetDefaultColorScheme.
	 */
	private ResourceTableDataBuilder resourceTablesBuilder = new ResourceTableDataBuilder();
	/** contains currently selected resource types for resource table(s) */
	private ResourceMainTypeFilter resourceMainTypeFilter = new ResourceMainTypeFilter();
	/**
	 * contains currently selected resource states, i.e. REQUESTED, PROVIDED, AVAILABLE and/or
	 * MISSING, for resource table(s)
	 */
	private ResourceSubTypeFilter resourceSubTypeFilter = new ResourceSubTypeFilter();
	/**
	 * contains currently selected resource name filters (currently used: empty or single filter)
	 */
	private List<String> resourceNameFilter;
	/** contains valid resource names (including empty string) */
	private List<String> validResourceNames = new ArrayList<String>();
	/** contains schemes for used colors for foreground and background */
	private Map<ResourceSubType, ColorInfo> resourceSubTypeColorInfos;

	/**
	 * Defines scheme for foreground colors for {@link ResourceSubType}, i.e. REQUESTED,
	 * PROVIDED, AVAILABLE and/or MISSING.
	 * <p>
	 * Used, if <code>useDefaultBackgroundColorScheme == false</code>.
	 */
	private Map<ResourceSubType, ColorInfo> defaultForegroundColorScheme = new HashMap<>();
	/**
	 * Defines scheme for background colors for {@link ResourceSubType}, i.e. REQUESTED,
	 * PROVIDED, AVAILABLE and/or MISSING.
	 * <p>
	 * Used, if <code>useDefaultBackgroundColorScheme == true</code>.
	 */
	private Map<ResourceSubType, ColorInfo> defaultBackgroundColorScheme = new HashMap<>();

	/**
	 * Selects which scheme resetDefaultColorScheme installs: true picks
	 * defaultBackgroundColorScheme, false picks defaultForegroundColorScheme; switched by the
	 * action1/action2 radio pair and kept in the settings file.
	 */
	private boolean useDefaultBackgroundColorScheme;
	/**
	 * Passed to setUseBackgroundColors of both table builders; changed by action3 and kept in the
	 * settings file.
	 */
	private boolean showExtensionBackgroundColors;
	/**
	 * When true, both table composites measure every pass table first and give columns with the
	 * same header key one shared minimum width; the settings file overrides this initial value.
	 */
	private boolean isEqualColumWidth = true;
	/**
	 * When true, selectionChanged switches the view to the stack that contains the node selected
	 * in the configuration editor; each change is pushed into a command state by
	 * updateCommandState.
	 */
	private boolean linkWithEditor;
	/* if false, empty extension tables are skipped */
	private boolean showEmptyTables = true;
	/**
	 * Passed to both table builders; showEmptyTables is always set to its negation, in
	 * loadUserSettings and in hideEmptyColumnsAction, so one setting drives both.
	 */
	private boolean hideEmptyColumns;

	/** display required for creating swt colors */
	private Display display;
	/** white color used as default background */
	private Color WHITE;
	/** background color for table headers */
	private Color HEADER_BACKGROUND;

	/** all created swt colors for current display */
	private Map<RGB, Color> colors = new HashMap<>();

	/**
	 * Scrolled container of the whole view; its content composite holds the info group and the tab
	 * folder, and the resource listener checks it for disposal before doing any work.
	 */
	ScrolledComposite scrolledViewer;

	/**
	 * Info group at the top of the view; its preferred size is part of the minimum scroll size
	 * that adjustScrollbars computes for the extensions tab.
	 */
	Group infoGroup;

	/**
	 * Suffix appended to translated label texts by getLableFromKey.
	 */
	private static final String LABEL_POSTFIX = ":";
	/**
	 * Padding put on both sides of header and cell texts by indent, e.g. "Pass" becomes " Pass ".
	 */
	private static final String INDENT = " ";

	private Label configFileLabel;
	private Text configFileName;
	private Label stackLabel;
	private Combo stackCombo;
	/**
	 * Error marker on the stack combo; shown with a hover text from configErrorsHoverMsg or
	 * hidden, depending on hasConfigurationErrors of the shown data.
	 */
	private ControlDecoration stackComboDecoration;

	/**
	 * Static, so the image is fetched once per class load and shared by every view instance.
	 */
	private static final Image errorIcon = StackDesignerPlugin.getImage(ERROR_DECORATION_IMAGE);

	/**
	 * Shows either the reprint label or the instant stack label, and is hidden when the selected
	 * stack is neither.
	 */
	private Label reprintOrInstantStackLabel;
	/**
	 * Lists the original stacks of a reprint stack; selecting one rebuilds the stack through
	 * setCurrentReprintOrigStackName.
	 */
	private Combo reprintOrigStackCombo;

	boolean isReprintFile;

	/**
	 * The seven check boxes each carry their ResourceMainType or ResourceSubType as widget data,
	 * which resourceTypeSelectionListener reads to know which filter entry to change.
	 */
	private Button resources;
	private Button runtimeParameter;
	private Button userData;
	private Button requested;
	private Button provided;
	private Button available;
	private Button missing;

	/**
	 * Labels beside the state check boxes, colored with the active scheme so they double as a
	 * legend; recolored by updateResourceGroupColorScheme.
	 */
	private Label lblRequested;
	private Label lblProvided;
	private Label lblAvailable;
	private Label lblMissing;

	/**
	 * One listener shared by all seven type check boxes; kept in a field so disposeControls can
	 * remove it again.
	 */
	private SelectionListener resourceTypeSelectionListener;

	private Combo cboResourceNameFilter;
	/**
	 * Kept in a field so disposeControls can remove it from cboResourceNameFilter.
	 */
	private SelectionListener resourceNameFilterSelectionListener;

	/**
	 * Tab 0 holds the extension tables and tab 1 the resource tables; updateExtensionsTabItem,
	 * updateResourcesTabItem and adjustScrollbars address the tabs by these indexes, so the
	 * creation order in createPartControl must stay.
	 */
	CTabFolder tabFolder;

	/**
	 * Index of the tab the user last selected; createPartControl selects it and adjustScrollbars
	 * uses it to pick how the minimum scroll size is computed.
	 */
	int lastSelectedTab = 0;

	private Action action1;
	private Action action2;
	private Action action3;
	private Action equalWidthsAction;
	private Action hideEmptyColumnsAction;

	/**
	 * Prevents addResourceChangeListener from registering a second listener; reset in dispose.
	 */
	private boolean isListeningResourceChanges;

	/**
	 * Workspace listener created in addResourceChangeListener and removed in dispose.
	 */
	IResourceChangeListener resourceChangeListener;

	/**
	 * Configuration editor whose file was last looked up; set by the lookup methods and cleared in
	 * dispose.
	 */
	XMLMultiPageEditor momsConfEditor;

	/**
	 * Extra pixels added to each measured text width for cell margins, and added again for each
	 * nesting level in computeOmsItemMaxWidthDeep.
	 */
	private static final int marginsExtraWidth = 6;
	/**
	 * Extra pixels, 26 in all, added to the measured width of a leaf item that shows an extension
	 * icon.
	 */
	private static final int iconExtraWidth = 16 + 10;

	/**
	 * Settings must be loaded before initializeDefaultColorSchemes, because that method picks the
	 * color map from useDefaultBackgroundColorScheme read from the file.
	 */
	public StackView()
	{

		// Also calls updateCommandState, so the workbench command service must be available when
		// the view is constructed.
		loadUserSettings();

		initializeDefaultColorSchemes();

		// The same filter instances go to the builder and the visitor, so a later setFilter on
		// them affects both the tables and the list of valid names.
		this.resourceTablesBuilder.setResourceMainTypeFilter(resourceMainTypeFilter);
		this.resourceTablesBuilder.setResourceSubTypeFilter(resourceSubTypeFilter);
		this.resourceTablesBuilder.setResourceSubTypeColorInfos(resourceSubTypeColorInfos);
		// Keeps the builder's own name filter list; the name filter listener edits this list in
		// place, so the builder sees changes without being told.
		resourceNameFilter = this.resourceTablesBuilder.getResourceNameFilter();

		stackResourceVisitor = new StackResourceVisitor();
		stackResourceVisitor.setResourceMainTypeFilter(resourceMainTypeFilter);
		stackResourceVisitor.setResourceSubTypeFilter(resourceSubTypeFilter);
		stackResourceIterator = new StackResourceIterator(stackResourceVisitor);

		// showExtensionBackgroundColors already holds the value from the settings file at this
		// point.
		this.extensionTablesBuilder.setUseBackgroundColors(showExtensionBackgroundColors);
		this.extensionTablesBuilder.setUseDefindedColors(true);
		this.extensionTablesBuilder.setUseExtensionIcons(true);

		this.resourceTablesBuilder.setUseBackgroundColors(showExtensionBackgroundColors);
		this.resourceTablesBuilder.setUseDefindedColors(true);
		this.resourceTablesBuilder.setUseExtensionIcons(true);

	}

	/**
	 * Fills two fixed maps from resource state to ColorInfo (foreground, background); a null RGB
	 * means no color is set, and getColor(null) turns that into null, which makes SWT fall back to
	 * the control's default color.
	 */
	private void initializeDefaultColorSchemes()
	{
		defaultForegroundColorScheme.put(ResourceSubType.REQUESTED,
				new ColorInfo(new RGB(0, 0, 160), null));
		defaultForegroundColorScheme.put(ResourceSubType.PROVIDED, new ColorInfo(null, null));
		defaultForegroundColorScheme.put(ResourceSubType.AVAILABLE,
				new ColorInfo(new RGB(96, 96, 96), null));
		defaultForegroundColorScheme.put(ResourceSubType.MISSING,
				new ColorInfo(new RGB(255, 0, 0), null));

		defaultBackgroundColorScheme.put(ResourceSubType.REQUESTED,
				new ColorInfo(null, new RGB(255, 255, 192)));
		defaultBackgroundColorScheme.put(ResourceSubType.PROVIDED,
				new ColorInfo(null, new RGB(224, 255, 224)));
		defaultBackgroundColorScheme.put(ResourceSubType.AVAILABLE, new ColorInfo(null, null));
		defaultBackgroundColorScheme.put(ResourceSubType.MISSING,
				new ColorInfo(null, new RGB(255, 0, 0)));

		// The chosen map object itself is stored, so switching schemes later means replacing the
		// reference and handing it to the builder again.
		resourceSubTypeColorInfos = (useDefaultBackgroundColorScheme
				? defaultBackgroundColorScheme : defaultForegroundColorScheme);
	}

	/**
	 * Reads flags and filters from StackView_settings.txt in the plugin state location. When the
	 * file is missing, the settings stay empty and getBoolean yields false for every key, so on
	 * first start all flags are false, including isEqualColumWidth, and showEmptyTables becomes
	 * true.
	 */
	private void loadUserSettings()
	{
		IPath path = StackDesignerPlugin.getDefault().getStateLocation();
		String filename = path.append("StackView_settings.txt").toOSString();
		IDialogSettings settings = new DialogSettings("StackView");
		File file = new File(filename);
		// Only an existing file is loaded; a new DialogSettings without a file simply answers
		// every key with its default.
		boolean useOldValues = file.exists();
		if (useOldValues)
		{
			try
			{
				settings.load(filename);
			}
			catch (IOException e)
			{
				// On a read failure the error is logged and the flags are still read from whatever
				// the settings object holds, falling back to false.
				CommonPlugin.logError(StackView.class, "Failed to load user settings.", e);
			}
		}
		{
			showExtensionBackgroundColors = settings.getBoolean("showExtensionBackgroundColors");
			useDefaultBackgroundColorScheme = settings.getBoolean("useDefaultBackgroundColorScheme");
			isEqualColumWidth = settings.getBoolean("isEqualColumWidth");
			linkWithEditor = settings.getBoolean("linkWithEditor");
			// Pushes the just-read linkWithEditor value into the command state so a toggle in the
			// UI shows the restored value.
			updateCommandState();
			hideEmptyColumns = settings.getBoolean("hideEmptyColums");
			// Empty tables are shown exactly when empty columns are not hidden.
			showEmptyTables = !hideEmptyColumns;

			// The section is absent when no settings file exists; the filter objects then keep
			// their own defaults.
			IDialogSettings filters = settings.getSection("Filters");
			if (filters != null)
			{
				resourceMainTypeFilter.setFilter(ResourceMainType.RESOURCE,
						filters.getBoolean(ResourceMainType.RESOURCE.name()));
				resourceMainTypeFilter.setFilter(ResourceMainType.RUNTIME_PARAMETER,
						filters.getBoolean(ResourceMainType.RUNTIME_PARAMETER.name()));
				resourceMainTypeFilter.setFilter(ResourceMainType.USER_DATA,
						filters.getBoolean(ResourceMainType.USER_DATA.name()));

				resourceSubTypeFilter.setFilter(ResourceSubType.AVAILABLE,
						filters.getBoolean(ResourceSubType.AVAILABLE.name()));
				resourceSubTypeFilter.setFilter(ResourceSubType.MISSING,
						filters.getBoolean(ResourceSubType.MISSING.name()));
				resourceSubTypeFilter.setFilter(ResourceSubType.PROVIDED,
						filters.getBoolean(ResourceSubType.PROVIDED.name()));
				resourceSubTypeFilter.setFilter(ResourceSubType.REQUESTED,
						filters.getBoolean(ResourceSubType.REQUESTED.name()));
			}

		}
	}

	/**
	 * Writes the same keys loadUserSettings reads, including the spelling "hideEmptyColums", so a
	 * key renamed on only one side would be lost on the next start. Each call builds the settings
	 * from scratch and overwrites the file.
	 */
	private void storeUserSettings()
	{
		IPath path = StackDesignerPlugin.getDefault().getStateLocation();
		String filename = path.append("StackView_settings.txt").toOSString();
		IDialogSettings settings = new DialogSettings("StackView");

		settings.put("showExtensionBackgroundColors", showExtensionBackgroundColors);
		settings.put("useDefaultBackgroundColorScheme", useDefaultBackgroundColorScheme);
		settings.put("isEqualColumWidth", isEqualColumWidth);
		settings.put("linkWithEditor", linkWithEditor);
		settings.put("hideEmptyColums", hideEmptyColumns);

		IDialogSettings filters = settings.addNewSection("Filters");
		filters.put(ResourceMainType.RESOURCE.name(),
				resourceMainTypeFilter.getFilter(ResourceMainType.RESOURCE));
		filters.put(ResourceMainType.RUNTIME_PARAMETER.name(),
				resourceMainTypeFilter.getFilter(ResourceMainType.RUNTIME_PARAMETER));
		filters.put(ResourceMainType.USER_DATA.name(),
				resourceMainTypeFilter.getFilter(ResourceMainType.USER_DATA));

		filters.put(ResourceSubType.AVAILABLE.name(),
				resourceSubTypeFilter.getFilter(ResourceSubType.AVAILABLE));
		filters.put(ResourceSubType.MISSING.name(),
				resourceSubTypeFilter.getFilter(ResourceSubType.MISSING));
		filters.put(ResourceSubType.PROVIDED.name(),
				resourceSubTypeFilter.getFilter(ResourceSubType.PROVIDED));
		filters.put(ResourceSubType.REQUESTED.name(),
				resourceSubTypeFilter.getFilter(ResourceSubType.REQUESTED));

		try
		{
			settings.save(filename);
		}
		catch (IOException e)
		{
			// A write failure is only logged; the view's state is not affected.
			CommonPlugin.logError(StackView.class, "Failed to store user settings.", e);
		}
	}

	/**
	 * Recreates default color scheme.
	 */
	private void resetDefaultColorScheme()
	{
		// The builder receives the new map reference; the legend labels in the filter group still
		// need updateResourceGroupColorScheme to follow.
		resourceSubTypeColorInfos = (useDefaultBackgroundColorScheme
				? defaultBackgroundColorScheme : defaultForegroundColorScheme);
		this.resourceTablesBuilder.setResourceSubTypeColorInfos(resourceSubTypeColorInfos);
	}

	/**
	 * Builds the view. The configuration must be loaded first because createInfoGroup and the tab
	 * builders read fileIsLoaded and currentConfigData, and base colors must exist before any
	 * table because createTable uses HEADER_BACKGROUND. Any exception is rethrown wrapped in a
	 * RuntimeException.
	 */
	public void createPartControl(Composite parentIn)
	{
		try
		{
			// Leaves fileIsLoaded false and currentConfigData empty when no file can be found or
			// loaded; the tabs then show a "no data" label.
			initializeConfigurationFile();
			initializeBaseColors(parentIn.getDisplay());
			// Registered before the widgets exist; the listener itself returns early while no file
			// is loaded and stops once scrolledViewer is disposed.
			addResourceChangeListener();

			scrolledViewer = new ScrolledComposite(parentIn,
					SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			Composite viewerArea = new Composite(scrolledViewer, 4);
			scrolledViewer.setContent(viewerArea);
			// Together with setMinSize in adjustScrollbars, the content fills the visible area and
			// scroll bars appear only below the computed minimum size.
			scrolledViewer.setExpandVertical(true);
			scrolledViewer.setExpandHorizontal(true);
			viewerArea.setLayout(new GridLayout(1, false));

			// Creation order gives the extensions tab index 0 and the resources tab index 1, which
			// later code relies on.
			createInfoGroup(viewerArea);
			CTabFolder viewerTab = createViewerTab(viewerArea);
			createExtensionsTabItem(viewerTab);
			createResourcesTabItem(viewerTab);

			// initialize tab item
			tabFolder.setSelection(lastSelectedTab);

			viewerArea.layout();
			// adjustScrollbars measures preferred sizes, so the content must be laid out first.
			adjustScrollbars(); // (need pack() or layout())

			// Create the help context id for the viewer's control
			if (viewerTab != null)
			{
				PlatformUI.getWorkbench().getHelpSystem()
						.setHelp(scrolledViewer, "de.dorrevia.mtext.workbench.stackdesigner.viewer");
			}
			// The actions must exist before contributeToActionBars adds them to the view menu.
			makeActions();
			contributeToActionBars();

			// The page selection listener is added last, since selectionChanged updates widgets
			// created above.
			getSite().getPage().addSelectionListener(this);

		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stores the display used for colors and creates the table header color through the cache, so
	 * it is destroyed together with all other cached colors.
	 */
	private void initializeBaseColors(Display _display)
	{
		// should not be null here !!, but be careful:
		if (_display == null)
		{
			// Falls back to the default display so color creation can still proceed.
			_display = Display.getDefault();
		}
		display = _display;
		WHITE = SystemColor.WHITE;
		// light yellow for table headers
		RGB rgb = new RGB(0xFF, 0xFF, 0xCC);
		// Light yellow background for every table header label created by createTable.
		HEADER_BACKGROUND = getColor(rgb);
	}

	/**
	 * Returns a cached color for the given RGB value, creating it if necessary.
	 * 
	 * @param rgb
	 * @return color, or <code>null</code> if <code>rgb</code> is <code>null</code>
	 */
	private Color getColor(RGB rgb)
	{
		if (rgb == null)
		{
			return null;
		}
		if (display == null)
		{
			display = Display.getDefault();
		}
		if (colors.containsKey(rgb))
		{
			return colors.get(rgb);
		}
		else
		{
			Color color = ResourceHelper.getColor(rgb);
			colors.put(rgb, color);
			return color;
		}
	}

	/**
	 * @param control
	 * @param colorInfo
	 */
	private void setControlColors(Control control, ColorInfo colorInfo)
	{
		if (colorInfo != null && control != null && !control.isDisposed())
		{
			control.setForeground(getColor(colorInfo.getForeground()));
			control.setBackground(getColor(colorInfo.getBackground()));
		}
	}

	/**
	 * Destroys every cached color and empties the cache; run after the widgets are disposed so no
	 * live control still uses them.
	 */
	private void disposeColors()
	{
		if (colors != null && !colors.isEmpty())
		{
			for (Color color : colors.values())
			{
				ResourceHelper.destroyColor(color);
			}
			colors.clear();
		}
	}

	/**
	 * Detaches the shared listeners from the filter widgets that still exist; widgets that were
	 * never created or are already disposed are skipped.
	 */
	private void disposeControls()
	{
		if (resources != null && !resources.isDisposed())
		{
			resources.removeSelectionListener(resourceTypeSelectionListener);
		}
		if (runtimeParameter != null && !runtimeParameter.isDisposed())
		{
			runtimeParameter.removeSelectionListener(resourceTypeSelectionListener);
		}
		if (userData != null && !userData.isDisposed())
		{
			userData.removeSelectionListener(resourceTypeSelectionListener);
		}
		if (requested != null && !requested.isDisposed())
		{
			requested.removeSelectionListener(resourceTypeSelectionListener);
		}
		if (provided != null && !provided.isDisposed())
		{
			provided.removeSelectionListener(resourceTypeSelectionListener);
		}
		if (available != null && !available.isDisposed())
		{
			available.removeSelectionListener(resourceTypeSelectionListener);
		}
		if (missing != null && !missing.isDisposed())
		{
			missing.removeSelectionListener(resourceTypeSelectionListener);
		}
		if (cboResourceNameFilter != null && !cboResourceNameFilter.isDisposed())
		{
			cboResourceNameFilter.removeSelectionListener(resourceNameFilterSelectionListener);
		}
	}

	/**
	 * Stops workspace events from reaching the view first, then releases listeners, widgets and
	 * colors in that order, and finally saves the user settings.
	 */
	@Override
	public void dispose()
	{
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
		isListeningResourceChanges = false;
		if (momsConfEditor != null)
		{
			momsConfEditor = null;
		}

		disposeControls();
		super.dispose();
		disposeColors();
		storeUserSettings();
	}

	/**
	 * Uses the file of the active or an open configuration editor, else the default file in the
	 * Configuration project. Only a successful load replaces currentConfigData and sets
	 * fileIsLoaded; any exception is logged and the view starts without data.
	 */
	private void initializeConfigurationFile()
	{
		try
		{
			IFile iFile = this.getActiveMomsConfigurationFile();
			if (iFile == null)
			{
				iFile = this.getDefaultMomsConfigurationFile();
			}
			if (iFile != null)
			{
				fileIsLoaded = false;
				// A null stack name lets loadConfigurationData pick the first regular stack in
				// sorted order.
				ConfigurationData configData = loadConfigurationData(iFile, null);
				if (configData != null)
				{
					currentConfigData = configData;
					fileIsLoaded = true;
					// The name filter combo does not exist yet, so this only fills
					// validResourceNames for createResourceTypesGroup.
					updateValidResourceNames(configData.stack);
				}
			}
		}
		catch (Exception e)
		{
			CommonPlugin.logError(StackView.class, "Failed to initialize configuration data.", e);
		}
	}

	/**
	 * Registers one workspace listener per view. Eclipse may call resourceChanged on a non-UI
	 * thread, so the delta is handed to the display thread with asyncExec, where
	 * ResourceDeltaVisitor can update widgets.
	 */
	private void addResourceChangeListener()
	{
		if (isListeningResourceChanges)
		{
			return;
		}
		resourceChangeListener = new IResourceChangeListener()
		{
			@Override
			public void resourceChanged(IResourceChangeEvent event)
			{
				// Events that carry no delta are ignored.
				IResourceDelta resourceDelta = event.getDelta();
				if (resourceDelta != null)
				{
					// After the view is closed its widgets are gone, so the event is dropped.
					if (scrolledViewer.isDisposed())
					{
						// ignore
						return;
					}
					// Without a loaded file there is nothing to compare changes against.
					IFile configIFile = currentConfigData.iFile;
					if (configIFile == null)
					{
						return;
					}
					if (resourceDelta != null)
					{
						Display display = scrolledViewer.getDisplay();
						display.asyncExec(new Runnable()
						{

							@Override
							public void run()
							{
								// Walks the whole delta tree on the UI thread; the visitor decides
								// per file whether to reload, retarget or ignore.
								ResourceDeltaVisitor visitor = new ResourceDeltaVisitor();
								try
								{
									resourceDelta.accept(visitor);
								}
								catch (CoreException e)
								{
									// CoreException from the walk is rethrown unchecked inside the
									// runnable.
									throw new RuntimeException(e);
								}
							}

						});
					}
				}
			}
		};
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		workspace.addResourceChangeListener(resourceChangeListener);
		isListeningResourceChanges = true;
	}

	/**
	 * Builds a label text from a message key, e.g. "ConfigurationInfo.stackLabel" becomes its
	 * translated text followed by ":".
	 */
	private String getLableFromKey(String key)
	{
		return Messages.getString(key) + LABEL_POSTFIX;
	}

	/**
	 * Builds the filter area of the resources tab. The outer grid has three columns: main-type
	 * group, spacer and state group, with the name filter group spanning all three on a second
	 * row. Every widget reflects the filter state loaded from the settings file.
	 */
	private void createResourceTypesGroup(Composite parent)
	{
		Group resourcesGroup = new Group(parent, SWT.NULL);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		resourcesGroup.setLayout(layout);
		resourcesGroup.setText(Messages.getString("Resources.groupTitle"));
		resourcesGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false));

		Group mainTypeFilters = new Group(resourcesGroup, SWT.NULL);
		mainTypeFilters.setLayout(new GridLayout(3, false));
		mainTypeFilters.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		// Reads the button's data to decide which filter entry to change, hands the filter to the
		// visitor again, then recomputes valid names and rebuilds the resource tables. Buttons
		// without a type as data are ignored.
		resourceTypeSelectionListener = new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				Button button = (Button) e.widget;
				Object obj = button.getData();
				if (obj instanceof ResourceSubType)
				{
					ResourceSubType resourceSubType = (ResourceSubType) button.getData();
					StackView.this.resourceSubTypeFilter.setFilter(resourceSubType,
							button.getSelection());
					StackView.this.stackResourceVisitor
							.setResourceSubTypeFilter(StackView.this.resourceSubTypeFilter);
				}
				else if (obj instanceof ResourceMainType)
				{
					ResourceMainType resourceMainType = (ResourceMainType) button.getData();
					StackView.this.resourceMainTypeFilter.setFilter(resourceMainType,
							button.getSelection());
					StackView.this.stackResourceVisitor
							.setResourceMainTypeFilter(StackView.this.resourceMainTypeFilter);
				}
				else
				{
					return;
				}

				// Recomputed because the set of valid resource names depends on the type filters
				// just changed.
				StackView.this.updateValidResourceNames(StackView.this.currentConfigData.stack);

				StackView.this.updateResourcesTabItem();
				StackView.this.adjustScrollbars();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				// does nothing
			}
		};

		resources = new Button(mainTypeFilters, SWT.CHECK);
		resources.setText(Messages.getString("Resources.showResources"));
		// Each check box starts out with the stored filter value for its type.
		resources.setSelection(
				resourceMainTypeFilter.getFilter(ResourceMainType.RESOURCE) == true ? true : false);
		resources.setData(ResourceMainType.RESOURCE);
		resources.addSelectionListener(resourceTypeSelectionListener);

		runtimeParameter = new Button(mainTypeFilters, SWT.CHECK);
		runtimeParameter.setText(Messages.getString("Resources.showRuntimeParameter"));
		runtimeParameter.setSelection(
				resourceMainTypeFilter.getFilter(ResourceMainType.RUNTIME_PARAMETER) == true ? true
						: false);
		runtimeParameter.setData(ResourceMainType.RUNTIME_PARAMETER);
		runtimeParameter.addSelectionListener(resourceTypeSelectionListener);

		userData = new Button(mainTypeFilters, SWT.CHECK);
		userData.setText(Messages.getString("Resources.showUserData"));
		userData.setSelection(
				resourceMainTypeFilter.getFilter(ResourceMainType.USER_DATA) == true ? true : false);
		userData.setData(ResourceMainType.USER_DATA);
		userData.addSelectionListener(resourceTypeSelectionListener);

		// Spacer label
		Label spacer = new Label(resourcesGroup, SWT.NONE);
		// Blank text that only keeps a gap between the main-type group and the state group.
		spacer.setText("    ");

		Group subTypeFilters = new Group(resourcesGroup, SWT.NULL);
		// Eleven columns: four check box and label pairs plus three spacer labels between them.
		layout = new GridLayout(11, false);
		layout.horizontalSpacing = 3;
		subTypeFilters.setLayout(layout);
		subTypeFilters.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		String spaces = " ";
		requested = new Button(subTypeFilters, SWT.CHECK);
		requested.setSelection(
				resourceSubTypeFilter.getFilter(ResourceSubType.REQUESTED) == true ? true : false);
		requested.setData(ResourceSubType.REQUESTED);
		requested.addSelectionListener(resourceTypeSelectionListener);
		lblRequested = new Label(subTypeFilters, SWT.NONE);
		lblRequested.setText(Messages.getString("Resources.showRequested"));
		setControlColors(lblRequested, resourceSubTypeColorInfos.get(ResourceSubType.REQUESTED));

		Label lblSpacer1 = new Label(subTypeFilters, SWT.NONE);
		lblSpacer1.setText(spaces);

		provided = new Button(subTypeFilters, SWT.CHECK);
		provided.setSelection(
				resourceSubTypeFilter.getFilter(ResourceSubType.PROVIDED) == true ? true : false);
		provided.setData(ResourceSubType.PROVIDED);
		provided.addSelectionListener(resourceTypeSelectionListener);
		lblProvided = new Label(subTypeFilters, SWT.NONE);
		lblProvided.setText(Messages.getString("Resources.showProvided"));
		setControlColors(lblProvided, resourceSubTypeColorInfos.get(ResourceSubType.PROVIDED));

		Label lblSpacer2 = new Label(subTypeFilters, SWT.NONE);
		lblSpacer2.setText(spaces);

		available = new Button(subTypeFilters, SWT.CHECK);
		available.setSelection(
				resourceSubTypeFilter.getFilter(ResourceSubType.AVAILABLE) == true ? true : false);
		available.setData(ResourceSubType.AVAILABLE);
		available.addSelectionListener(resourceTypeSelectionListener);
		lblAvailable = new Label(subTypeFilters, SWT.NONE);
		lblAvailable.setText(Messages.getString("Resources.showAvailable"));
		setControlColors(lblAvailable, resourceSubTypeColorInfos.get(ResourceSubType.AVAILABLE));

		// In the background scheme AVAILABLE has no background of its own, so its label is painted
		// white explicitly, matching table cells that carry no background.
		if (useDefaultBackgroundColorScheme)
		{
			ColorInfo colorInfo = resourceSubTypeColorInfos.get(ResourceSubType.AVAILABLE);
			if (colorInfo == null || colorInfo.getBackground() == null)
			{
				lblAvailable.setBackground(WHITE);
			}
		}

		Label lblSpacer3 = new Label(subTypeFilters, SWT.NONE);
		lblSpacer3.setText(spaces);

		missing = new Button(subTypeFilters, SWT.CHECK);
		missing.setSelection(
				resourceSubTypeFilter.getFilter(ResourceSubType.MISSING) == true ? true : false);
		missing.setData(ResourceSubType.MISSING);
		missing.addSelectionListener(resourceTypeSelectionListener);
		lblMissing = new Label(subTypeFilters, SWT.NONE);
		lblMissing.setText(Messages.getString("Resources.showMissing"));
		setControlColors(lblMissing, resourceSubTypeColorInfos.get(ResourceSubType.MISSING));

		// Spans the three columns of the outer grid so the name filter sits on its own row.
		Group nameFilterGrp = new Group(resourcesGroup, SWT.NULL);
		layout = new GridLayout(2, false);
		nameFilterGrp.setLayout(layout);
		nameFilterGrp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));

		Label label = new Label(nameFilterGrp, SWT.NONE);
		label.setText(getLableFromKey("Resources.selectedResourceName"));
		label.setToolTipText(Messages.getString("Resources.selectedResourceName.hint"));

		cboResourceNameFilter = new Combo(nameFilterGrp, SWT.DROP_DOWN);
		Point size = cboResourceNameFilter.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Asks for at least 100 pixels of width when the combo's preferred width is smaller.
		if (size.x < 100)
		{
			size.x = 100;
			cboResourceNameFilter.setSize(size);
		}
		// After updateValidResourceNames the list holds at least the empty entry, which lets the
		// user clear the filter by choosing it.
		if (validResourceNames.size() > 0)
		{
			cboResourceNameFilter.setItems(validResourceNames.toArray(new String[] {}));
		}
		// Shows the filter restored from the builder's list, if one is set.
		if (resourceNameFilter.size() > 0)
		{
			cboResourceNameFilter.setText(resourceNameFilter.get(0));
		}

		// The name filter holds at most one entry. Empty text clears it, the same text as the
		// current entry changes nothing, and any other text replaces the entry; e.g. with ["a"]
		// and text "b" the list becomes ["b"] and the resource tables are rebuilt. Enter in the
		// combo's text field (widgetDefaultSelected) uses the same logic.
		resourceNameFilterSelectionListener = new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				String name = StackView.this.cboResourceNameFilter.getText();
				// Nothing to clear when no filter is set, so no rebuild happens.
				if (name.length() == 0)
				{
					// if resource filter text is empty, then remove this filter
					if (StackView.this.resourceNameFilter.size() == 0)
					{
						return;
					}
					StackView.this.resourceNameFilter.clear();
				}
				else
				{
					if (StackView.this.resourceNameFilter.size() > 0)
					{
						if (name.equals(StackView.this.resourceNameFilter.get(0)))
						{
							return;
						}
						StackView.this.resourceNameFilter.clear();
					}
					StackView.this.resourceNameFilter.add(name);
				}
				StackView.this.updateResourcesTabItem();
				StackView.this.adjustScrollbars();
				// Puts keyboard focus back into the combo once the tables below it have been
				// rebuilt.
				StackView.this.cboResourceNameFilter.setFocus();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				String name = StackView.this.cboResourceNameFilter.getText();
				if (name.length() == 0)
				{
					// if resource filter text is empty, then remove this filter
					if (StackView.this.resourceNameFilter.size() == 0)
					{
						return;
					}
					StackView.this.resourceNameFilter.clear();
				}
				else
				{
					if (StackView.this.resourceNameFilter.size() > 0)
					{
						if (name.equals(StackView.this.resourceNameFilter.get(0)))
						{
							return;
						}
						StackView.this.resourceNameFilter.clear();
					}
					StackView.this.resourceNameFilter.add(name);
				}
				StackView.this.updateResourcesTabItem();
				StackView.this.adjustScrollbars();
				StackView.this.cboResourceNameFilter.setFocus();
			}
		};

		cboResourceNameFilter.addSelectionListener(resourceNameFilterSelectionListener);
		// When the combo loses activation, focus moves to the tab folder.
		cboResourceNameFilter.addListener(SWT.Deactivate, new Listener()
		{

			@Override
			public void handleEvent(Event event)
			{
				StackView.this.tabFolder.setFocus();
			};
		});
	}

	/**
	 * Recolors the legend labels after a scheme switch, with the same white override for AVAILABLE
	 * as in createResourceTypesGroup.
	 */
	private void updateResourceGroupColorScheme()
	{
		setControlColors(lblRequested, resourceSubTypeColorInfos.get(ResourceSubType.REQUESTED));
		setControlColors(lblProvided, resourceSubTypeColorInfos.get(ResourceSubType.PROVIDED));
		setControlColors(lblAvailable, resourceSubTypeColorInfos.get(ResourceSubType.AVAILABLE));
		if (useDefaultBackgroundColorScheme)
		{
			ColorInfo colorInfo = resourceSubTypeColorInfos.get(ResourceSubType.AVAILABLE);
			if (colorInfo == null || colorInfo.getBackground() == null)
			{
				lblAvailable.setBackground(WHITE);
			}
		}
		setControlColors(lblMissing, resourceSubTypeColorInfos.get(ResourceSubType.MISSING));
	}

	/**
	 * Builds the five-column info grid. Row one holds the file label, the read-only file name
	 * field and a spacer spanning three columns; row two holds the stack label, the stack combo, a
	 * spacer, the reprint or instant label and the reprint original combo.
	 */
	private void createInfoGroup(Composite parent)
	{
		infoGroup = new Group(parent, SWT.NULL);
		infoGroup.setText("Info");
		GridLayout layout = new GridLayout(5, false);
		layout.horizontalSpacing = 10;
		infoGroup.setLayout(layout);
		infoGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		configFileLabel = new Label(infoGroup, SWT.NONE);
		configFileLabel.setText(getLableFromKey("ConfigurationInfo.configLabel"));

		configFileName = new Text(infoGroup, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		configFileName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		// Shows the workbench path of the loaded file, or a translated "not loaded" text.
		String text = fileIsLoaded ? currentConfigData.configXMLFilename
				: Messages.getString("ConfigurationInfo.fileNotLoaded");
		configFileName.setText(text);

		Label spacer01 = new Label(infoGroup, SWT.NONE);
		spacer01.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));

		stackLabel = new Label(infoGroup, SWT.NONE);
		stackLabel.setText(getLableFromKey("ConfigurationInfo.stackLabel"));
		stackCombo = new Combo(infoGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		if (fileIsLoaded)
		{
			// Regular stack names come first and instant stack names are appended, each list
			// sorted by loadConfigurationData; updateInfoGroup builds the same order.
			stackCombo.setItems(currentConfigData.stackNames.toArray(new String[] {}));
			for (String name : currentConfigData.instantStackNames)
			{
				stackCombo.add(name);
			}
			stackCombo.setText(currentConfigData.stackName);
		}
		// Only a selection triggers a stack switch; setCurrentStackName ignores unknown names and
		// the stack already shown.
		stackCombo.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				String selectedStackName = StackView.this.stackCombo.getText();
				StackView.this.setCurrentStackName(selectedStackName);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				// does nothing
			}
		});
		stackCombo.addListener(SWT.Deactivate, new Listener()
		{

			@Override
			public void handleEvent(Event event)
			{
				StackView.this.tabFolder.setFocus();
			};
		});

		// error decoration shown if the selected stack contains configuration errors
		stackComboDecoration = new ControlDecoration(stackCombo, SWT.LEFT | SWT.TOP);
		stackComboDecoration.setImage(errorIcon);
		stackComboDecoration.setShowOnlyOnFocus(false);

		// The hover text lists up to three errors as built in checkForConfigurationErrors.
		if (currentConfigData.hasConfigurationErrors)
		{
			stackComboDecoration.setDescriptionText(currentConfigData.configErrorsHoverMsg);
			stackComboDecoration.show();
		}
		else
		{
			stackComboDecoration.hide();
		}

		// Without a loaded file neither special stack kind applies, so the reprint controls stay
		// hidden.
		boolean isReprintStack = fileIsLoaded ? currentConfigData.isReprintStack : false;
		boolean isInstantStack = fileIsLoaded ? currentConfigData.isInstantStack : false;
		Label spacer02 = new Label(infoGroup, SWT.NONE);
		spacer02.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		spacer02.setText(" ");

		reprintOrInstantStackLabel = new Label(infoGroup, SWT.NONE);
		if (isReprintStack)
		{
			reprintOrInstantStackLabel
					.setText(getLableFromKey("ConfigurationInfo.ifReprintThenOrigStackLabel"));
		}
		if (isInstantStack)
		{
			reprintOrInstantStackLabel
					.setText(Messages.getString("ConfigurationInfo.instantStackLabel"));
		}
		// The label is visible for reprint and instant stacks, while the original stack combo
		// below is visible for reprint stacks only.
		reprintOrInstantStackLabel.setVisible(isReprintStack || isInstantStack);

		reprintOrigStackCombo = new Combo(infoGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		reprintOrigStackCombo.setVisible(isReprintStack);
		text = "";
		String[] reprintItems;
		// The first original stack is preselected, as it is the one loadConfigurationData used to
		// build the stack; without originals the combo gets one empty item.
		if (isReprintStack && currentConfigData.reprintOrigStackNames.size() > 0)
		{
			reprintItems = currentConfigData.reprintOrigStackNames.toArray(new String[] {});
			text = reprintItems[0];
		}
		else
		{
			reprintItems = new String[] { "" };
		}
		reprintOrigStackCombo.setItems(reprintItems);
		reprintOrigStackCombo.setText(text);
		reprintOrigStackCombo.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				String selectedStackName = StackView.this.reprintOrigStackCombo.getText();
				StackView.this.setCurrentReprintOrigStackName(selectedStackName);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				// does nothing
			}
		});
		reprintOrigStackCombo.addListener(SWT.Deactivate, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				StackView.this.tabFolder.setFocus();
			};
		});
	}

	private void updateInfoGroup()
	{
		updateInfoGroup(currentConfigData);
	}

	/**
	 * updates info group after change of configuration {@code configData}:
	 * <ul>
	 * <li>file name
	 * <li>stack name
	 * <li>reprint stack name (if defined)
	 * </ul>
	 * 
	 * @param configData data of configuration file moms.conf.xml with the currently selected
	 *            stack
	 */
	private void updateInfoGroup(ConfigurationData configData)
	{
		if (!fileIsLoaded || configData == null)
		{
			return;
		}
		if (!configFileName.getText().equals(configData.configXMLFilename))
		{
			configFileName.setText(configData.configXMLFilename);
		}
		List<String> allStackNames = new ArrayList<String>();
		allStackNames.addAll(configData.stackNames);
		allStackNames.addAll(configData.instantStackNames);
		stackCombo.setItems(allStackNames.toArray(new String[] {}));
		if (!stackCombo.getText().equals(configData.stackName))
		{
			stackCombo.setText(configData.stackName);
		}

		if (configData.hasConfigurationErrors)
		{
			stackComboDecoration.setDescriptionText(configData.configErrorsHoverMsg);
			stackComboDecoration.show();
		}
		else
		{
			stackComboDecoration.hide();
		}

		// For non-reprint stacks the original combo is emptied; the label text stays empty unless
		// the stack is an instant stack.
		if (!configData.isReprintStack)
		{
			// clear reprint stack combo box
			reprintOrInstantStackLabel.setText("");
			reprintOrigStackCombo.removeAll();

			if (configData.isInstantStack)
			{
				reprintOrInstantStackLabel
						.setText(Messages.getString("ConfigurationInfo.instantStackLabel"));
			}
		}
		else
		{
			reprintOrInstantStackLabel
					.setText(getLableFromKey("ConfigurationInfo.ifReprintThenOrigStackLabel"));
			if (configData.reprintOrigStackNames != null
					&& configData.reprintOrigStackNames.size() != 0)
			{
				reprintOrigStackCombo
						.setItems(configData.reprintOrigStackNames.toArray(new String[] {}));
				// Prefers the original stack actually used for the shown stack, otherwise the
				// first one in the list.
				reprintOrigStackCombo.setText(configData.usedReprintOrigStackName != null
						? configData.usedReprintOrigStackName : configData.reprintOrigStackNames
								.get(0));
			}
			else
			{
				reprintOrigStackCombo.removeAll();
			}
		}
		reprintOrInstantStackLabel.setVisible((configData.isReprintStack || configData.isInstantStack));
		reprintOrigStackCombo.setVisible(configData.isReprintStack);

		// update layout
		configFileLabel.getParent().layout();
	}

	/**
	 * Rebuilds both tabs from currentConfigData and then recomputes the scroll area, since the
	 * content size changes.
	 */
	private void updateViewerTab()
	{
		updateExtensionsTabItem();
		updateResourcesTabItem();
		adjustScrollbars();
	}

	/**
	 * Builds the new extension content before disposing the old control and then hands the new one
	 * to tab 0; a missing stack yields a "no data" label instead.
	 */
	private void updateExtensionsTabItem()
	{
		CTabItem item = tabFolder.getItem(0);
		/**
		 * if currentConfigData contains no data (and no stack)
		 */
		Control newControl;
		if (currentConfigData != null && currentConfigData.stack != null)
		{
			// create basic tab layout and fill extensions table composite
			newControl = createExtensionTablesComposite(this.tabFolder);
		}
		else
		{
			Label text = new Label(tabFolder, SWT.NONE);
			text.setText("\n ! NO DATA PROVIDED !   ");
			newControl = text;
		}
		item.getControl().dispose();
		item.setControl(newControl);
	}

	/**
	 * Creates the tab folder that fills the remaining space; tabs are added afterwards by
	 * createExtensionsTabItem and createResourcesTabItem.
	 */
	private CTabFolder createViewerTab(Composite parent)
	{
		tabFolder = new CTabFolder(parent, SWT.BORDER | SWT.TOP);
		tabFolder.setLayout(new GridLayout());
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Remembers the selected index and recomputes the scroll size, because the two tabs
		// measure their minimum size differently.
		tabFolder.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				// remember the selected tab and adapt the scrolled area to its content
				StackView.this.lastSelectedTab = StackView.this.tabFolder.getSelectionIndex();
				StackView.this.adjustScrollbars();
			}
		});
		return tabFolder;
	}

	/**
	 * Supports scrolling when bordered tab folder layout and filled columns.
	 * 
	 * @see org.eclipse.swt.custom.ScrolledComposite#setMinSize(org.eclipse.swt.graphics.Point)
	 */
	private void adjustScrollbars()
	{
		if (lastSelectedTab == 1)
		{
			Point point = scrolledViewer.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT);
			scrolledViewer.setMinSize(point);
		}
		else
		{

			Point pt1 = infoGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			Point pt2 = tabFolder.getItem(0).getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT);
			Point size = new Point(Math.max(pt1.x, pt2.x) + 10, pt1.y + pt2.y + 40);
			scrolledViewer.setMinSize(size);
		}
		ScrollBar sbX = scrolledViewer.getHorizontalBar();
		if (sbX != null)
		{
			sbX.setPageIncrement(sbX.getThumb() / 10);
			sbX.setIncrement(Math.max(5, sbX.getThumb() / 40));
		}
		ScrollBar sbY = scrolledViewer.getVerticalBar();
		if (sbY != null)
		{
			sbY.setPageIncrement(sbY.getThumb() / 10);
			sbY.setIncrement(Math.max(5, sbY.getThumb() / 40));
		}
	}

	/**
	 * Adds tab 0; its content is a composite of extension tables when a stack is loaded, otherwise
	 * a "no data" label.
	 */
	private void createExtensionsTabItem(CTabFolder aTabFolder)
	{
		// create tab item
		CTabItem item = new CTabItem(aTabFolder, SWT.NONE);
		item.setText(Messages.getString("ExtensionTab"));
		item.setToolTipText(Messages.getString("ExtensionTab.hint"));

		Control control = null;
		/**
		 * if {@code currentConfigData} contains no data (and no stack)
		 */
		if (currentConfigData != null && currentConfigData.stack != null)
		{
			// create basic tab layout and fill extensions table composite
			control = createExtensionTablesComposite(aTabFolder);
		}
		else
		{
			Label text = new Label(aTabFolder, SWT.NONE);
			text.setText("\n ! NO DATA PROVIDED !   ");
			control = text;
		}
		item.setControl(control);
	}

	/**
	 * hideEmptyColumns is passed through so the builder can leave out empty columns.
	 */
	private ExtensionTables generateExtensionTables(Stack stack)
	{
		ExtensionTables extensionTables = extensionTablesBuilder.buildExtensionTables(stack,
				hideEmptyColumns);
		return extensionTables;
	}

	/**
	 * Renders one TableData as a grid: pass tables are wrapped in a bold group titled with the
	 * pass info, then a header row and one row per data row follow. The gray background shows
	 * through the 1-pixel gaps between cells and forms the grid lines. Missing cells are filled
	 * with empty labels so GridLayout keeps every row aligned.
	 */
	private void createTable(Composite parent, TableData tableData, boolean isPassTable,
			Map<String, Integer> columnWidths)
	{
		if (isPassTable)
		{
			Group grp = new Group(parent, SWT.NONE);
			grp.setLayout(new GridLayout());
			grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			if (tableData.getPassInfo() != null)
			{
				grp.setText(tableData.getPassInfo());
				FontData fd = grp.getFont().getFontData()[0];
				fd.setStyle(fd.getStyle() | SWT.BOLD);
				// The bold font comes from ResourceHelper, which derives it from the group's font
				// data.
				grp.setFont(ResourceHelper.getFont(grp, fd));
			}
			parent = grp;
		}

		Composite tableArea = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(tableData.getColumnCount(), false);
		layout.horizontalSpacing = 1;
		layout.verticalSpacing = 1;
		layout.marginHeight = 1;
		layout.marginWidth = 1;
		tableArea.setLayout(layout);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		tableArea.setLayoutData(layoutData);
		tableArea.setBackground(getColor(new RGB(192, 192, 192)));

		int colCount = tableData.getColumnCount();
		int rowCount = tableData.getRowCount();

		for (int col = 0; col < colCount; col++)
		{
			Label label = new Label(tableArea, SWT.NONE);
			label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			label.setText(indent(tableData.getColumnHeaderNames().get(col)));
			label.setBackground(HEADER_BACKGROUND);

			// Shared widths apply only to pass tables, and only when columnWidths was computed;
			// the width is set as a minimum on the header label, which widens the whole column.
			if (isPassTable && columnWidths != null)
			{
				/*
				 * if the precomputed column width is larger than the header label, use it as
				 * minimum width
				 */
				Point size = label.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				String key = tableData.getColumnHeaderKeys().get(col);
				if (columnWidths.containsKey(key))
				{
					int width = columnWidths.get(key);
					if (width > size.x)
					{
						((GridData) label.getLayoutData()).minimumWidth = width;
					}
				}
			}
		}
		for (int row = 0; row < rowCount; ++row)
		{
			List<OmsItem> items = tableData.getRows().get(row);
			for (int col = 0; col < colCount; ++col)
			{
				// Rows shorter than the column count get empty labels for the remaining columns.
				if (items.size() > col)
				{
					OmsItem item = items.get(col);
					if (item.hasSubItems())
					{
						createSubItemsComposite(tableArea, item);
					}
					else
					{
						createItemControl(tableArea, item);
					}
				}
				else
				{
					// create empty label
					Label label = new Label(tableArea, SWT.NONE);
					label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				}
			}
		}
		// A table without rows still gets one row of empty cells under the header.
		if (rowCount < 1)
		{
			for (int col = 0; col < colCount; col++)
			{
				Label label = new Label(tableArea, SWT.NONE);
				label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			}
		}
	}

	private String indent(String text)
	{
		return INDENT + text + INDENT;
	}

	/**
	 * Creates one CLabel per leaf item and stores the item as its data. Non-TEXT items without a
	 * background are painted white; EXTENSION and PERSIST items with a background get a vertical
	 * gradient from that color to white, other items a flat background.
	 */
	private void createItemControl(Composite parent, OmsItem item)
	{
		CLabel label = new CLabel(parent, SWT.NONE);

		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		label.setLayoutData(layoutData);
		label.setText(indent(item.getText()));
		item.getTooltipText().ifPresent(tooltip -> label.setToolTipText(tooltip));
		label.setData(item);
		// TEXT items without a background keep the parent's background.
		if (item.getItemType() != ItemType.TEXT)
		{
			if (item.getBackground() == null)
				label.setBackground(WHITE);
		}
		ItemType itemType = item.getItemType();
		boolean extensionOrPersist = (itemType == ItemType.EXTENSION || itemType == ItemType.PERSIST);

		if (item.getForeground() != null)
		{
			RGB rgb = item.getForeground();
			Color color = getColor(rgb);
			label.setForeground(color);
		}
		if (item.getBackground() != null)
		{
			if (extensionOrPersist)
			{
				// gradient from the item background to white
				label.setBackground(new Color[] { getColor(item.getBackground()), WHITE },
						new int[] { 100 }, true);
			}
			else
			{
				label.setBackground(getColor(item.getBackground()));
			}
		}

		if (item.getImageResourceName() != null && extensionOrPersist)
		{
			// get the pure extension icon
			Image extensionIcon = ExtensionDefaults
					.getImageByResourceName(item.getImageResourceName());
			// When the item has an overlay descriptor, a new image is composed with the overlay at
			// the bottom left; otherwise the shared extension icon is used as is.
			Image labelImage = item.getOverlayImageDesc()
					.map(img_desc -> new DecorationOverlayIcon(extensionIcon, img_desc, IDecoration.BOTTOM_LEFT).createImage())
					.orElse(extensionIcon);
			label.setImage(labelImage);
			// Only the composed image belongs to the label and is disposed with it; the shared
			// extension icon is not disposed here.
			if (labelImage != extensionIcon)
			{
				label.addDisposeListener(e -> labelImage.dispose());
			}
		}
	}

	/**
	 * Renders an item with sub items as a one-column composite, recursing for nested items. A
	 * CONTAINER with text gets a titled group, the three resource kinds get a group titled by
	 * getResourceTypeText, and other types place their sub items straight into the plain
	 * composite.
	 */
	private void createSubItemsComposite(Composite parent, OmsItem item)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setData(item);
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 1;
		layout.verticalSpacing = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		ItemType type = item.getItemType();
		String text = item.getText();
		Optional<String> tooltipText = item.getTooltipText();
		switch (type)
		{
			case CONTAINER:
				// A CONTAINER with empty text gets no group and no title.
				if (item.getText().length() > 0)
				{
					Group grp = new Group(composite, SWT.NONE);
					grp.setText(text);
					tooltipText.ifPresent(tooltip -> grp.setToolTipText(tooltip));

					GridLayout grpLayout = new GridLayout(1, false);
					grpLayout.horizontalSpacing = 1;
					grpLayout.verticalSpacing = 1;
					grpLayout.marginHeight = 0;
					grpLayout.marginWidth = 0;
					grp.setLayout(grpLayout);
					grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
					composite = grp;
				}
				break;
			case RESOURCE:
			case RUNTIME_PARAMETER:
			case USER_DATA:
				// For resource kinds the title comes from the type, not from the item's own text.
				text = getResourceTypeText(type);
				Group grp = new Group(composite, SWT.NONE);
				grp.setText(text);
				tooltipText.ifPresent(tooltip -> grp.setToolTipText(tooltip));

				GridLayout grpLayout = new GridLayout(1, false);
				grpLayout.horizontalSpacing = 1;
				grpLayout.verticalSpacing = 1;
				grpLayout.marginHeight = 0;
				grpLayout.marginWidth = 0;
				grp.setLayout(grpLayout);
				grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				composite = grp;
				break;
			case EXTENSION:
			case TEXT:
			case PERSIST:
			default:
				// sub items go straight into the plain composite
				break;
		}

		for (OmsItem subItem : item.getSubItems())
		{
			if (subItem.hasSubItems())
			{
				createSubItemsComposite(composite, subItem);
			}
			else
			{
				createItemControl(composite, subItem);
			}
		}
	}

	/**
	 * @param type
	 * @return group label for resource item types, otherwise an empty string
	 */
	private String getResourceTypeText(ItemType type)
	{
		String text;
		switch (type)
		{
			case RESOURCE:
				text = Messages.getString("Resources.showResources") + ":";
				break;

			case RUNTIME_PARAMETER:
				text = Messages.getString("Resources.showRuntimeParameter") + ":";
				break;

			case USER_DATA:
				text = Messages.getString("Resources.showUserData") + ":";
				break;

			default:
				text = "";
				break;
		}
		return text;
	}

	/**
	 * Lays out the extension tables top to bottom: a pre-processing group with the BDS and CAS
	 * tables side by side, one table per pass, and a post-processing group with the FE table.
	 * currentConfigData.stack must be non-null, which every caller checks. With showEmptyTables
	 * false, empty tables are left out, and the pre-processing group appears only if BDS or CAS
	 * has rows.
	 */
	private Control createExtensionTablesComposite(CTabFolder tabFolder)
	{
		ExtensionTables extensionTables = generateExtensionTables(currentConfigData.stack);

		Composite tablesArea = new Composite(tabFolder, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		tablesArea.setLayout(gridLayout);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tablesArea.setLayoutData(layoutData);

		// Base Events BDS + CAS
		if (showEmptyTables || extensionTables.getBdsTable().getRowCount() > 0
				|| extensionTables.getCasTable().getRowCount() > 0)
		{
			// new group
			Group baseEventsGrp = new Group(tablesArea, SWT.NONE);
			GridLayout layout = new GridLayout(2, false);
			layout.horizontalSpacing = 10;
			baseEventsGrp.setLayout(layout);
			baseEventsGrp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			baseEventsGrp.setText(Messages.getString("GroupTitle.preProcessing"));
			FontData fd = baseEventsGrp.getFont().getFontData()[0];
			fd.setStyle(fd.getStyle() | SWT.BOLD);
			baseEventsGrp.setFont(ResourceHelper.getFont(baseEventsGrp, fd));

			// BDS
			if (showEmptyTables || extensionTables.getBdsTable().getRowCount() > 0)
			{
				createTable(baseEventsGrp, extensionTables.getBdsTable(), false, null);
			}
			// CAS
			if (showEmptyTables || extensionTables.getCasTable().getRowCount() > 0)
			{
				createTable(baseEventsGrp, extensionTables.getCasTable(), false, null);
			}

			// Packs the group to the preferred size of its two tables.
			baseEventsGrp.pack();
		}

		/*
		 * Compute common column widths of the pass tables, if equal column widths are selected.
		 */
		Map<String, Integer> columnWidths = null;
		// Measures with a GC on tablesArea so text widths use that composite's font; the GC is
		// disposed right after measuring.
		if (isEqualColumWidth)
		{
			columnWidths = new HashMap<String, Integer>();

			GC gc = new GC(tablesArea);
			for (TableData passTable : extensionTables.getPassTables())
			{
				// Accumulates the largest width per header key over all pass tables, e.g. a column
				// measured 80 in one pass and 120 in another gets 120 in both.
				computeMaxPassColumnWidths(columnWidths, passTable, gc, marginsExtraWidth);
			}
			gc.dispose();
		}
		for (TableData passTable : extensionTables.getPassTables())
		{
			createTable(tablesArea, passTable, true, columnWidths);
		}

		// Final event FE
		if (showEmptyTables || extensionTables.getFeTable().getRowCount() > 0)
		{
			Group finalEventGrp = new Group(tablesArea, SWT.NONE);
			GridLayout layout = new GridLayout(1, false);
			layout.horizontalSpacing = 10;
			finalEventGrp.setLayout(layout);
			finalEventGrp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			finalEventGrp.setText(Messages.getString("GroupTitle.postProcessing"));
			FontData fd2 = finalEventGrp.getFont().getFontData()[0];
			fd2.setStyle(fd2.getStyle() | SWT.BOLD);
			finalEventGrp.setFont(SWTUtils.createFontForControl(finalEventGrp, fd2));
			createTable(finalEventGrp, extensionTables.getFeTable(), false, null);
		}
		tablesArea.layout();
		return tablesArea;
	}

	/**
	 * Adds tab 1. Its composite gets the filter group as its first child, which
	 * updateResourcesTabItem keeps when it rebuilds the tables after it.
	 */
	private void createResourcesTabItem(CTabFolder tabFolder)
	{
		// create tab item
		CTabItem item = new CTabItem(tabFolder, SWT.NONE);
		item.setText(Messages.getString("ResourceTab"));
		item.setToolTipText(Messages.getString("ResourceTab.hint"));

		Composite tablesArea = new Composite(tabFolder, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		tablesArea.setLayout(gridLayout);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tablesArea.setLayoutData(layoutData);

		// create resource types group ...
		this.createResourceTypesGroup(tablesArea);

		if (currentConfigData != null && currentConfigData.stack != null)
		{
			// create basic tab layout and fill resources table composite
			this.createResourceTablesComposite(tablesArea);
		}
		else
		{
			Label info = new Label(tablesArea, SWT.NONE);
			info.setText("\n ! NO DATA PROVIDED !   ");
		}

		item.setControl(tablesArea);
	}

	/**
	 * Adds the resource tables into tablesArea after the filter group, in the same order and with
	 * the same empty-table and equal-width rules as the extension tab. The builder applies the
	 * type filters, the name filter and the active color map.
	 */
	private void createResourceTablesComposite(Composite tablesArea)
	{
		ResourceTables resourceTables = resourceTablesBuilder
				.buildResourceTables(currentConfigData.stack, hideEmptyColumns);
		// base events
		if (showEmptyTables || resourceTables.getBdsTable().getRowCount() > 0
				|| resourceTables.getCasTable().getRowCount() > 0)
		{
			Group baseEventsGrp = new Group(tablesArea, SWT.NONE);
			GridLayout layout = new GridLayout(2, false);
			layout.horizontalSpacing = 10;
			baseEventsGrp.setLayout(layout);
			baseEventsGrp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			baseEventsGrp.setText(Messages.getString("GroupTitle.preProcessing"));
			FontData fd = baseEventsGrp.getFont().getFontData()[0];
			fd.setStyle(fd.getStyle() | SWT.BOLD);
			baseEventsGrp.setFont(ResourceHelper.getFont(baseEventsGrp, fd));
			// BDS
			if (showEmptyTables || resourceTables.getBdsTable().getRowCount() > 0)
			{
				createTable(baseEventsGrp, resourceTables.getBdsTable(), false, null);
			}
			// CAS
			if (showEmptyTables || resourceTables.getCasTable().getRowCount() > 0)
			{
				createTable(baseEventsGrp, resourceTables.getCasTable(), false, null);
			}

			baseEventsGrp.pack();
		}

		/*
		 * Compute common column widths of the pass tables, if equal column widths are selected.
		 */
		Map<String, Integer> columnWidths = null;
		if (isEqualColumWidth)
		{
			columnWidths = new HashMap<String, Integer>();

			GC gc = new GC(tablesArea);
			for (TableData passTable : resourceTables.getPassTables())
			{
				computeMaxPassColumnWidths(columnWidths, passTable, gc, marginsExtraWidth);
			}
			gc.dispose();
		}
		for (TableData passTable : resourceTables.getPassTables())
		{
			createTable(tablesArea, passTable, true, columnWidths);
		}
		// final events
		if (showEmptyTables || resourceTables.getFeTable().getRowCount() > 0)
		{
			Group finalEventGrp = new Group(tablesArea, SWT.NONE);
			GridLayout layout = new GridLayout(1, false);
			layout.horizontalSpacing = 10;
			finalEventGrp.setLayout(layout);
			finalEventGrp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			finalEventGrp.setText(Messages.getString("GroupTitle.postProcessing"));
			FontData fd2 = finalEventGrp.getFont().getFontData()[0];
			fd2.setStyle(fd2.getStyle() | SWT.BOLD);
			finalEventGrp.setFont(SWTUtils.createFontForControl(finalEventGrp, fd2));

			createTable(finalEventGrp, resourceTables.getFeTable(), false, null);
		}
	}

	/**
	 * Disposes every child of tab 1 from index 1 on, keeping the filter group at index 0, then
	 * rebuilds the tables or a "no data" label and lays the composite out again.
	 */
	private void updateResourcesTabItem()
	{
		CTabItem item = tabFolder.getItem(1);
		Composite tablesArea = (Composite) item.getControl();
		/*
		 * Dispose all children except the first one, the resource type selection control group.
		 */
		Control[] children = tablesArea.getChildren();
		for (int i = 1, maxi = children.length; i < maxi; i++)
		{
			children[i].dispose();
		}

		if (currentConfigData != null && currentConfigData.stack != null)
		{
			// create basic tab layout and fill resources table composite
			this.createResourceTablesComposite(tablesArea);
		}
		else
		{
			Label text = new Label(tablesArea, SWT.NONE);
			text.setText("\n ! NO DATA PROVIDED !   ");
		}

		tablesArea.layout(true);
	}

	/**
	 * Switches to another stack of the loaded file. Invalid, unknown or unchanged names are
	 * ignored. The work is done on a copy of the current data, which replaces currentConfigData
	 * only after the stack was built; on failure the error is logged and the combo shows the
	 * previous stack again.
	 */
	private void setCurrentStackName(String newStackName)
	{
		if (newStackName == null || newStackName.length() == 0)
		{
			return;
		}
		if (!fileIsLoaded)
		{
			return;
		}

		if (!currentConfigData.stackNames.contains(newStackName)
				&& !currentConfigData.instantStackNames.contains(newStackName))
		{
			return;
		}
		if (newStackName.equals(currentConfigData.stackName))
		{
			return;
		}
		ConfigurationData newCD = new ConfigurationData(currentConfigData);
		newCD.stackName = newStackName;
		// The flags are read from the configuration model by name.
		newCD.isReprintStack = newCD.isReprintStack(newStackName);
		newCD.isInstantStack = newCD.isInstantStack(newStackName);
		try
		{
			Stack stack = null;
			if (newCD.isInstantStack)
			{
				// Instant stacks are built with their own factory method and use no original
				// stack.
				stack = newCD.stackFactory.createInstantStack(newStackName);
			}
			else if (newCD.isReprintStack)
			{
				// For a reprint stack the first original stack is used; with none, the stack is
				// built with a null original and usedReprintOrigStackName becomes "".
				newCD.reprintOrigStackNames = newCD.getReprintOrigStackNames(newStackName);
				String reprintOrigStackName = null;
				if (newCD.reprintOrigStackNames.size() > 0)
				{
					reprintOrigStackName = newCD.reprintOrigStackNames.get(0);
				}
				stack = newCD.stackFactory.createStack(newStackName, reprintOrigStackName);
				newCD.usedReprintOrigStackName = reprintOrigStackName == null ? ""
						: reprintOrigStackName;
			}
			else
			{
				// The copy constructor shares the factory, so this is the same factory newCD
				// holds.
				stack = currentConfigData.stackFactory.createStack(newStackName);
			}

			orderDocumentGroups(stack);
			newCD.stack = stack;
			newCD.checkForConfigurationErrors();
			// Published only after building and the error check succeeded, so the widgets below
			// always see a consistent snapshot.
			currentConfigData = newCD;

			updateValidResourceNames(stack);

			updateInfoGroup();
			updateViewerTab();
		}
		catch (Exception e)
		{
			CommonPlugin.logError(StackView.class,
					"Failed to switch to stack '" + newStackName + "'.", e);
			if (stackCombo != null && !stackCombo.isDisposed()
					&& currentConfigData.stackName != null)
			{
				stackCombo.setText(currentConfigData.stackName);
			}
		}
	}

	/**
	 * Orders the document groups of the stack by the group names of its first pass; document
	 * groups not referenced by the first pass are dropped.
	 * 
	 * @param stack stack whose {@link DocumentGroup} order should be adjusted
	 */
	private static void orderDocumentGroups(Stack stack)
	{
		if (stack == null)
		{
			return;
		}
		List<DocumentGroup> documentGroups = stack.getDocumentGroups();
		if (documentGroups.size() < 2)
		{
			return;
		}
		if (stack.getPasses().size() == 0)
		{
			return;
		}

		// order document groups
		List<DocumentGroup> selectedGroups = new ArrayList<DocumentGroup>();

		for (String groupName : stack.getPasses().get(0).getGroupNames())
		{
			for (DocumentGroup dg : stack.getDocumentGroups())
			{
				if (!dg.getName().equals(groupName))
				{
					continue;
				}
				selectedGroups.add(dg);
				break;
			}
		}

		stack.getDocumentGroups().clear();
		stack.getDocumentGroups().addAll(selectedGroups);
	}

	/**
	 * Rebuilds the current reprint stack with another original stack from its list. Empty, unknown
	 * or unchanged names are ignored. Only the info group and the resources tab are refreshed, and
	 * any exception leaves currentConfigData unchanged.
	 */
	private void setCurrentReprintOrigStackName(String newOrigStackName)
	{
		if (newOrigStackName == null || newOrigStackName.length() == 0)
		{
			return;
		}
		if (currentConfigData.reprintOrigStackNames == null
				|| !currentConfigData.reprintOrigStackNames.contains(newOrigStackName))
		{
			return;
		}
		if (newOrigStackName.equals(currentConfigData.usedReprintOrigStackName))
		{
			return;
		}
		ConfigurationData newCD = new ConfigurationData(currentConfigData);
		newCD.usedReprintOrigStackName = newOrigStackName;
		try
		{
			Stack stack = null;
			stack = newCD.stackFactory.createStack(newCD.stackName, newCD.usedReprintOrigStackName);
			newCD.stack = stack;
			newCD.checkForConfigurationErrors();
			currentConfigData = newCD;
			updateValidResourceNames(stack);

			updateInfoGroup();
			updateResourcesTabItem();
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	/**
	 * Loads a configuration file into a new ConfigurationData. It resolves the file to a
	 * configuration resource through the workbench resource provider, parses it to DOM and hands
	 * the root element to a fresh StackFactory. It then collects and sorts the stack and instant
	 * stack names and builds the requested stack, falling back to the first regular stack. Returns
	 * null for a null file, a file without Stack elements, or any exception, which is logged.
	 */
	public static ConfigurationData loadConfigurationData(IFile iFile, String stackName)
	{
		if (iFile == null)
		{
			return null;
		}
		StackFactory stackFactory = new StackFactory();
		IResourceProvider workbenchResourceProvider = CommonPlugin.getWorkbenchResourceProvider();
		// URIs the resource provider cannot resolve are passed on to a FOP URI resolver.
		FOURIResolver fouriResolver = new FOURIResolver(true);
		ResourceProviderURIResolver resourceProviderURIResolver = new ResourceProviderURIResolver(
				workbenchResourceProvider, fouriResolver);
		stackFactory.setURIResolver(resourceProviderURIResolver);
		Stack stack = null;
		try
		{
			BaseDefaultResourceProvider resourceProvider = (BaseDefaultResourceProvider) CommonPlugin
					.getWorkbenchResourceProvider();
			IPath fileFullPath = iFile.getFullPath();
			String mTextPath = PathUtil.toMTextPath(fileFullPath, true);
			DocumentName confDocumentName = DocumentName.fromResourceName(mTextPath);
			IResource synteticConfigurationResource = resourceProvider.loadResource(null,
					confDocumentName, ResourceType.CONFIGURATION);
			Document synteticConfigurationDocument = DOMUtils
					.loadDocument(synteticConfigurationResource.getSource());
			Element rootElement = synteticConfigurationDocument.getDocumentElement();
			stackFactory.setConfiguration(rootElement);

			// Stack elements are collected at any depth below the root.
			NodeList nodeList = rootElement.getElementsByTagName("Stack");
			if (nodeList == null || nodeList.getLength() < 1)
			{
				return null;
			}

			// collect stack names
			ArrayList<String> listOfStackNames = new ArrayList<String>();
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Element element = (Element) nodeList.item(i);
				// A Stack element without a name attribute contributes an empty string, as DOM
				// getAttribute returns "" for a missing attribute.
				listOfStackNames.add(element.getAttribute("name"));
			}
			// Case-insensitive order, e.g. ["beta", "Alpha", "gamma"] becomes ["Alpha", "beta",
			// "gamma"]; the first entry here is the fallback stack.
			Collections.sort(listOfStackNames, String.CASE_INSENSITIVE_ORDER);
			// collect instant stack names (and add after the stack names)
			ArrayList<String> listOfInstantStackNames = new ArrayList<String>();
			if (stackFactory.getConfiguration().getInstantStacks().size() > 0)
			{
				for ( InstantStack instantStack : stackFactory.getConfiguration().getInstantStacks())
				{
					listOfInstantStackNames.add(instantStack.getName());
				}
				Collections.sort(listOfInstantStackNames, String.CASE_INSENSITIVE_ORDER);
			}

			boolean isReprintStack = false;
			boolean isInstantStack = false;
			String origStackName = null;
			List<String> origStackNames = null;
			// An instant stack name wins; the regular stack path is then skipped entirely.
			if (stackName != null && listOfInstantStackNames.contains(stackName))
			{
				isInstantStack = true;
				stack = stackFactory.createInstantStack(stackName);
			}
			else
			{
				// A null or unknown name falls back to the first sorted regular stack, so callers
				// must compare stackName afterwards to notice the switch.
				if (stackName == null || !listOfStackNames.contains(stackName))
				{
					stackName = listOfStackNames.get(0);
				}
				isReprintStack = stackFactory.getConfiguration().getStackByName(stackName)
						.isReprintStack();
				if (isReprintStack)
				{
					origStackNames = stackFactory.getOrigStackNamesForReprintStack(stackName);
					if (origStackNames.size() > 0)
					{
						origStackName = origStackNames.get(0);
					}
					stack = stackFactory.createStack(stackName, origStackName);
				}
				else
				{
					stack = stackFactory.createStack(stackName);
				}
			}
			// initialize
			orderDocumentGroups(stack);

			ConfigurationData configData = new ConfigurationData();
			configData.iFile = iFile;
			configData.configXMLFilename = iFile.getFullPath().toString();
			configData.stackFactory = stackFactory;
			configData.stackNames = listOfStackNames;
			configData.stack = stack;
			configData.stackName = stackName;
			// Stored as "" rather than null when no original stack applies.
			configData.usedReprintOrigStackName = origStackName == null ? "" : origStackName;

			// reprintOrigStackNames stays null for stacks that are not reprint stacks.
			if (isReprintStack)
			{
				configData.reprintOrigStackNames = origStackNames;
				configData.isReprintStack = true;
			}

			configData.instantStackNames = listOfInstantStackNames;
			configData.isInstantStack = isInstantStack;
			configData.checkForConfigurationErrors();
			return configData;
		}
		catch (Exception e)
		{
			CommonPlugin.logError(StackView.class,
					"Failed to load configuration data from file '"
							+ iFile.getFullPath().toOSString() + "'.",
					e);
			return null;
		}
	}

	/**
	 * Reacts only to configuration editors. For the file already shown, and only with
	 * linkWithEditor set, it switches to the stack containing the selected node. For any other
	 * file it loads that file with its first regular stack and rebuilds the whole view.
	 */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection)
	{
		/*
		 * only selections of the moms configuration editor are handled
		 */
		if (!isMomsConfigurationEditor(part))
		{
			return;
		}
		String filename = getCurrentConfigurationFileName(part);
		if (filename == null)
		{
			return;
		}
		if (filename.equals(currentConfigData.configXMLFilename))
		{
			if (linkWithEditor)
			{
				String newStackName = getCurrentStackNameFromMomsEditorSelection(selection);
				// A selection outside any stack yields null, which neither list contains, so the
				// view keeps its stack.
				if (currentConfigData.stackNames.contains(newStackName) == true)
				{
					setCurrentStackName(newStackName);
				}
				else if (currentConfigData.instantStackNames.contains(newStackName) == true)
				{
					setCurrentStackName(newStackName);
				}
			}
		}
		else
		{
			// load configuration file from file selected in editor
			ConfigurationData configData = loadConfigurationData(getCurrentConfigurationFile(part),
					null);
			if (configData != null)
			{
				fileIsLoaded = true;
				currentConfigData = configData;
				currentConfigData.checkForConfigurationErrors();
				updateValidResourceNames(configData.stack);

				updateInfoGroup();
				updateViewerTab();
			}
		}
	}

	/**
	 * @see #getCurrentStackNameFromNode
	 * @param selection the selection containing the current selected node of the editor
	 * @return name of the stack containing the selected node, or <code>null</code>
	 */
	public static String getCurrentStackNameFromMomsEditorSelection(ISelection selection)
	{
		Node node = XMLEditorUtils.getFirstSelectionNode(selection);
		return getCurrentStackNameFromNode(node);
	}

	/**
	 * Walks from the node up through its ancestors, at most 15 steps and never past the document
	 * node, and returns the name attribute of the first Stack or InstantStack element found; e.g.
	 * a Pass element inside a Stack named "main" yields "main". Returns null if none is found
	 * within the limit.
	 */
	public static String getCurrentStackNameFromNode(Node node)
	{
		String currentStackName = null;
		for (int i = 0; node != null && node.getNodeType() != Node.DOCUMENT_NODE && i < 15; i++)
		{
			String nodeName = node.getNodeName();
			short nodeType = node.getNodeType();
			if (nodeType == Node.ELEMENT_NODE && nodeName.equals("Stack"))
			{
				currentStackName = node.getAttributes().getNamedItem("name").getNodeValue();
				break;
			}
			if (nodeType == Node.ELEMENT_NODE && nodeName.equals("InstantStack"))
			{
				currentStackName = node.getAttributes().getNamedItem("name").getNodeValue();
				break;
			}
			node = node.getParentNode();
		}
		return currentStackName;
	}

	/**
	 * @param iFile
	 */
	private void reloadChangedConfigurationFile(IFile iFile)
	{
		ConfigurationData configData = loadConfigurationData(iFile, currentConfigData.stackName);
		if (configData != null)
		{
			// loadConfigurationData only changes the name when the requested stack no longer
			// exists.
			if (!currentConfigData.stackName.equals(configData.stackName ))
			{
				/*
				 * The previously shown stack is not available anymore, so use the stack selected
				 * in the active moms configuration editor, if any.
				 */
				IEditorPart editor = getSite().getPage().getActiveEditor();
				if (isMomsConfigurationEditor(editor))
				{
					Node node = ((XMLMultiPageEditor) editor).getCurrentElement();
					String newStackName = getCurrentStackNameFromNode(node);
					if (configData.stackNames.contains(newStackName) == true)
					{
						configData.setStackByName(newStackName);
					}
					else if (configData.instantStackNames.contains(newStackName) == true)
					{
						configData.setStackByName(newStackName);
					}
				}
			}

			fileIsLoaded = true;
			currentConfigData = configData;

			updateValidResourceNames(configData.stack);

			updateInfoGroup();
			updateViewerTab();
		}
	}

	/**
	 * Resets the visitor, walks the stack's resources and appends an empty entry to the collected
	 * names, so the name filter combo always offers a way to clear the filter. The combo, once
	 * created, gets the new items and the current filter text.
	 */
	private void updateValidResourceNames(Stack stack)
	{
		stackResourceVisitor.reset();
		stackResourceIterator.visitAllResources(stack);
		validResourceNames = stackResourceVisitor.getValidResourceNames();
		validResourceNames.add("");

		if (cboResourceNameFilter != null && !cboResourceNameFilter.isDisposed())
		{
			if (validResourceNames.size() > 0)
			{
				cboResourceNameFilter.setItems(validResourceNames.toArray(new String[] {}));
			}
			if (resourceNameFilter.size() > 0)
			{
				cboResourceNameFilter.setText(resourceNameFilter.get(0));
			}
		}
	}

	/**
	 * Returns the file's full workspace path as a string, the same form as configXMLFilename, so
	 * the two can be compared with equals; also records the editor in momsConfEditor. Returns null
	 * for other parts or for inputs that are not files.
	 */
	private String getCurrentConfigurationFileName(IWorkbenchPart part)
	{
		String filename = null;
		if (isMomsConfigurationEditor(part))
		{
			XMLMultiPageEditor editor = (XMLMultiPageEditor) part;
			IEditorInput editorInput = editor.getEditorInput();
			this.momsConfEditor = editor;
			if (editorInput instanceof IFileEditorInput)
			{
				IFile file = ((IFileEditorInput) editorInput).getFile();
				filename = file.getFullPath().toString();
			}
		}
		return filename;
	}

	/**
	 * A part counts as a configuration editor only if it is an XMLMultiPageEditor contributed by
	 * MOMS_PLUGIN_ID, so other editors of the same class are excluded.
	 */
	public static boolean isMomsConfigurationEditor(IWorkbenchPart part)
	{
		if (!(part instanceof XMLMultiPageEditor) || part.getSite() == null)
		{
			return false;
		}
		IWorkbenchPartSite site = part.getSite();
		if (!site.getPluginId().equals(MOMS_PLUGIN_ID))
		{
			return false;
		}
		// now should be a moms configuration editor
		return true;
	}

	/**
	 * Returns the workspace file edited by a configuration editor part and records that editor in
	 * momsConfEditor; returns null for any other part or input.
	 */
	private IFile getCurrentConfigurationFile(IWorkbenchPart part)
	{
		if (part != null)
		{
			IWorkbenchPartSite ps = part.getSite();
			boolean isMomsPluginId = ( ps == null) ? false : ps.getPluginId().equals(
					MOMS_PLUGIN_ID);
			if (isMomsConfigurationEditor(part))
			{
				IEditorPart ep = (IEditorPart) part;
				XMLMultiPageEditor xmlPageEditor = (XMLMultiPageEditor) part;
				xmlPageEditor.getCurrentElement();
				IEditorInput editorInput = ep.getEditorInput();
				if (editorInput instanceof IFileEditorInput)
				{
					IFileEditorInput ife = (IFileEditorInput) editorInput;
					momsConfEditor = (XMLMultiPageEditor) part;
					return ife.getFile();
				}
			}
			if (part instanceof XMLMultiPageEditor)
			{
			}
		}
		return null;
	}

	/**
	 * Also sets the <code>XMLMultiPageEditor</code> reference.
	 * 
	 * @see #momsConfEditor
	 */
	private IFile getActiveMomsConfigurationFile()
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		IWorkbenchPart part = null;
		if (page != null)
		{
			part = page.getActivePart();
		}
		IFile iFile = null;

		if (isMomsConfigurationEditor(part))
		{
			// can cast
			IEditorPart ep = (IEditorPart) part;
			IEditorInput editorInput = ep.getEditorInput();
			if (editorInput instanceof IFileEditorInput)
			{
				IFileEditorInput ife = (IFileEditorInput) editorInput;
				iFile = ife.getFile();
				momsConfEditor = (XMLMultiPageEditor) part;
			}
		}
		/*
		 * If the active part is not a moms configuration editor, look for an open one, preferring
		 * the editor of moms.conf.xml.
		 */
		if (iFile == null && page != null)
		{
			XMLMultiPageEditor momsEditor = null;
			IEditorReference editorReference = null;
			IEditorReference[] refs = page.findEditors(null, MOMS_EDITOR_ID,
					IWorkbenchPage.MATCH_ID);
			if (refs != null && refs.length > 0)
			{
				for (int i = 0; i < refs.length; i++)
				{
					if (MOMS_CONF_XML.equals(refs[i].getName()))
					{
						editorReference = refs[i];
					}
				}
				if (editorReference == null)
				{
					editorReference = refs[0];
				}
				try
				{
					momsEditor = (XMLMultiPageEditor) editorReference.getEditor(true);
					momsConfEditor = momsEditor;
					iFile = ((IFileEditorInput) editorReference.getEditorInput()).getFile();
					return iFile;
				}
				catch (PartInitException e)
				{
					CommonPlugin
							.logError(StackView.class,
									"Failed to get M/OMS configuration file from editor reference.",
									e);
					return iFile;
				}
			}
		}
		return iFile;
	}

	/**
	 * Looks for MOMS_CONF_XML at the top of the workspace project named "Configuration"; returns
	 * null when the project is not accessible or the file does not exist.
	 */
	private IFile getDefaultMomsConfigurationFile()
	{
		IFile iFile = null;
		IProject configurationProject = ResourcesPlugin.getWorkspace().getRoot()
				.getProject("Configuration");
		if (!configurationProject.isAccessible())
		{
			return null;
		}
		iFile = configurationProject.getFile(MOMS_CONF_XML);
		if (iFile.exists())
		{
			return iFile;
		}
		iFile = null;
		return null;
	}

	/**
	 * Fills the view menu and toolbar from the actions made in makeActions and refreshes the
	 * action bars.
	 */
	private void contributeToActionBars()
	{
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
		bars.updateActionBars();
	}

	/**
	 * Puts the two color scheme radio actions into a submenu, followed by the equal-width and
	 * hide-empty-columns check boxes.
	 */
	private void fillLocalPullDown(IMenuManager manager)
	{
		MenuManager subMenu = new MenuManager(Messages.getString("Resources"), null);
		subMenu.add(action1);
		subMenu.add(action2);
		manager.add(subMenu);

		manager.add(equalWidthsAction);
		manager.add(hideEmptyColumnsAction);
	}

	private void fillLocalToolBar(IToolBarManager manager)
	{
	}

	/**
	 * Creates the menu actions. action1 and action2 form a radio pair for the foreground and
	 * background schemes; each returns early when its scheme is already active and otherwise swaps
	 * the color map, recolors the legend and rebuilds only the resources tab, the tab that uses
	 * this map.
	 */
	private void makeActions()
	{
		action1 = new Action("", Action.AS_RADIO_BUTTON)
		{

			@Override
			public void run()
			{
				if (!StackView.this.useDefaultBackgroundColorScheme)
				{
					return;
				}
				StackView.this.useDefaultBackgroundColorScheme = false;
				StackView.this.resetDefaultColorScheme();
				StackView.this.updateResourceGroupColorScheme();
				StackView.this.updateResourcesTabItem();
			}
		};
		action1.setId("StackView.ResourceForegroundColors");
		action1.setText(Messages.getString("Menu.showResourceForegroundColors"));
		action1.setToolTipText(Messages.getString("Menu.showResourceForegroundColors.hint"));
		// The initial check marks mirror the scheme loaded from the settings file.
		action1.setChecked(!useDefaultBackgroundColorScheme);

		action2 = new Action("", Action.AS_RADIO_BUTTON)
		{
			@Override
			public void run()
			{
				if (StackView.this.useDefaultBackgroundColorScheme)
				{
					return;
				}
				StackView.this.useDefaultBackgroundColorScheme = true;
				StackView.this.resetDefaultColorScheme();
				StackView.this.updateResourceGroupColorScheme();
				StackView.this.updateResourcesTabItem();
			}
		};
		action2.setId("StackView.ResourceBackgroundColors");
		action2.setText(Messages.getString("Menu.showResourceBackgroundColors"));
		action2.setToolTipText(Messages.getString("Menu.showResourceBackgroundColors.hint"));
		action2.setChecked(useDefaultBackgroundColorScheme);

		// Extensions
		action3 = new Action(Messages.getString("Menu.showExtensionBackgroundColors"),
				Action.AS_CHECK_BOX)
		{
			@Override
			public void run()
			{
				// The new check state goes to both builders before both tabs are rebuilt.
				showExtensionBackgroundColors = action3.isChecked();
				extensionTablesBuilder.setUseBackgroundColors(showExtensionBackgroundColors);
				resourceTablesBuilder.setUseBackgroundColors(showExtensionBackgroundColors);
				updateViewerTab();
			}
		};
		action3.setId("StackView.ExtensionBackgroundColors");
		action3.setToolTipText(Messages.getString("Menu.showExtensionBackgroundColors.hint"));
		action3.setChecked(showExtensionBackgroundColors);

		equalWidthsAction = new Action(Messages.getString("Menu.makeEqualColumnWidths"),
				Action.AS_CHECK_BOX)
		{
			@Override
			public void run()
			{
				// Both tabs are rebuilt because both use the shared pass column widths.
				isEqualColumWidth = equalWidthsAction.isChecked();
				updateViewerTab();
			}
		};
		equalWidthsAction.setId("StackView.EqualColumnWidth");
		equalWidthsAction.setChecked(isEqualColumWidth);

		hideEmptyColumnsAction = new Action(Messages.getString("Menu.hideEmptyColumns"),
				Action.AS_CHECK_BOX)
		{
			@Override
			public void run()
			{
				// Both settings change together, so empty columns and empty tables are hidden or
				// shown as one.
				hideEmptyColumns = hideEmptyColumnsAction.isChecked();
				showEmptyTables = !hideEmptyColumns;
				updateViewerTab();
			}
		};
		hideEmptyColumnsAction.setId("StackView.HideEmptyColumns");
		hideEmptyColumnsAction.setChecked(hideEmptyColumns);
	}

	/**
	 * Gives focus to the tab folder while it exists.
	 */
	@Override
	public void setFocus()
	{
		if (tabFolder != null && !tabFolder.isDisposed())
		{
			tabFolder.setFocus();
		}
	}

	/**
	 * Calculates the maximum column widths of a pass table from its headers and items and merges
	 * them into <code>columns</code>.
	 * 
	 * @param columns
	 * @param tableData
	 * @param gc
	 * @param extra
	 * @return column widths by column header key
	 */
	private Map<String, Integer> computeMaxPassColumnWidths(Map<String, Integer> columns,
			TableData tableData, GC gc, int extra)
	{
		List<String> headers = tableData.getColumnHeaderNames();
		int i, maxi = headers.size();
		int values[] = new int[maxi];
		for (i = 0; i < maxi; i++)
		{
			String text = indent(headers.get(i));
			int width = gc.textExtent(text).x + extra;
			values[i] = width;
		}
		// extend rows with item width
		List<List<OmsItem>> rows = tableData.getRows();
		for (int j = 0, maxrows = rows.size(); j < maxrows; j++)
		{
			List<OmsItem> items = rows.get(j);
			// Cells beyond the header count are not measured, and short rows just contribute fewer
			// cells.
			for (i = 0; i < maxi && i < items.size(); i++)
			{
				OmsItem item = items.get(i);
				int width = computeOmsItemMaxWidthDeep(item, gc, extra);
				if (values[i] < width)
				{
					values[i] = width;
				}
			}
		}

		// A null map is replaced by a new one, so the return value must be used in that case.
		if (columns == null)
		{
			columns = new HashMap<String, Integer>();
		}

		for (i = 0; i < maxi; i++)
		{
			String key = tableData.getColumnHeaderKeys().get(i);
			if (columns.containsKey(key))
			{
				if (columns.get(key) < values[i])
				{
					columns.put(key, values[i]);
				}
			}
			else
			{
				columns.put(key, values[i]);
			}
		}
		return columns;
	}

	/**
	 * @param item
	 * @param gc
	 * @param extra
	 * @return maximum width of the item or its sub items
	 */
	private int computeOmsItemMaxWidthDeep(OmsItem item, GC gc, int extra)
	{
		int maxValue = 0;
		if (item.hasSubItems())
		{
			int width = 0;
			for (OmsItem subItem : item.getSubItems())
			{
				ItemType type = item.getItemType();
				String text = item.getText();
				if (text == null || text.length() == 0)
				{
					text = getResourceTypeText(type) + "  ";
				}
				int itemWidth = gc.textExtent(text).x + extra;
				width = computeOmsItemMaxWidthDeep(subItem, gc, extra + marginsExtraWidth);

				width = itemWidth > width ? itemWidth : width;
				if (width > maxValue)
				{
					maxValue = width;
				}
			}
		}
		else
		{
			String text = indent(item.getText());
			if (text == null || text.length() == 0)
			{
				return extra;
			}
			// The width is measured on the raw text, without the indent padding.
			maxValue = gc.textExtent(item.getText()).x + extra;
			ItemType itemType = item.getItemType();
			boolean extensionOrPersist = (itemType == ItemType.EXTENSION
					|| itemType == ItemType.PERSIST);
			if (item.getImageResourceName() != null && extensionOrPersist)
			{
				maxValue += iconExtraWidth;
			}
		}
		return maxValue;
	}

	/**
	 * Changes the link mode and keeps the workbench command's toggle state in step with it.
	 */
	public void setLinkWithEditor(boolean linkWithEditor)
	{
		this.linkWithEditor = linkWithEditor;
		updateCommandState();
	}

	/**
	 * Looks up the link command and its state by id and sets the state to linkWithEditor.
	 */
	private void updateCommandState()
	{
		ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
		Command command = service
				.getCommand("de.dorrevia.mtext.workbench.stackdesigner.commands.linkWithSelection");
		State state = command
				.getState("de.dorrevia.mtext.workbench.stackdesigner.linkWithSelectionState");
		state.setValue(linkWithEditor);
	}

	/**
	 * Visits resource deltas to reload or update the current configuration file.
	 */
	private class ResourceDeltaVisitor implements IResourceDeltaVisitor
	{

		@Override
		public boolean visit(IResourceDelta delta) throws CoreException
		{
			org.eclipse.core.resources.IResource resource = delta.getResource();
			// Resources that are not files are passed through so the walk reaches the files below
			// them.
			if (resource == null)
			{
				return true;
			}
			int type = resource.getType();
			if (type != org.eclipse.core.resources.IResource.FILE)
			{
				return true;
			}
			IPath fullPath = resource.getFullPath();
			IFile file = (IFile) resource;
			// Only the file whose full path matches configXMLFilename is treated as the loaded
			// configuration.
			boolean acceptedFile = fullPath.toString().equals(
					StackView.this.currentConfigData.configXMLFilename);
			if (!acceptedFile)
			{
				// For any other file, if the active configuration editor shows a different file
				// than the loaded one, currentConfigData is pointed at that file and the widgets
				// are refreshed from the data already held; the file is not parsed here.
				IEditorPart editor = getSite().getPage().getActiveEditor();
				if (!isMomsConfigurationEditor(editor))
				{
					return true;
				}
				IFile iFile = ((IFileEditorInput) editor.getEditorInput()).getFile();
				String strFullPath = iFile.getFullPath().toString();
				if (!strFullPath.equals(StackView.this.currentConfigData.configXMLFilename))
				{
					StackView.this.currentConfigData.iFile = iFile;
					StackView.this.currentConfigData.configXMLFilename = strFullPath;
					updateInfoGroup(StackView.this.currentConfigData);
					updateViewerTab();
					scrolledViewer.layout(true);
				}
				return false;
			}
			// A content change triggers a full reload that keeps the shown stack if it still
			// exists.
			if (isChanged(delta))
			{
				reloadChangedConfigurationFile(file);
				return false;
			}
			else if (isMovedTo(delta))
			{
				// A move keeps the loaded data and only records the target path as the
				// configuration file name.
				StackView.this.currentConfigData.iFile = file;
				StackView.this.currentConfigData.configXMLFilename = delta.getMovedToPath()
						.toString();
				updateInfoGroup(StackView.this.currentConfigData);
				updateViewerTab();
				scrolledViewer.layout(true);
				return false;
			}
			else if (isDeleted(delta))
			{
				// ignore
			}
			return true;
		}

		/**
		 * True only for a CHANGED delta whose flags include CONTENT, e.g. a save; changes of
		 * markers alone do not count.
		 */
		private boolean isChanged(IResourceDelta delta)
		{
			if (delta != null)
			{
				int kind = delta.getKind();
				int flags = delta.getFlags();
				if (IResourceDelta.CHANGED == kind
						&& (flags & IResourceDelta.CONTENT) != IResourceDelta.NO_CHANGE)
				{
					return true;
				}
				return false;
			}
			return false;
		}

		/**
		 * True for a REMOVED delta with the MOVED_TO flag, i.e. the file now lives at
		 * getMovedToPath.
		 */
		private boolean isMovedTo(IResourceDelta delta)
		{
			if (delta != null)
			{
				int kind = delta.getKind();
				int flags = delta.getFlags();
				if (kind == IResourceDelta.REMOVED
						&& (flags & IResourceDelta.MOVED_TO) != IResourceDelta.NO_CHANGE)
				{
					return true;
				}
				return false;
			}
			return false;
		}

		/**
		 * True for a REMOVED delta without MOVED_TO, i.e. a plain deletion.
		 */
		private boolean isDeleted(IResourceDelta delta)
		{
			if (delta != null)
			{
				int kind = delta.getKind();
				int flags = delta.getFlags();
				if (kind == IResourceDelta.REMOVED
						&& (flags & IResourceDelta.MOVED_TO) == IResourceDelta.NO_CHANGE)
				{
					return true;
				}
				return false;
			}
			return false;
		}
	}

	/**
	 * Snapshot of one loaded file and its selected stack: the file, the factory holding the parsed
	 * configuration, sorted stack name lists, the built stack, its kind flags and the error
	 * summary for the hover. The view replaces or edits it through the package-visible fields.
	 */
	public static class ConfigurationData
	{

		IFile iFile;
		String configXMLFilename;
		StackFactory stackFactory;
		List<String> stackNames;
		List<String> reprintOrigStackNames;
		List<String> instantStackNames;
		String stackName;
		String usedReprintOrigStackName;
		Stack stack;
		boolean isReprintStack;
		boolean isInstantStack;
		/**
		 * Hover text for the stack combo decoration, rebuilt by checkForConfigurationErrors.
		 */
		private String configErrorsHoverMsg = "";
		private boolean hasConfigurationErrors;

		ConfigurationData()
		{
			// intentionally empty
		}

		/**
		 * Shallow copy: the file, the factory and the name lists are shared with the source, and
		 * the error fields are not copied, so callers must run checkForConfigurationErrors after
		 * changing the stack.
		 */
		ConfigurationData(ConfigurationData configData)
		{
			this.iFile = configData.iFile;
			this.configXMLFilename = configData.configXMLFilename;
			this.stackFactory = configData.stackFactory;
			this.stackNames = configData.stackNames;
			this.reprintOrigStackNames = configData.reprintOrigStackNames;
			this.stackName = configData.stackName;
			this.usedReprintOrigStackName = configData.usedReprintOrigStackName;
			this.stack = configData.stack;
			this.isReprintStack = configData.isReprintStack;
			this.instantStackNames = configData.instantStackNames;
			this.isInstantStack = configData.isInstantStack;
		}

		/**
		 * @param stackName
		 * @return true, if the named stack exists and is a reprint stack
		 */
		public boolean isReprintStack(String stackName)
		{
			de.dorrevia.moms.configuration.model.stack.Stack stack = stackFactory.getConfiguration()
					.getStackByName(stackName);
			return stack == null ? false : stack.isReprintStack();
		}

		/**
		 * @param reprintStackName
		 * @return names of the original stacks of the reprint stack
		 */
		public List<String> getReprintOrigStackNames(String reprintStackName)
		{
			// Delegates to the factory; the first entry is the one used when a reprint stack is
			// built.
			return stackFactory.getOrigStackNamesForReprintStack(reprintStackName);
		}

		/**
		 * @param stackName
		 * @return true, if the named stack is an instant stack
		 */
		public boolean isInstantStack(String stackName)
		{
			// True only when the configuration has an instant stack with that name.
			if (stackFactory.getConfiguration().getInstantStackByName(stackName) != null)
				return true;
			return false;
		}

		/**
		 * Applies the same selection rules as loadConfigurationData: an instant stack by name,
		 * otherwise the named regular stack or the first one, with the first original for reprint
		 * stacks. A ConfigurationException is logged and leaves every field unchanged. Does
		 * nothing without a file or factory.
		 */
		public void setStackByName(String newStackName)
		{
			Stack newStack = null;
			boolean isNewReprintStack = false;
			boolean isNewInstantStack = false;
			String newReprintOrigStackName = null;
			List<String> newReprintOrigStackNames = null;

			if (iFile == null || stackFactory == null)
			{
				return;
			}
			try
			{
				if (newStackName != null && instantStackNames.contains(newStackName))
				{
					isNewInstantStack = true;
					newStack = stackFactory.createInstantStack(newStackName);
				}
				else
				{
					if (newStackName == null || !stackNames.contains(newStackName))
					{
						newStackName = stackNames.get(0);
					}
					isNewReprintStack = stackFactory.getConfiguration().getStackByName(newStackName)
							.isReprintStack();
					if (isNewReprintStack)
					{
						newReprintOrigStackNames = stackFactory
								.getOrigStackNamesForReprintStack(newStackName);
						if (newReprintOrigStackNames.size() > 0)
						{
							newReprintOrigStackName = newReprintOrigStackNames.get(0);
						}
						newStack = stackFactory.createStack(newStackName, newReprintOrigStackName);
					}
					else
					{
						newStack = stackFactory.createStack(newStackName);
					}
				}
			}
			catch (ConfigurationException e)
			{
				CommonPlugin.logError(StackView.class,
						"Failed to load new stack '" + newStackName + "' from configuration ("
								+ iFile.getFullPath().toOSString() + ").",
						e);
			}
			// All fields are updated together, and the error summary is recalculated, only when a
			// stack was actually built.
			if (newStack != null)
			{
				stack = newStack;
				stackName = newStackName;
				usedReprintOrigStackName = newReprintOrigStackName == null ? ""
						: newReprintOrigStackName;
				isReprintStack = isNewReprintStack;
				reprintOrigStackNames = newReprintOrigStackNames;
				isInstantStack = isNewInstantStack;
				checkForConfigurationErrors();
			}
		}

		/**
		 * Rebuilds the hover text and flag for the current stack, listing at most three error
		 * messages. E.g. 5 errors give the header, three lines, "..." and the "more errors" text
		 * formatted with 2; 4 errors use the one-more-error text; up to 3 errors add no ellipsis.
		 * The see-error-view hint always ends the text.
		 */
		void checkForConfigurationErrors()
		{
			configErrorsHoverMsg = "";
			hasConfigurationErrors = false;

			// A missing stack or a stack without errors leaves the flag false and the hover text
			// empty.
			if (stack == null || !stack.containsErrors())
				return;

			// The errors are taken from the stack's invalid configuration infos; when this yields
			// none, no decoration is shown even though containsErrors was true.
			List<InvalidConfigurationInfo> errors = InvalidConfigurationInfo
					.getErrors(stack.getInvalidConfigurationInfos());
			if (errors.size() > 0)
			{
				StringBuilder sb = new StringBuilder(256);
				/*
				 * Limit error message lines in the hover (do not display all errors)
				 */
				int max = errors.size() > 3 ? 3 : errors.size(), i;
				sb.append(Messages.getString("ConfigurationInfo.Error.stackHasErrors"));
				for (i = 0; i < max; i++)
				{
					sb.append("\n- ").append(errors.get(i).getLocalizedMessage());
				}
				int more = errors.size() - i;
				if (more > 0)
				{
					sb.append("\n...");
					if (more > 1)
					{
						sb.append(MessageFormat.format(
								Messages.getString("ConfigurationInfo.Error.hasMoreErrors"),
								new Object[] { Integer.valueOf(more) }));
					}
					else
					{
						sb.append(Messages.getString("ConfigurationInfo.Error.hasOneMoreError"));
					}
				}
				sb.append("\n" + Messages.getString("ConfigurationInfo.Error.seeErrorView"));
				configErrorsHoverMsg = sb.toString();
				hasConfigurationErrors = true;
			}
		}
	}

}
