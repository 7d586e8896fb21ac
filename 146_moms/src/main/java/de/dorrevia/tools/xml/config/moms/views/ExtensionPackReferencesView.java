/*
 * Shows a table of extension pack references for the element selected in a MOMS config editor, and
 * lets the user jump from a row to its referrer or reference in that editor. When the view is
 * linked, workbench selection changes from a config editor update the configuration provider and
 * ask the references provider to recompute references for the first selected node. Provider events
 * then refresh the table, resize its text columns and update the title text. Four toolbar filters
 * and a double-click preference are read from a settings file in the plugin state location before
 * the widgets are built and written back when the view is disposed.
 */
package de.dorrevia.tools.xml.config.moms.views;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.tools.xml.config.moms.Messages;
import de.dorrevia.tools.xml.config.moms.MomsConfigPlugin;
import de.dorrevia.tools.xml.config.moms.model.ConfigElementType;
import de.dorrevia.tools.xml.config.moms.model.ConfigPath;
import de.dorrevia.tools.xml.config.moms.model.Event;
import de.dorrevia.tools.xml.config.moms.model.ExtensionPackReference;
import de.dorrevia.tools.xml.config.moms.model.ExtensionPackReferencesProvider;
import de.dorrevia.tools.xml.config.moms.model.MomsConfigurationProvider;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.commands.State;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * Displays a list of config elements in the currently selected MOMS config
 * document which refer to the currently selected extension pack.
 *
 */
@SuppressWarnings("deprecation")
public class ExtensionPackReferencesView extends ViewPart implements ISelectionListener, IResourceChangeListener {
	public static final String ID = "de.dorrevia.tools.xml.config.moms.views.extensionPackReferencesView";

	/**
	 * Three-column grid: the title label and text fill the first row, the filters bar and inner
	 * toolbar the second, and the references table spans all three columns of the third.
	 */
	private Composite view;
	private TableViewer referencesList;
	private Text selectedExtensionPackTitleText;
	/**
	 * Column spans elsewhere add up to this count: label 1 + title text 2, filters bar 2 + inner
	 * toolbar 1, table 3.
	 */
	private final int VIEW_GRID_SIZE = 3;
	private ToolBar filtersBar;

	/**
	 * Localized labels and tooltips, resolved once when the class loads.
	 */
	private static final String FILTER_PLURAL = Messages.getString("Filter.plural");
	private static final String STACK = Messages.getString("Stack");
	private static final String EXTENSION_PACK = Messages.getString("ExtensionPack");
	private static final String DIRECT_REFERENCE = Messages.getString("ExtensionPackReferencesView.DIRECT_REFERENCE");
	private static final String TRANSITIVE_REFERENCE = Messages.getString("ExtensionPackReferencesView.TRANSITIVE_REFERENCE");
	private static final String SELECTED_EXTENSION_PACK_TITLE = Messages.getString("ExtensionPackReferencesView.SELECTED_EXTENSION_PACK_TITLE");
	private static final String SHOW_REFERENCES_IN_STACKS_BUTTON_TOOLTIP = Messages.getString("ExtensionPackReferencesView.SHOW_REFERENCES_IN_STACKS_BUTTON_TOOLTIP");
	private static final String HIDE_REFERENCES_IN_STACKS_BUTTON_TOOLTIP = Messages.getString("ExtensionPackReferencesView.HIDE_REFERENCES_IN_STACKS_BUTTON_TOOLTIP");
	private static final String SHOW_REFERENCES_IN_EXTENSION_PACKS_BUTTON_TOOLTIP = Messages.getString("ExtensionPackReferencesView.SHOW_REFERENCES_IN_EXTENSION_PACKS_BUTTON_TOOLTIP");
	private static final String HIDE_REFERENCES_IN_EXTENSION_PACKS_BUTTON_TOOLTIP = Messages.getString("ExtensionPackReferencesView.HIDE_REFERENCES_IN_EXTENSION_PACKS_BUTTON_TOOLTIP");
	private static final String SHOW_DIRECT_REFERENCES_BUTTON_TOOLTIP = Messages.getString("ExtensionPackReferencesView.SHOW_DIRECT_REFERENCES_BUTTON_TOOLTIP");
	private static final String HIDE_DIRECT_REFERENCES_BUTTON_TOOLTIP = Messages.getString("ExtensionPackReferencesView.HIDE_DIRECT_REFERENCES_BUTTON_TOOLTIP");
	private static final String SHOW_TRANSITIVE_REFERENCES_BUTTON_TOOLTIP = Messages.getString("ExtensionPackReferencesView.SHOW_TRANSITIVE_REFERENCES_BUTTON_TOOLTIP");
	private static final String HIDE_TRANSITIVE_REFERENCES_BUTTON_TOOLTIP = Messages.getString("ExtensionPackReferencesView.HIDE_TRANSITIVE_REFERENCES_BUTTON_TOOLTIP");
	private static final String GO_TO_REFERENCE_PER_DOUBLE_CLICK_BUTTON_TOOLTIP = Messages.getString("ExtensionPackReferencesView.GO_TO_REFERENCE_PER_DOUBLE_CLICK_BUTTON_TOOLTIP");
	/**
	 * Used as a MessageFormat pattern; its placeholder is filled with the referrer type word when
	 * the context menu opens, or with an empty string initially.
	 */
	private static final String GO_TO_REFERRER = Messages.getString("ExtensionPackReferencesView.GO_TO_REFERRER");
	private static final String GO_TO_REFERENCE = Messages.getString("ExtensionPackReferencesView.GO_TO_REFERENCE");
	private static final String REFERENCE_TYPE_COLUMN_TOOLTIP = Messages.getString("ExtensionPackReferencesView.REFERENCE_TYPE_COLUMN_TOOLTIP");
	private static final String REFERRER_TYPE_COLUMN_TOOLTIP = Messages.getString("ExtensionPackReferencesView.REFERRER_TYPE_COLUMN_TOOLTIP");
	private static final String REFERRER_NAME_COLUMN = Messages.getString("ExtensionPackReferencesView.REFERRER_NAME_COLUMN");
	private static final String REFERRER_PATH_COLUMN = Messages.getString("ExtensionPackReferencesView.REFERRER_PATH_COLUMN");

	private static final String STACK_ICON_ID = "icons/stack.gif";
	/**
	 * Icons are loaded once per class through the plugin and shared by the filter items and the
	 * table's image columns.
	 */
	private static final Image STACK_ICON = MomsConfigPlugin.getImage(STACK_ICON_ID);
	private static final String EXTENSION_PACK_ICON_ID = "icons/extensionPack.gif";
	private static final Image EXTENSION_PACK_ICON = MomsConfigPlugin.getImage(EXTENSION_PACK_ICON_ID);
	private static final String DIRECT_REFERENCE_ICON_ID = "icons/arrow.png";
	private static final Image DIRECT_REFERENCE_ICON = MomsConfigPlugin.getImage(DIRECT_REFERENCE_ICON_ID);
	private static final String TRANSITIVE_REFERENCE_ICON_ID = "icons/striped-arrow.png";
	private static final Image TRANSITIVE_REFERENCE_ICON = MomsConfigPlugin.getImage(TRANSITIVE_REFERENCE_ICON_ID);
	private static final String GO_TO_REFERENCE_BY_DOUBLE_CLICKING_ICON_ID = "icons/arrow-cursor.png";
	private static final Image GO_TO_REFERENCE_PER_DOUBLE_CLICK_ICON = MomsConfigPlugin.getImage(GO_TO_REFERENCE_BY_DOUBLE_CLICKING_ICON_ID);

	private MomsConfigurationProvider configurationProvider;
	private ExtensionPackReferencesProvider referencesProvider;
	/**
	 * Editor the view is linked to; null until setActiveMomsEditor or selectionChanged sees a
	 * config editor, in which case getMomsEditor searches the open editors instead.
	 */
	private XMLMultiPageEditor momsEditor;
	/**
	 * Handlers are kept in fields so that dispose can unsubscribe the same instances that were
	 * subscribed.
	 */
	private Event.EventHandler<String> mostRecentExtensionPackChangedEventHandler;
	private Event.EventHandler<List<ExtensionPackReference>> refreshListIfReferencesChangedEventHandler;
	private Event.EventHandler<List<ExtensionPackReference>> resizeColumnsIfReferencesChangedEventHandler;

	/**
	 * Mirrors the link command's state; read at startup and changed only through
	 * setLinkWithEditor.
	 */
	private boolean linkWithEditor;
	private boolean gotoReferencePerDoubleClick;
	/**
	 * For each filter flag, true means the matching rows are hidden. createFilterItem maps it to
	 * an unpressed toolbar item, and the value is persisted on dispose.
	 */
	private boolean filterReferencesInStacks;
	private boolean filterReferencesInExtensionPacks;
	private boolean filterDirectReferences;
	private boolean filterTransitiveReferences;
	/**
	 * Single comparator instance; setSorting changes its active column and the table reads the
	 * sort direction back from it.
	 */
	private ExtensionPackReferencesViewerComparator referencesViewerComparator;
	private ReferencesListFilter referencesInStacksFilter;
	private ReferencesListFilter referencesInExtensionPacksFilter;
	private ReferencesListFilter directReferencesFilter;
	private ReferencesListFilter transitiveReferencesFilter;

	/**
	 * Keys and the file name of the persisted settings; the filter flags live in their own
	 * section.
	 */
	private static final String settingsViewName = "ExtensionPackReferencesView";
	private static final String settingsFilename = "ExtensionPackReferencesView_settings.txt";
	private static final String gotoReferencePerDoubleClickSetting = "gotoReferencePerDoubleClick";
	private static final String referencesListFiltersSettings = "referencesListFilters";
	private static final String filterReferencesInStacksSetting = "filterReferencesInStacks";
	private static final String filterReferencesInExtensionPacksSetting = "filterReferencesInExtensionPacks";
	private static final String filterDirectReferencesSetting = "filterDirectReferences";
	private static final String filterTransitiveReferencesSetting = "filterTransitiveReferences";

	/**
	 * Providers are fetched first because the layout subscribes handlers to the references
	 * provider. Settings are loaded before the layout because the filter items and the
	 * double-click toggle read the loaded flags. setActiveMomsEditor runs last so that any
	 * provider events it causes reach widgets that already exist.
	 */
	public void createPartControl(Composite parent) {
		configurationProvider = MomsConfigurationProvider.getInstance();
		referencesProvider = ExtensionPackReferencesProvider.getInstance();
		loadUserSettings();
		// The command state must hold a non-null Boolean; unboxing it sets the initial link mode.
		linkWithEditor = (Boolean) getLinkViewCommandState().getValue();
		initializeLayout(parent);
		getViewSite().getActionBars().getToolBarManager();
		getViewSite().getActionBars().getMenuManager();
		// Both listeners registered here are removed again in dispose.
		getViewSite().getPage().addSelectionListener(this);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
		setActiveMomsEditor();
	}

	/**
	 * Grid cells are filled in widget creation order, so the call order fixes the layout: title
	 * row, then the filters bar before the inner toolbar, then the table. initializeFilterItems
	 * comes last because creating a filter item adds or removes viewer filters on the table, which
	 * must already exist.
	 */
	public void initializeLayout(Composite parent) {
		// Create main Composite
		view = new Composite(parent, SWT.BORDER);
		view.setBackground(SystemColor.WHITE);
		GridLayout viewLayout = new GridLayout();
		viewLayout.numColumns = VIEW_GRID_SIZE;
		viewLayout.makeColumnsEqualWidth = false;
		viewLayout.horizontalSpacing = 10;
		viewLayout.marginWidth = 10;
		viewLayout.marginHeight = 10;
		view.setLayout(viewLayout);

		// Initialise Title, filters, references list and view's inner toolbar
		initializeTitle();
		// Creates the filters bar only to reserve its grid cells; its items are added later by
		// initializeFilterItems.
		initializeFilters();
		initializeViewInnerToolbar();
		initializeReferencesList();
		initializeFilterItems();
	}

	/**
	 * The title text is disabled so it only displays the name of the extension pack most recently
	 * reported by the provider's event.
	 */
	private void initializeTitle() {
		Label selectedExtensionPackTitleLabel = new Label(view, SWT.NONE);
		selectedExtensionPackTitleLabel.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, false, false, 1, 1));
		selectedExtensionPackTitleLabel.setText(SELECTED_EXTENSION_PACK_TITLE);
		selectedExtensionPackTitleLabel.setBackground(SystemColor.WHITE);
		selectedExtensionPackTitleText = new Text(view, SWT.BORDER);
		selectedExtensionPackTitleText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
		selectedExtensionPackTitleText.setBackground(SystemColor.WHITE);
		selectedExtensionPackTitleText.setEnabled(false);
		mostRecentExtensionPackChangedEventHandler = (source, selectedExtensionPack) -> selectedExtensionPackTitleText.setText(selectedExtensionPack);
		referencesProvider.MostRecentExtensionPackChanged.subscribe(mostRecentExtensionPackChangedEventHandler);
	}

	private void initializeFilters() {
		// Each predicate keeps the rows that do not match, so adding a filter to the viewer hides
		// the matching rows; for example, directReferencesFilter hides every DIRECT reference.
		referencesInStacksFilter = new ReferencesListFilter(r -> r.getReferrerType() != ConfigElementType.STACK);
		referencesInExtensionPacksFilter = new ReferencesListFilter(r -> r.getReferrerType() != ConfigElementType.EXTENSION_PACK);
		directReferencesFilter = new ReferencesListFilter(r -> r.getReferenceType() != ExtensionPackReference.ReferenceType.DIRECT);
		transitiveReferencesFilter = new ReferencesListFilter(r -> r.getReferenceType() != ExtensionPackReference.ReferenceType.TRANSITIVE);
		filtersBar = new ToolBar(view, SWT.FLAT | SWT.HORIZONTAL);
		filtersBar.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
	}

	/**
	 * A pressed item means the rows are shown, so its selection is the inverse of the filter flag.
	 * The action adds or removes the viewer filter and sets the tooltip for the next click: with
	 * the filter applied the tooltip offers to show the rows. Example: filterReferencesInStacks
	 * true gives an unpressed stack item, the stack filter added and the show-stack tooltip.
	 */
	private void createFilterItem(ToolBar toolBar, final Image icon, boolean applyFilterDefault, final String showTooltip, final String hideTooltip, final ReferencesListFilter filter,
			final Consumer<Boolean> storeAction) {
		ToolItem item = new ToolItem(toolBar, SWT.CHECK);
		item.setImage(icon);
		item.setSelection(!applyFilterDefault);
		Runnable action = () -> {
			boolean applyFilter = !item.getSelection();
			if (applyFilter) {
				referencesList.addFilter(filter);
				item.setToolTipText(showTooltip);
			} else {
				referencesList.removeFilter(filter);
				item.setToolTipText(hideTooltip);
			}
		};
		// Runs once immediately so the viewer and tooltip match the loaded setting before the user
		// clicks anything.
		action.run();
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean applyFilter = !item.getSelection();
				// The new flag is written to its field through storeAction so that dispose
				// persists it; the action then updates the viewer.
				storeAction.accept(applyFilter);
				action.run();
			}
		});
	}

	private void initializeFilterItems() {
		// A separator item hosts the label control; its width is the packed label width plus 5
		// pixels, because the item does not size itself to the control.
		ToolItem labelItem = new ToolItem(filtersBar, SWT.SEPARATOR);
		CLabel label = new CLabel(filtersBar, SWT.NONE);
		label.setText(FILTER_PLURAL + ":");
		label.pack();
		labelItem.setWidth(label.getSize().x + 5);
		labelItem.setControl(label);
		createFilterItem(filtersBar, STACK_ICON, filterReferencesInStacks, SHOW_REFERENCES_IN_STACKS_BUTTON_TOOLTIP, HIDE_REFERENCES_IN_STACKS_BUTTON_TOOLTIP, referencesInStacksFilter,
				applyFilter -> filterReferencesInStacks = applyFilter);
		createFilterItem(filtersBar, EXTENSION_PACK_ICON, filterReferencesInExtensionPacks, SHOW_REFERENCES_IN_EXTENSION_PACKS_BUTTON_TOOLTIP, HIDE_REFERENCES_IN_EXTENSION_PACKS_BUTTON_TOOLTIP,
				referencesInExtensionPacksFilter, applyFilter -> filterReferencesInExtensionPacks = applyFilter);
		// Separates the two referrer-type filters from the two reference-type filters.
		new ToolItem(filtersBar, SWT.SEPARATOR);
		createFilterItem(filtersBar, DIRECT_REFERENCE_ICON, filterDirectReferences, SHOW_DIRECT_REFERENCES_BUTTON_TOOLTIP, HIDE_DIRECT_REFERENCES_BUTTON_TOOLTIP, directReferencesFilter,
				applyFilter -> filterDirectReferences = applyFilter);
		createFilterItem(filtersBar, TRANSITIVE_REFERENCE_ICON, filterTransitiveReferences, SHOW_TRANSITIVE_REFERENCES_BUTTON_TOOLTIP, HIDE_TRANSITIVE_REFERENCES_BUTTON_TOOLTIP,
				transitiveReferencesFilter, applyFilter -> filterTransitiveReferences = applyFilter);
	}

	/**
	 * Holds a single check toggle bound to gotoReferencePerDoubleClick. Clicking it only updates
	 * the field, which changes double-click behaviour at once and is saved on dispose.
	 */
	private void initializeViewInnerToolbar() {
		ToolBar toolBar = new ToolBar(view, SWT.FLAT | SWT.HORIZONTAL);
		toolBar.setLayoutData(new GridData(SWT.END, GridData.FILL, true, false, 1, 1));
		ToolItem gotoReferencePerDoubleClickToggle = new ToolItem(toolBar, SWT.CHECK);
		gotoReferencePerDoubleClickToggle.setImage(GO_TO_REFERENCE_PER_DOUBLE_CLICK_ICON);
		gotoReferencePerDoubleClickToggle.setToolTipText(GO_TO_REFERENCE_PER_DOUBLE_CLICK_BUTTON_TOOLTIP);
		gotoReferencePerDoubleClickToggle.setSelection(gotoReferencePerDoubleClick);
		gotoReferencePerDoubleClickToggle.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				gotoReferencePerDoubleClick = gotoReferencePerDoubleClickToggle.getSelection();
			}
		});
	}

	/**
	 * TableColumnLayout is set on a dedicated parent composite that holds only the table. The
	 * viewer's input is set once to the provider's list, so later refreshes re-read that same list
	 * object; changes show up only if they are made through it.
	 */
	private void initializeReferencesList() {
		Composite referencesListParent = new Composite(view, SWT.NONE);
		referencesListParent.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1));
		TableColumnLayout referencesListLayout = new TableColumnLayout();
		referencesListParent.setLayout(referencesListLayout);
		referencesList = new TableViewer(referencesListParent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		referencesViewerComparator = new ExtensionPackReferencesViewerComparator();
		referencesList.setComparator(referencesViewerComparator);
		referencesList.setContentProvider(ArrayContentProvider.getInstance());
		referencesList.setInput(referencesProvider.getReferences());
		referencesList.refresh();
		refreshListIfReferencesChangedEventHandler = (source, args) -> referencesList.refresh();
		referencesProvider.ReferencesChanged.subscribe(refreshListIfReferencesChangedEventHandler);
		referencesList.getTable().setHeaderVisible(true);
		referencesList.getTable().setLinesVisible(false);
		// A double-click opens the reference target only for DIRECT references while the toggle is
		// on; every other case, including a DIRECT reference with the toggle off, goes to the
		// referrer. Elements that are not references are ignored.
		referencesList.addDoubleClickListener(e -> {
			IStructuredSelection selection = (IStructuredSelection) e.getSelection();
			Object selectionElement = selection.getFirstElement();
			if (!(selectionElement instanceof ExtensionPackReference))
				return;
			ExtensionPackReference reference = (ExtensionPackReference) selectionElement;
			if (reference.getReferenceType() == ExtensionPackReference.ReferenceType.DIRECT && gotoReferencePerDoubleClick) {
				goToReference(reference);
			} else {
				goToReferrer(reference);
			}
		});
		initializeReferencesListContextMenu();
		initializeReferencesListColumns(referencesListLayout);
	}

	/**
	 * Builds a two-item context menu. Each time the menu opens, the referrer item's text is
	 * rebuilt with the row's referrer type, and the reference item is enabled only when the row
	 * has a reference path.
	 */
	private void initializeReferencesListContextMenu() {
		Menu referencesListContextMenu = new Menu(referencesList.getTable());
		referencesList.getTable().setMenu(referencesListContextMenu);
		MenuItem gotoReferrerMenuItem = new MenuItem(referencesListContextMenu, SWT.NONE);
		gotoReferrerMenuItem.setText(MessageFormat.format(GO_TO_REFERRER, ""));
		gotoReferrerMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) referencesList.getSelection();
				Object selectionElement = selection.getFirstElement();
				if (!(selectionElement instanceof ExtensionPackReference))
					return;
				ExtensionPackReference reference = (ExtensionPackReference) selectionElement;
				goToReferrer(reference);
			}
		});
		MenuItem gotoReferenceMenuItem = new MenuItem(referencesListContextMenu, SWT.NONE);
		gotoReferenceMenuItem.setText(GO_TO_REFERENCE);
		gotoReferenceMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) referencesList.getSelection();
				Object selectionElement = selection.getFirstElement();
				if (!(selectionElement instanceof ExtensionPackReference))
					return;
				ExtensionPackReference reference = (ExtensionPackReference) selectionElement;
				goToReference(reference);
			}
		});
		referencesListContextMenu.addMenuListener(new MenuListener() {
			public void menuShown(MenuEvent e) {
				IStructuredSelection selection = (IStructuredSelection) referencesList.getSelection();
				Object selectionElement = selection.getFirstElement();
				// With no reference selected the handler returns early, so the items keep the text
				// and enabled state from the last time the menu opened.
				if (!(selectionElement instanceof ExtensionPackReference))
					return;
				ExtensionPackReference reference = (ExtensionPackReference) selectionElement;
				String gotoReferrerStr = "";
				// Referrer types other than stack and extension pack fill the placeholder with an
				// empty string.
				switch (reference.getReferrerType()) {
				case STACK:
					gotoReferrerStr = STACK;
					break;
				case EXTENSION_PACK:
					gotoReferrerStr = EXTENSION_PACK;
					break;
				default:
					gotoReferrerStr = "";
				}
				gotoReferrerMenuItem.setText(MessageFormat.format(GO_TO_REFERRER, gotoReferrerStr));
				gotoReferenceMenuItem.setEnabled(reference.getReferenceConfigPath().isPresent());
			}

			public void menuHidden(MenuEvent e) {
				// nothing to do
			}
		});
	}

	/**
	 * Selects the referrer element in the editor by its XPath. When the view is linked, the
	 * references are also recomputed for that element, so the list follows the navigation; when
	 * unlinked, the list stays as it was. Requires a config editor to be found by getMomsEditor.
	 */
	private void goToReferrer(ExtensionPackReference reference) {
		XMLMultiPageEditor momsConfigEditor = getMomsEditor();
		String xPath = reference.getReferrerConfigPath().getPath();
		momsConfigEditor.selectElementByXPath(xPath);
		if (!linkWithEditor)
			return;
		referencesProvider.updateReferences(momsConfigEditor.getElementByXPath(xPath));
	}

	/**
	 * Does nothing when the row has no reference path. Otherwise it selects the referenced element
	 * by XPath and, when linked, recomputes the references for it, exactly as goToReferrer does.
	 */
	private void goToReference(ExtensionPackReference reference) {
		if (reference.getReferenceConfigPath().isEmpty())
			return;
		XMLMultiPageEditor momsConfigEditor = getMomsEditor();
		ConfigPath referencePath = reference.getReferenceConfigPath().get();
		String xPath = referencePath.getPath();
		momsConfigEditor.selectElementByXPath(xPath);
		if (!linkWithEditor)
			return;
		referencesProvider.updateReferences(momsConfigEditor.getElementByXPath(xPath));
	}

	/**
	 * Builds four columns. The first three are sortable, and their position in sortableColumns is
	 * the column index passed to the comparator: 0 is reference type, 1 is referrer type, 2 is
	 * referrer name. The path column is not sortable.
	 */
	private void initializeReferencesListColumns(TableColumnLayout referencesListLayout) {
		List<TableViewerColumn> sortableColumns = new ArrayList<TableViewerColumn>();
		// Without tooltip support, the getToolTipText overrides in the label providers would never
		// be shown.
		ColumnViewerToolTipSupport.enableFor(referencesList);

		// Reference type column
		TableViewerColumn referenceTypeColumn = new TableViewerColumn(referencesList, SWT.CENTER);
		sortableColumns.add(referenceTypeColumn);
		// Icon-only columns stay fixed at 30 pixels and cannot be resized.
		referencesListLayout.setColumnData(referenceTypeColumn.getColumn(), new ColumnPixelData(30));
		referenceTypeColumn.getColumn().setResizable(false);
		referenceTypeColumn.getColumn().setToolTipText(REFERENCE_TYPE_COLUMN_TOOLTIP);
		referenceTypeColumn.setLabelProvider(new ImageCellLabelProvider() {

			@Override
			protected ImageCellLabelProvider.ImageAlignment getAlignment() {
				return ImageCellLabelProvider.ImageAlignment.CENTER;
			}

			@Override
			protected Image getImage(Object element) {
				// Any reference type other than DIRECT or TRANSITIVE gets no image and no tooltip.
				switch (((ExtensionPackReference) element).getReferenceType()) {
				case DIRECT:
					return DIRECT_REFERENCE_ICON;
				case TRANSITIVE:
					return TRANSITIVE_REFERENCE_ICON;
				default:
					return null;
				}
			}

			public String getToolTipText(Object element) {
				switch (((ExtensionPackReference) element).getReferenceType()) {
				case DIRECT:
					return DIRECT_REFERENCE;
				case TRANSITIVE:
					return TRANSITIVE_REFERENCE;
				default:
					return null;
				}
			}
		});

		// Referrer type column
		TableViewerColumn referrerTypeColumn = new TableViewerColumn(referencesList, SWT.CENTER);
		sortableColumns.add(referrerTypeColumn);
		referencesListLayout.setColumnData(referrerTypeColumn.getColumn(), new ColumnPixelData(30));
		referrerTypeColumn.getColumn().setResizable(false);
		referrerTypeColumn.getColumn().setToolTipText(REFERRER_TYPE_COLUMN_TOOLTIP);
		referrerTypeColumn.setLabelProvider(new ImageCellLabelProvider() {

			@Override
			protected ImageCellLabelProvider.ImageAlignment getAlignment() {
				return ImageCellLabelProvider.ImageAlignment.CENTER;
			}

			@Override
			protected Image getImage(Object element) {
				// Any referrer type other than STACK or EXTENSION_PACK gets no image and no
				// tooltip.
				switch (((ExtensionPackReference) element).getReferrerType()) {
				case STACK:
					return STACK_ICON;
				case EXTENSION_PACK:
					return EXTENSION_PACK_ICON;
				default:
					return null;
				}
			}

			public String getToolTipText(Object element) {
				switch (((ExtensionPackReference) element).getReferrerType()) {
				case STACK:
					return STACK;
				case EXTENSION_PACK:
					return EXTENSION_PACK;
				default:
					return null;
				}
			}
		});

		// Referrer name column
		TableViewerColumn referrerNameColumn = new TableViewerColumn(referencesList, SWT.NONE);
		sortableColumns.add(referrerNameColumn);
		// A weight of 0 keeps the name column from taking spare width, and 100 is its starting
		// minimum; the resize handler later replaces that minimum with the packed width.
		int referrerNameColumnWeight = 0;
		referencesListLayout.setColumnData(referrerNameColumn.getColumn(), new ColumnWeightData(referrerNameColumnWeight, 100));
		referrerNameColumn.getColumn().setText(REFERRER_NAME_COLUMN);
		referrerNameColumn.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				return ((ExtensionPackReference) element).getReferrerConfigPath().getId();
			}
		});

		// Full path column
		TableViewerColumn referrerNamePathColumn = new TableViewerColumn(referencesList, SWT.NONE);
		// With weight 100 and the name column at 0, the path column receives all remaining table
		// width.
		int referrerNamePathColumnWeight = 100;
		referencesListLayout.setColumnData(referrerNamePathColumn.getColumn(), new ColumnWeightData(referrerNamePathColumnWeight, 100));
		referrerNamePathColumn.getColumn().setText(REFERRER_PATH_COLUMN);
		referrerNamePathColumn.setLabelProvider(new ColumnLabelProvider() {

			// Each "/" in the full path is replaced by a left arrow with spaces around it, so
			// "a/b" becomes "a ← b".
			private static final String PATH_SEPARATOR = " \u2190 ";

			public String getText(Object element) {
				return ((ExtensionPackReference) element).getFullPath().replace("/", PATH_SEPARATOR);
			}
		});

		// Packs each text column to fit its current content, then reinstalls the column data with
		// the packed width as the new minimum. Without reinstalling it, TableColumnLayout would
		// re-apply the old minimum on its next layout pass.
		resizeColumnsIfReferencesChangedEventHandler = (source, args) -> {
			referrerNameColumn.getColumn().pack();
			referencesListLayout.setColumnData(referrerNameColumn.getColumn(),
					new ColumnWeightData(referrerNameColumnWeight, referrerNameColumn.getColumn().getWidth()));
			referrerNamePathColumn.getColumn().pack();
			referencesListLayout.setColumnData(referrerNamePathColumn.getColumn(),
					new ColumnWeightData(referrerNamePathColumnWeight, referrerNamePathColumn.getColumn().getWidth()));
		};
		referencesProvider.ReferencesChanged.subscribe(resizeColumnsIfReferencesChangedEventHandler);

		// The loop index ties each header to its comparator column, and the referrer type column
		// (index 1) is used for the initial sort.
		for (int i = 0; i < sortableColumns.size(); i++) {
			TableViewerColumn tableViewerColumn = sortableColumns.get(i);
			TableColumn column = tableViewerColumn.getColumn();
			column.addSelectionListener(getSelectionAdapter(column, i));
			if (tableViewerColumn == referrerTypeColumn) {
				// Initially sort the references table by referrer type column
				setSorting(column, i);
			}
		}
	}

	/**
	 * Each header click re-applies sorting for its own column index; the resulting direction is
	 * whatever the comparator reports after setColumn.
	 */
	private SelectionAdapter getSelectionAdapter(final TableColumn column, final int index) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setSorting(column, index);
			}
		};
		return selectionAdapter;
	}

	/**
	 * The comparator is updated first so that getDirection reflects the new column; refresh then
	 * re-sorts the rows with it.
	 */
	private void setSorting(final TableColumn column, final int index) {
		referencesViewerComparator.setColumn(index);
		referencesList.getTable().setSortDirection(referencesViewerComparator.getDirection());
		referencesList.getTable().setSortColumn(column);
		referencesList.refresh();
	}

	/**
	 * Returns a MOMS config XML editor
	 * 
	 * @return a MOMS config XML editor
	 */
	public XMLMultiPageEditor getMomsEditor() {
		// Returns the linked editor when set. Otherwise it scans the editor references of the
		// active page without restoring editors (getEditor(false)) and takes any config editor it
		// finds; Optional.get throws NoSuchElementException when none is open. The result of the
		// scan is not stored in momsEditor.
		return momsEditor == null ? Arrays.asList(getSite().getWorkbenchWindow().getActivePage().getEditorReferences()).stream()
				.filter(ep -> MomsViewUtils.isMomsConfigurationEditor(ep.getEditor(false))).findAny()
				.map(ep -> (XMLMultiPageEditor) ep.getEditor(false)).get() : momsEditor;
	}

	/**
	 * Updates the view every time the selection changed; an empty selection
	 * leaves the list of references unchanged.
	 * 
	 * @see org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {
		// Ignored while unlinked or when the selection comes from a part that is not a config
		// editor.
		if (!linkWithEditor)
			return;
		if (!MomsViewUtils.isMomsConfigurationEditor(part))
			return;
		XMLMultiPageEditor editor = (XMLMultiPageEditor) part;
		// The references provider stays unsubscribed from configuration changes while the
		// configuration switches to this editor; the references are then updated explicitly from
		// the selection below.
		referencesProvider.unsubscribeFromConfigurationChanges();
		configurationProvider.updateConfiguration(editor);
		referencesProvider.subscribeToConfigurationChanges();
		if (editor != momsEditor) {
			momsEditor = editor;
		}
		if (selection.isEmpty())
			return;
		// Only the first selected node is used, even when several nodes are selected.
		referencesProvider.updateReferences(XMLEditorUtils.getFirstSelectionNode(selection));
	}

	/**
	 * Filters {@link ExtensionPackReference}s by a predicate.
	 *
	 */
	private static class ReferencesListFilter extends ViewerFilter {
		private final Predicate<ExtensionPackReference> predicate;

		public ReferencesListFilter(Predicate<ExtensionPackReference> predicate) {
			this.predicate = predicate;
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// The cast relies on the viewer input containing only ExtensionPackReference elements.
			return predicate.test((ExtensionPackReference) element);
		}
	}

	/**
	 * Keeps the field and the command state in agreement. Turning linking on re-syncs with the
	 * active editor at once; turning it off leaves the current list as it is.
	 */
	public void setLinkWithEditor(boolean linkWithEditor) {
		this.linkWithEditor = linkWithEditor;
		State state = getLinkViewCommandState();
		state.setValue(linkWithEditor);
		if (!linkWithEditor)
			return;
		setActiveMomsEditor();
	}

	/**
	 * Looks up the toggle state of the link command through MomsViewUtils by command and state
	 * identifier; the method is static, so it can be called before any view field is set.
	 */
	private static State getLinkViewCommandState() {
		return MomsViewUtils.getState("de.dorrevia.tools.xml.config.moms.commands.linkExtensionPackReferencesViewWithSelection",
				"de.dorrevia.tools.xml.config.moms.commands.linkExtensionPackReferencesViewWithSelectionState");
	}

	/**
	 * Only acts when the active editor is a config editor, which then becomes the linked editor.
	 * If updateConfiguration returns false, the references are recomputed explicitly from the
	 * editor's current element; if it returns true, no explicit update is made here.
	 */
	private void setActiveMomsEditor() {
		IEditorPart activeEditor = getViewSite().getPage().getActiveEditor();
		if (!MomsViewUtils.isMomsConfigurationEditor(activeEditor))
			return;
		momsEditor = (XMLMultiPageEditor) activeEditor;
		boolean configurationUpdated = configurationProvider.updateConfiguration(momsEditor);
		if (!configurationUpdated)
			referencesProvider.updateReferences(momsEditor.getCurrentElement());
	}

	/**
	 * Delegates the handling of the resource event to MomsViewUtils. For config editors, the
	 * callback re-runs updateConfiguration with the extra true argument.
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		MomsViewUtils.updateUIOnResourceChange(event, this, editor -> {
			if (MomsViewUtils.isMomsConfigurationEditor(editor)) {
				configurationProvider.updateConfiguration((XMLMultiPageEditor) editor, true);
			}
		});
	}

	public void setFocus() {
		// Guards against setFocus being called before createPartControl has created the table.
		if (referencesList != null && referencesList.getTable() != null)
			referencesList.getTable().setFocus();
	}

	/**
	 * Starts from empty settings, so a missing file, a failed load (logged, not rethrown) or a
	 * missing filters section all leave the flags false. DialogSettings.getBoolean also returns
	 * false for a key that is absent.
	 */
	private void loadUserSettings() {
		IPath path = MomsConfigPlugin.getInstance().getStateLocation();
		String filename = path.append(settingsFilename).toOSString();
		IDialogSettings settings = new DialogSettings(settingsViewName);
		File file = new File(filename);
		boolean useOldValues = file.exists();
		if (useOldValues) {
			try {
				settings.load(filename);
			} catch (IOException e) {
				CommonPlugin.logError(ExtensionPackReferencesView.class, "Failed to load user settings.", e);
			}
		}
		gotoReferencePerDoubleClick = settings.getBoolean(gotoReferencePerDoubleClickSetting);
		IDialogSettings filtersSettings = settings.getSection(referencesListFiltersSettings);
		if (filtersSettings != null) {
			filterReferencesInStacks = filtersSettings.getBoolean(filterReferencesInStacksSetting);
			filterReferencesInExtensionPacks = filtersSettings.getBoolean(filterReferencesInExtensionPacksSetting);
			filterDirectReferences = filtersSettings.getBoolean(filterDirectReferencesSetting);
			filterTransitiveReferences = filtersSettings.getBoolean(filterTransitiveReferencesSetting);
		}
	}

	/**
	 * Writes a fresh settings object built from the current fields, replacing the whole file; a
	 * failed save is only logged.
	 */
	private void storeUserSettings() {
		IPath path = MomsConfigPlugin.getInstance().getStateLocation();
		String filename = path.append(settingsFilename).toOSString();
		IDialogSettings settings = new DialogSettings(settingsViewName);
		settings.put(gotoReferencePerDoubleClickSetting, gotoReferencePerDoubleClick);
		IDialogSettings filtersSettings = settings.addNewSection(referencesListFiltersSettings);
		filtersSettings.put(filterReferencesInStacksSetting, filterReferencesInStacks);
		filtersSettings.put(filterReferencesInExtensionPacksSetting, filterReferencesInExtensionPacks);
		filtersSettings.put(filterDirectReferencesSetting, filterDirectReferences);
		filtersSettings.put(filterTransitiveReferencesSetting, filterTransitiveReferences);
		try {
			settings.save(filename);
		} catch (IOException e) {
			CommonPlugin.logError(ExtensionPackReferencesView.class, "Failed to store user settings.", e);
		}
	}

	@Override
	public void dispose() {
		// Unsubscribes first, so provider events can no longer reach handlers that touch this
		// view's widgets.
		disposeReferencesProviderEventsListeners();
		this.getViewSite().getPage().removeSelectionListener(this);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		super.dispose();
		// Runs after super.dispose because it reads only fields, not widgets. The settings are
		// written only here, when the view closes, and only if createPartControl loaded them.
		if (referencesProvider != null)
			storeUserSettings();
	}

	/**
	 * The null checks let dispose run when createPartControl never ran or the provider's events
	 * were never set up.
	 */
	private void disposeReferencesProviderEventsListeners() {
		if (referencesProvider == null)
			return;
		if (referencesProvider.ReferencesChanged != null) {
			referencesProvider.ReferencesChanged.unsubscribe(refreshListIfReferencesChangedEventHandler);
			referencesProvider.ReferencesChanged.unsubscribe(resizeColumnsIfReferencesChangedEventHandler);
		}
		if (referencesProvider.MostRecentExtensionPackChanged != null)
			referencesProvider.MostRecentExtensionPackChanged.unsubscribe(mostRecentExtensionPackChangedEventHandler);
	}
}
