/*
 * Builds an SWT form page for editing a data splitting model, with a source tree loaded from a
 * chosen data source, a header rules table, a document boundary rule field, a filter rules table
 * and a group condition field. Each user edit goes through the undo/redo operations helper, which
 * changes the model. The page listens to the editor's operation history and re-syncs its views
 * whenever an operation in its own undo context is done, undone or redone. Views are written from
 * the model under guard flags so that these writes do not record new operations. Button and popup
 * action enablement is recomputed from the tree selection and the paths of the current rules.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.splitting;

import de.dorrevia.mtext.datasplitting.DataSplittingModel;
import de.dorrevia.mtext.datasplitting.DataSplittingXPathRule;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.actions.AbstractAction;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.HelpIds;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.ConfigChangedListener;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.DataSourceSelectionComposite;
import de.dorrevia.mtext.workbench.datamapping.editors.SourceModelInput;
import de.dorrevia.mtext.workbench.datamapping.editors.SourceModelTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModel;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNodeType;
import de.dorrevia.mtext.workbench.datamapping.property.DataSplittingProperties;
import de.dorrevia.mtext.workbench.datamapping.util.DataMappingUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The constructor builds every widget. The model arrives later through setInput, and until then
 * the enablement logic keeps every button and action disabled.
 */
@SuppressWarnings("deprecation")
public class DataSplittingEditorPage extends Composite {

	public static final int BUTTON_STYLE = SWT.FLAT;

	public static final int TEXT_STYLE = SWT.FLAT;

	public static final int BORDER_STYLE = SWT.NONE;

	/**
	 * Single-selection tree with both scrollbars; the source tree adds SWT.VIRTUAL to this style.
	 */
	public static final int TREE_STYLE = SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL;

	/**
	 * Prefix handed to the data source selection composite together with the properties object.
	 */
	public static final String DATA_SOURCE_SELECTION_PREFIX = "DataSplittingEditor";

	private FormToolkit mFormToolkit;

	private Form mMainForm;

	private IResourceChangeListener mResourceChangeListener;

	private Button buttonAddHeaderRule;

	private Button buttonRemoveHeaderRule;

	private Button buttonSetDocumentBoundaryRule;

	private Button buttonRemoveFilterRule;

	private DataSplittingModel mDataSplittingModel;

	/**
	 * Tree node that the most recently shown rule path resolved to, or null when that path matched
	 * no node; set by showSourceNodeByRulePath.
	 */
	private SourceModelNode mReferencedSourceNodeByHeaderRule;

	/**
	 * XPaths of the header rules, rebuilt by refreshRulesView. The tree's font provider bolds
	 * nodes whose path is in this set, so the tree must be refreshed after each rebuild.
	 */
	private Set<String> mSourceNodeHeaderRulePathSet = new HashSet<>();

	private TreeViewer treeViewerSourceModel;

	private DataSourceSelectionComposite mDataSourceSelectionComposite;

	private DataSplittingProperties mDataSplittingProperties;

	private IDataSplittingEditor mDataSplittingEditor;

	private TableViewer mHeaderRulesTableViewer;

	private Text textDocumentBoundaryRule;

	private AddHeaderRuleAction mActionAddHeaderRule;

	private SetDocumentBondaryRuleAction mActionSetDocumentBoundaryRule;

	private Text textGroupConditionRule;

	private TableViewer mFilterRulesTableViewer;

	private AutoCompleteTextHelper mTextHelper;

	private DataSplittingEditorUndoRedoOperations mUndoRedoOperations;

	private IOperationHistoryListener mOperationHistoryListener;

	/**
	 * True only while refreshDocumentBoundaryRuleView writes the field, so the field's modify
	 * listener does not turn that write into a new undoable operation.
	 */
	private boolean mDisableDocumentBoundaryRuleModifyListener;

	/**
	 * Same guard for the group condition field, set by refreshGroupConditionRuleView.
	 */
	protected boolean mDisableGroupConditionModifyListener;

	private Button buttonAddFilterRule;

	public DataSplittingEditorPage(Composite parent, FormToolkit formToolkit, IDataSplittingEditor dataSplittingEditor,
			DataSplittingProperties dataSplittingProperties) {
		super(parent, SWT.NONE);

		mFormToolkit = formToolkit;
		mDataSplittingEditor = dataSplittingEditor;
		// Created before the widgets so that every edit listener built in initialize finds it in
		// place when it fires.
		mUndoRedoOperations = new DataSplittingEditorUndoRedoOperations(mDataSplittingEditor);
		mDataSplittingProperties = dataSplittingProperties;

		initialize();

		mOperationHistoryListener = new IOperationHistoryListener() {

			@Override
			public void historyNotification(OperationHistoryEvent event) {

				// Only completed, redone and undone notifications lead to a refresh; every other
				// event type falls through the switch with no effect.
				int eventType = event.getEventType();
				switch (eventType) {
					case OperationHistoryEvent.DONE:
					case OperationHistoryEvent.REDONE:
					case OperationHistoryEvent.UNDONE: {

						//
						// Process only operations of this editor's undo context.
						//
						IUndoableOperation operation = event.getOperation();
						IUndoContext undoContext = mUndoRedoOperations.getUndoContext();
						// The history can hold operations from other undo contexts, and those are
						// ignored here.
						if (!operation.hasContext(undoContext)) {
							return;
						}
						// refreshRulesView rebuilds the header path set and repaints both tables
						// and the tree; refresh then syncs the two text fields and the button
						// states from the model.
						refreshRulesView();
						refresh();
						break;
					}
				}
			}
		};
		// The listener is removed again in dispose.
		dataSplittingEditor.getOperationHistory().addOperationHistoryListener(mOperationHistoryListener);
	}

	private void initialize() {

		GridLayout gridLayout = new GridLayout(1, false);
		SWTUtils.resetMarginsGridLayout(gridLayout);
		setLayout(gridLayout);

		createMainForm();

		Composite body = mMainForm.getBody();

		HelpIds.setHelpContextId(body, "ID_DataSplittingEditor");

		// The scrolled composite wraps all three sections. Its minimum height is set once they are
		// built, so a short window shows a vertical scrollbar instead of squeezing them.
		ScrolledComposite mScrolledComposite = new ScrolledComposite(body, SWT.V_SCROLL);
		mScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mScrolledComposite.setExpandHorizontal(true);
		mScrolledComposite.setExpandVertical(true);

		Composite mLeftPart = mFormToolkit.createComposite(mScrolledComposite);
		mLeftPart.setLayout(new GridLayout());
		mLeftPart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mScrolledComposite.setContent(mLeftPart);

		Composite compositeFormTopBottom = mLeftPart;

		// Sections are stacked in order: source tree, header rules, then boundary, filter and
		// group condition rules.
		createSourceModelComposite(compositeFormTopBottom);

		createHeaderRulesComposite(compositeFormTopBottom);

		createRulesComposite(compositeFormTopBottom);
		// Computed only after all three sections exist, so the minimum height covers them all.
		mScrolledComposite.setMinHeight(mLeftPart.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);

		mFormToolkit.adapt(this);

		// The actions must exist before setActionsAvailability runs, because it enables them
		// directly, and the popup menu adds them too.
		createTreeActions();
		createTreePopupMenu();

		// No model is set yet, so every button and both actions start disabled.
		setActionsAvailability();
	}

	public DataSplittingModel getInput() {
		return mDataSplittingModel;
	}

	/**
	 * Binds a new model and syncs every view to it. The header path set is emptied first and
	 * refilled from the model's header rules by refreshRulesView. The final source reload does not
	 * notify the editor of a change, and it copies the source model's namespaces into the new
	 * model.
	 */
	public void setInput(DataSplittingModel model) {

		mDataSplittingModel = model;

		mSourceNodeHeaderRulePathSet = new HashSet<String>();

		refreshDocumentBoundaryRuleView();

		refreshGroupConditionRuleView();

		// Both table viewers take the model's rule lists as input; changes to those lists show
		// once the viewers are refreshed.
		mHeaderRulesTableViewer.setInput(mDataSplittingModel.getHeaderRules());

		mFilterRulesTableViewer.setInput(mDataSplittingModel.getFilters());

		refreshRulesView();

		doDataSourceSelectionChanged(false);
	}

	private void createMainForm() {

		GridLayout gridLayout = new GridLayout();
		SWTUtils.resetMarginsGridLayout(gridLayout);
		gridLayout.marginTop = 5;

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalIndent = 0;
		gridData.verticalIndent = 0;

		mMainForm = mFormToolkit.createForm(this);
		mMainForm.setLayoutData(gridData);
		mMainForm.getBody().setLayout(gridLayout);

		String formTitle = Messages.getString("data-splitting-editor-title");
		mMainForm.setText(formTitle);

		Image formImage = DataMappingPlugin.getImage("icons/datasplitting.gif");
		mMainForm.setImage(formImage);

		FormColors colors = mFormToolkit.getColors();
		Color top = colors.getColor(IFormColors.H_GRADIENT_END);
		Color bot = colors.getColor(IFormColors.H_GRADIENT_START);

		// Fills the title background with a vertical gradient between the two header colours
		// across the full height.
		mMainForm.setTextBackground(new Color[] { top, bot }, new int[] { 100 }, true);
	}

	private void createSourceModelComposite(Composite parent) {

		String sectionTitle = Messages.getString("source-model-title");

		GridData sectionGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Keeps at least 100 pixels for the source section so the tree stays usable in a small
		// editor.
		sectionGridData.minimumHeight = 100;

		Composite sectionComposite = SWTUtils.createSection(parent, mFormToolkit, sectionTitle,
				ExpandableComposite.TITLE_BAR | Section.DESCRIPTION, sectionGridData);

		GridLayout sectionGridLayout = new GridLayout();
		sectionGridLayout.marginHeight = 8;

		sectionComposite.setLayout(sectionGridLayout);

		createSourceModelCompositeControls(sectionComposite);
	}

	private void createSourceModelCompositeControls(Composite parent) {

		String label = Messages.getString("LABEL_SOURCE_MODEL_FILE");

		// The selection composite offers four data source definition kinds, given by their ids,
		// and stores its settings through the splitting properties under the prefix.
		mDataSourceSelectionComposite = new DataSourceSelectionComposite(parent, SWT.NULL, mFormToolkit, label + ": ",
				mDataSplittingProperties, DATA_SOURCE_SELECTION_PREFIX, new String[] {
						"de.dorrevia.mtext.workbench.datamapping.FileDataSourceDefinition",
						"de.dorrevia.mtext.workbench.datamapping.CSVDataSourceDefinition",
						"de.dorrevia.mtext.workbench.datamapping.JSONDataSourceDefinition",
						"de.dorrevia.mtext.workbench.datamapping.JSONSchemaDataSourceDefinition" });

		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);

		mDataSourceSelectionComposite.setLayoutData(gd);

		// Any configuration change reloads the tree, notifies the editor of a change, and moves
		// focus to the tree.
		mDataSourceSelectionComposite.addConfigChangedListener(new ConfigChangedListener() {

			@Override
			public void configChanged() {
				doDataSourceSelectionChanged();
				treeViewerSourceModel.getControl().setFocus();
			}
		});

		createSourceButtonsComposite(parent);

		Tree tree = mFormToolkit.createTree(parent, TREE_STYLE | SWT.VIRTUAL);
		GridData gridDataTree = new GridData(SWT.FILL, SWT.FILL, true, true);
		tree.setLayoutData(gridDataTree);

		tree.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				onSourceModelSelected();
			}
		});

		treeViewerSourceModel = new TreeViewer(tree);

		// One object serves as both content and label provider. Its font override shows the node
		// whose path equals the document boundary rule in bold italic and header rule nodes in
		// bold. The boundary check runs first, so a path that is both gets bold italic.
		SourceModelTreeContentProvider templateTreeContentProvider = new SourceModelTreeContentProvider() {

			public Font getFont(Object element) {

				Font font = super.getFont(element);

				// Before a model is set, every node keeps the provider's default font.
				if (mDataSplittingModel != null) {
					SourceModelNode sourceModelNode = (SourceModelNode) element;
					String sourceNodePath = sourceModelNode.getPath();
					String documentBoundaryRule = mDataSplittingModel.getDocumentBoundaryRule();
					if (sourceNodePath.equals(documentBoundaryRule)) {
						font = SWTUtils.getBoldItalicDialogFont();
					} else if (mSourceNodeHeaderRulePathSet.contains(sourceNodePath)) {
						font = SWTUtils.getBoldDialogFont();
					}
				}
				return font;
			}
		};

		treeViewerSourceModel.setContentProvider(templateTreeContentProvider);
		treeViewerSourceModel.setLabelProvider(templateTreeContentProvider);

		// Initial load from whatever the selection composite already holds; false keeps the editor
		// from being notified of a change.
		doDataSourceSelectionChanged(false);
	}

	protected void onSourceModelSelected() {
		setActionsAvailability();
	}

	private void doDataSourceSelectionChanged() {
		doDataSourceSelectionChanged(true);
	}

	/**
	 * Clears the tree, loads the source model for the current data source selection, and shows it.
	 * Only the true variant notifies the editor with a GENERAL change; of the load result, only
	 * the source model is used here.
	 */
	private void doDataSourceSelectionChanged(boolean markDirty) {

		treeViewerSourceModel.setInput(null);

		DataMappingUtils.LoadSourceModelResult result = DataMappingUtils.loadSourceModel(mDataSourceSelectionComposite);
		SourceModel sourceModel = result.getSourceModel();
		refreshSourceModel(sourceModel);
		if (markDirty) {
			mDataSplittingEditor.nodeChanged(IDataSplittingEditor.NodeChangeType.GENERAL);
		}
	}

	private void createRulesComposite(Composite parent) {

		String headerElementSectionTitle = Messages.getString("data-splitting-document-element-title");

		GridData sectionGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);

		Composite headerElementSectionComposite = SWTUtils.createSection(parent, mFormToolkit, headerElementSectionTitle,
				ExpandableComposite.TITLE_BAR | Section.DESCRIPTION, sectionGridData);

		// Three columns per row: boundary is label, text, spacer; filters are label, table, button
		// column; group condition is label, text, spacer.
		GridLayout hESectionlayout = new GridLayout(3, false);
		headerElementSectionComposite.setLayout(hESectionlayout);

		createRulesCompositeControls(headerElementSectionComposite);

		paintBordersFor(headerElementSectionComposite);
	}

	private void createHeaderRulesComposite(Composite parent) {

		String sectionTitle = Messages.getString("data-splitting-title");

		GridData sectionGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);

		Composite sectionComposite = SWTUtils.createSection(parent, mFormToolkit, sectionTitle,
				ExpandableComposite.TITLE_BAR | Section.DESCRIPTION, sectionGridData);

		// Three columns: label, rules table, and the remove button.
		GridLayout sectionCompositeLayout = new GridLayout(3, false);
		sectionComposite.setLayout(sectionCompositeLayout);

		createHeaderRules(sectionComposite);

		paintBordersFor(sectionComposite);
	}

	private void createHeaderRules(Composite parent) {

		String labelHeaderRulesText = Messages.getString("Splitting.HeaderRules");
		Label labelHeaderRules = mFormToolkit.createLabel(parent, labelHeaderRulesText + ": ", BORDER_STYLE);
		labelHeaderRules.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		int style = SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE | SWT.FULL_SELECTION;

		Table tableHeaderRules = mFormToolkit.createTable(parent, style);
		GridData rulestGridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		tableHeaderRules.setLayoutData(rulestGridData);

		mHeaderRulesTableViewer = new TableViewer(tableHeaderRules);

		RuleContentProvider ruleContentProvider = new RuleContentProvider();
		mHeaderRulesTableViewer.setContentProvider(ruleContentProvider);
		mHeaderRulesTableViewer.setLabelProvider(ruleContentProvider);

		// The table has a single column, so one cell editor covers it.
		CellEditor[] editors = new CellEditor[1];

		// Rule text typed into the cell editor is limited to 250 characters.
		TextCellEditor textEditor = new TextCellEditor(tableHeaderRules);
		((Text) textEditor.getControl()).setTextLimit(250);
		editors[0] = textEditor;

		// A committed cell edit runs as an undoable operation, then the tables and tree repaint
		// and the tree selection follows the edited rule's new path.
		mHeaderRulesTableViewer.setCellModifier(new DataSplittingXPathRulesCellModifier() {

			protected void modify(DataSplittingXPathRule rule, String property, String value) {
				mUndoRedoOperations.doModifyHeaderRuleAction(rule, value, mDataSplittingModel);
				refreshRulesView();
				onSelectionHeaderRulesTableViewer();
			}
		});
		mHeaderRulesTableViewer.setCellEditors(editors);
		// The property name only has to match between viewer and modifier; the modifier accepts
		// every property.
		mHeaderRulesTableViewer.setColumnProperties(new String[] { Messages.getString("DataSplittingEditorPage_RuleCaption") });

		final TableColumn column0 = new TableColumn(tableHeaderRules, SWT.LEFT);
		column0.setText(Messages.getString("DataSplittingEditorPage_RuleCaption"));
		column0.setWidth(500);

		mHeaderRulesTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				onSelectionHeaderRulesTableViewer();
			}
		});

		// Keeps the single column 20 pixels narrower than the table, e.g. a 520-pixel table gives
		// a 500-pixel column.
		mHeaderRulesTableViewer.getControl().addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				Control widget = (Control) e.getSource();
				int w = widget.getSize().x;
				column0.setWidth(w - 20);
			}
		});
		// The remove button fills the third grid column of the header section.
		createButtonRemoveHeaderRule(parent);

	}

	private void createRulesCompositeControls(final Composite parent) {

		String labelDocumentBoundaryRuleText = Messages.getString("Splitting.DocumentBoundaryRule");
		Label labelDocumentBoundaryRule = mFormToolkit.createLabel(parent, labelDocumentBoundaryRuleText + ": ", BORDER_STYLE);
		labelDocumentBoundaryRule.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		textDocumentBoundaryRule = mFormToolkit.createText(parent, "", TEXT_STYLE);
		GridData textDocumentBoundaryGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		textDocumentBoundaryRule.setLayoutData(textDocumentBoundaryGridData);

		// Focusing the boundary field selects the matching tree node when its text resolves to
		// one, and updates the button states.
		textDocumentBoundaryRule.addFocusListener(new FocusAdapter() {

			public void focusGained(FocusEvent e) {
				String text = textDocumentBoundaryRule.getText();
				showSourceNodeByRulePath(text);
			}
		});

		// Every text change becomes an undoable set-boundary operation unless the refresh guard is
		// set.
		textDocumentBoundaryRule.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				if (!mDisableDocumentBoundaryRuleModifyListener) {
					Text textControl = (Text) e.getSource();
					String text = textControl.getText();

					mUndoRedoOperations.doSetDocumentBoundaryRuleAction(text, mDataSplittingModel);
				}
			}
		});

		// Empty label
		new Label(parent, BORDER_STYLE);

		String labelFilterRulesText = Messages.getString("Splitting.FilterRules");
		Label labelFilterRules = mFormToolkit.createLabel(parent, labelFilterRulesText + ": ", BORDER_STYLE);
		labelFilterRules.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		int filterTableStyle = SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE | SWT.FULL_SELECTION;

		Table tableFilterRules = mFormToolkit.createTable(parent, filterTableStyle);
		GridData filterRulestGridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		tableFilterRules.setLayoutData(filterRulestGridData);

		mFilterRulesTableViewer = new TableViewer(tableFilterRules);

		RuleContentProvider filterRuleContentProvider = new RuleContentProvider();
		mFilterRulesTableViewer.setContentProvider(filterRuleContentProvider);
		mFilterRulesTableViewer.setLabelProvider(filterRuleContentProvider);

		// Grid lines are hidden for the filter table.
		tableFilterRules.setLinesVisible(false);

		final TableColumn column0 = new TableColumn(tableFilterRules, SWT.LEFT);
		column0.setText(Messages.getString("DataSplittingEditorPage_RuleCaption"));
		column0.setWidth(500);

		mFilterRulesTableViewer.setColumnProperties(new String[] { Messages.getString("DataSplittingEditorPage_RuleCaption") });

		mFilterRulesTableViewer.getControl().addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				Control widget = (Control) e.getSource();
				int w = widget.getSize().x;
				column0.setWidth(w - 20);
			}
		});

		TextCellEditor textFilterEditor = new TextCellEditor(tableFilterRules);
		((Text) textFilterEditor.getControl()).setTextLimit(250);
		CellEditor[] filterEditors = new CellEditor[] { textFilterEditor };

		Text textFilter = (Text) textFilterEditor.getControl();
		// Adds content proposals to the filter cell editor's text. The provider is read back from
		// the helper and cast, which relies on the factory creating that provider type.
		AutoCompleteTextHelper autoCompleteTextHelper = new AutoCompleteTextHelper(textFilter.getParent(), textFilter,
				mFormToolkit, true, false, Integer.valueOf(2048), false,
				new DataSplittingDocumentBoundaryPathContentProposalProviderFactory());

		DataSplittingDocumentBoundaryPathContentProposalProvider contentProposalProvider = (DataSplittingDocumentBoundaryPathContentProposalProvider) autoCompleteTextHelper
				.getProposalProvider();

		// The adapter returns the current tree root and model on each call, so proposals follow
		// later setInput calls and source reloads.
		contentProposalProvider.connect(new ISplittingEditorDataAdapter() {

			@Override
			public SourceModelNode getSourceModel() {
				return DataSplittingEditorPage.this.getSourceModel();
			}

			@Override
			public DataSplittingModel getSplittingModel() {
				return getInput();
			}
		});

		// Unlike the header modifier, this one does no refresh of its own after recording the
		// edit.
		mFilterRulesTableViewer.setCellModifier(new DataSplittingXPathRulesCellModifier() {

			protected void modify(DataSplittingXPathRule rule, String property, String value) {
				mUndoRedoOperations.doModifyFilterRuleAction(rule, value, mDataSplittingModel);
			}
		});
		mFilterRulesTableViewer.setCellEditors(filterEditors);

		mFilterRulesTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				onSelectionFilterRulesTableViewer();
			}
		});

		// Button column for the filter row, with all margins zero, holding the add and remove
		// buttons stacked vertically.
		Composite compositeRight = mFormToolkit.createComposite(parent);
		GridLayout rightGridLayout = new GridLayout(1, false);
		rightGridLayout.marginLeft = 0;
		rightGridLayout.marginTop = 0;
		rightGridLayout.marginWidth = 0;
		rightGridLayout.marginHeight = 0;
		compositeRight.setLayout(rightGridLayout);

		GridData rightGridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		rightGridData.horizontalIndent = 0;
		rightGridData.verticalIndent = 0;
		compositeRight.setLayoutData(rightGridData);

		createButtonAddFilterRule(compositeRight);

		createButtonRemoveFilterRule(compositeRight);

		String labelGroupConditionRuleText = Messages.getString("Splitting.GroupConditionRule");
		Label labelGroupConditionRule = mFormToolkit.createLabel(parent, labelGroupConditionRuleText + ": ", BORDER_STYLE);
		labelGroupConditionRule.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		// Here the helper creates the text widget itself, and its proposal factory is given one
		// extra proposal string.
		mTextHelper = new AutoCompleteTextHelper(parent, null, true, false, Integer.valueOf(2048), false,
				new DataSplittingDocumentBoundaryPathContentProposalProviderFactory(
						new String[] { "__SPLIT__" }));
		textGroupConditionRule = mTextHelper.getTextWidget();

		DataSplittingDocumentBoundaryPathContentProposalProvider proposalProvider = (DataSplittingDocumentBoundaryPathContentProposalProvider) mTextHelper
				.getProposalProvider();

		proposalProvider.connect(new ISplittingEditorDataAdapter() {

			@Override
			public SourceModelNode getSourceModel() {
				return DataSplittingEditorPage.this.getSourceModel();
			}

			@Override
			public DataSplittingModel getSplittingModel() {
				return getInput();
			}
		});

		GridData textGroupConditionGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		textGroupConditionRule.setLayoutData(textGroupConditionGridData);

		// Each change becomes an undoable group condition operation unless the refresh guard is
		// set.
		textGroupConditionRule.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				if (!mDisableGroupConditionModifyListener) {

					Text textControl = (Text) e.getSource();
					String text = textControl.getText();

					mUndoRedoOperations.doModifyGroupConditionAction(text, mDataSplittingModel);
				}
			}
		});

		// Empty label
		new Label(parent, BORDER_STYLE);
	}

	protected void onSelectionFilterRulesTableViewer() {
		setActionsAvailability();
	}

	/**
	 * Root node of the shown source tree, or null while no source model is loaded.
	 */
	private SourceModelNode getSourceModel() {

		SourceModelInput sourceModelInput = (SourceModelInput) treeViewerSourceModel.getInput();
		if (sourceModelInput == null) {
			return null;
		}
		return sourceModelInput.getModelRoot().getRoot();
	}

	/**
	 * A null source model leaves the tree empty. Redraw is off while the new input is set and
	 * expanded three levels, so the tree paints once when redraw resumes.
	 */
	private void refreshSourceModel(SourceModel sourceModel) {

		SourceModelInput sourceModelInput;
		if (sourceModel != null) {
			sourceModelInput = new SourceModelInput(sourceModel);
		} else {
			sourceModelInput = null;
		}
		// Clearing and refreshing first drops the old tree's items before the new input arrives.
		treeViewerSourceModel.setInput(null);
		treeViewerSourceModel.refresh();
		treeViewerSourceModel.getTree().setRedraw(false);
		treeViewerSourceModel.setInput(sourceModelInput);
		treeViewerSourceModel.expandToLevel(3);
		treeViewerSourceModel.refresh();
		treeViewerSourceModel.getTree().setRedraw(true);

		loadNamespaces(sourceModel);
	}

	/**
	 * Replaces the model's namespaces with those of the source model. When either the model or the
	 * source is missing, nothing changes and existing namespaces stay.
	 */
	private void loadNamespaces(SourceModel sourceModel) {

		if ((mDataSplittingModel != null) && (sourceModel != null)) {
			//
			// Load namespaces from source model.
			//
			mDataSplittingModel.clearNamespaces();
			mDataSplittingModel.setNamespaces(sourceModel.getNamespaces());
		}
	}

	/**
	 * Focus goes to the source tree, not to the page composite.
	 */
	public boolean setFocus() {
		return treeViewerSourceModel.getControl().setFocus();
	}

	private void createSourceButtonsComposite(Composite parent) {

		Composite buttonsComposite = mFormToolkit.createComposite(parent);
		GridData gdButtons = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		buttonsComposite.setLayoutData(gdButtons);

		RowLayout layoutButtons = new RowLayout(SWT.HORIZONTAL);
		layoutButtons.marginTop = 0;
		layoutButtons.marginLeft = 0;
		layoutButtons.marginWidth = 0;
		layoutButtons.spacing = 5;
		buttonsComposite.setLayout(layoutButtons);

		createButtonAddHeaderRule(buttonsComposite);
		createButtonSetDocumentBoundaryRule(buttonsComposite);

	}

	private void createButtonAddHeaderRule(Composite composite) {

		Button button = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
		button.setImage(DataMappingPlugin.getImage("icons/add.gif"));
		button.setToolTipText(Messages.getString("data-splitting-add-rule"));
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				onAddHeaderRule();
			}
		});

		buttonAddHeaderRule = button;
	}

	private void createButtonRemoveHeaderRule(Composite composite) {

		Button button = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
		button.setImage(DataMappingPlugin.getImage("icons/delete.gif"));
		button.setToolTipText(Messages.getString("splitting.RemoveHeaderRule"));
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Removal keeps a selection in the table: the index is checked against the list's
				// current size after the operation. For example, if index 2 of three rules was
				// removed and two remain, the index drops to 1 and that rule is selected.
				DataSplittingXPathRule rule = (DataSplittingXPathRule) SWTUtils.getSelectionNode(mHeaderRulesTableViewer);
				if (rule == null) {
					return;
				}

				List<DataSplittingXPathRule> headerRules = mDataSplittingModel.getHeaderRules();
				int indexOf = headerRules.indexOf(rule);
				// Only a rule that is present in the model's list is removed.
				if (indexOf >= 0) {
					mUndoRedoOperations.doRemoveHeaderRuleAction(rule, mDataSplittingModel);

					mHeaderRulesTableViewer.getControl().setFocus();
					if (headerRules.size() > 0) {
						if (indexOf >= headerRules.size()) {
							indexOf--;
						}
						DataSplittingXPathRule dataSplittingHeaderRule = headerRules.get(indexOf);
						mHeaderRulesTableViewer.setSelection(new StructuredSelection(dataSplittingHeaderRule));
					}
				}
			}
		});
		buttonRemoveHeaderRule = button;
	}

	private void createButtonAddFilterRule(Composite composite) {

		Button button = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
		button.setImage(DataMappingPlugin.getImage("icons/add.gif"));
		button.setToolTipText(Messages.getString("data-spitting-add-filter-condition"));
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// A new filter starts as the XPath true().
				final DataSplittingXPathRule rule = new DataSplittingXPathRule("true()");

				mUndoRedoOperations.doAddFilterRuleAction(rule, mDataSplittingModel);
				// Focus and selection move to the new rule so it can be edited directly.
				mFilterRulesTableViewer.getControl().setFocus();
				mFilterRulesTableViewer.setSelection(new StructuredSelection(rule));

			}
		});

		buttonAddFilterRule = button;
	}

	private void createButtonRemoveFilterRule(Composite composite) {
		Button button = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
		button.setImage(DataMappingPlugin.getImage("icons/delete.gif"));
		button.setToolTipText(Messages.getString("splitting.RemoveFilterRule"));
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				DataSplittingXPathRule rule = (DataSplittingXPathRule) SWTUtils.getSelectionNode(mFilterRulesTableViewer);
				if (rule == null) {
					return;
				}

				List<DataSplittingXPathRule> filterRules = mDataSplittingModel.getFilters();
				int indexOf = filterRules.indexOf(rule);
				if (indexOf >= 0) {
					mUndoRedoOperations.doRemoveFilterRuleAction(rule, mDataSplittingModel);

					mFilterRulesTableViewer.getControl().setFocus();
					if (filterRules.size() > 0) {
						if (indexOf >= filterRules.size()) {
							indexOf--;
						}
						DataSplittingXPathRule dataSplittingHeaderRule = filterRules.get(indexOf);
						mFilterRulesTableViewer.setSelection(new StructuredSelection(dataSplittingHeaderRule));
					}
				}
			}
		});
		buttonRemoveFilterRule = button;
	}

	/**
	 * Repaints the header table with its columns fitted, rebuilds the header path set from the
	 * model, then repaints the filter table and the tree. The model must be set before this runs.
	 */
	protected void refreshRulesView() {
		mHeaderRulesTableViewer.refresh();
		Table table = mHeaderRulesTableViewer.getTable();
		Point size = table.getSize();
		int sizei = table.getColumnCount();
		// Each column is packed to its content and the last one takes the remaining width when
		// that exceeds its packed width. E.g. a 500-pixel table with one column packed to 120
		// leaves 380, so that column is set to 380.
		for (int i = 0; i < sizei; i++) {
			TableColumn column = table.getColumn(i);
			column.pack();
			size.x -= column.getWidth();
			// The last column takes the remaining width.
			if ((i == sizei - 1) && (size.x > column.getWidth())) {
				column.setWidth(size.x);
			}
		}
		// A fresh set each call, so paths of removed rules drop out.
		mSourceNodeHeaderRulePathSet = new HashSet<String>();
		List<DataSplittingXPathRule> headerRules = mDataSplittingModel.getHeaderRules();
		int sizei1 = headerRules.size();
		for (int i = 0; i < sizei1; i++) {
			DataSplittingXPathRule dataSplittingHeaderRule = headerRules.get(i);
			mSourceNodeHeaderRulePathSet.add(dataSplittingHeaderRule.getXPath());
		}
		mFilterRulesTableViewer.refresh();
		// The tree refreshes last because its font provider reads the set just rebuilt.
		treeViewerSourceModel.refresh();
	}

	private void createButtonSetDocumentBoundaryRule(Composite composite) {
		Button button = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
		button.setImage(DataMappingPlugin.getImage("icons/stepbystep.gif"));
		button.setToolTipText(Messages.getString("data-splitting-set-document-boundary-rule"));

		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				onSetDocumentBoundaryRule();
			}
		});

		buttonSetDocumentBoundaryRule = button;
	}

	/**
	 * Writes the model's boundary rule into the field under the guard flag, so the modify listener
	 * records no operation. The text is only replaced when it differs, so a field that already
	 * matches keeps its caret; a null rule shows as an empty field. The tree refresh moves the
	 * bold italic marker.
	 */
	protected void refreshDocumentBoundaryRuleView() {

		String documentBoundaryRule = mDataSplittingModel.getDocumentBoundaryRule();

		mDisableDocumentBoundaryRuleModifyListener = true;
		try {
			String text = textDocumentBoundaryRule.getText();
			if (!text.equals(documentBoundaryRule)) {
				textDocumentBoundaryRule.setText(documentBoundaryRule != null ? documentBoundaryRule : "");
			}
		} finally {
			// In finally, so the guard is cleared even if setText throws.
			mDisableDocumentBoundaryRuleModifyListener = false;
		}
		treeViewerSourceModel.refresh();
	}

	/**
	 * Same guarded update as for the boundary rule. A null group condition is shown as an empty
	 * field.
	 */
	protected void refreshGroupConditionRuleView() {

		String groupConditionRule = mDataSplittingModel.getGroupCondition();

		mDisableGroupConditionModifyListener = true;
		try {
			String text = textGroupConditionRule.getText();
			if (!text.equals(groupConditionRule)) {
				textGroupConditionRule.setText(groupConditionRule != null ? groupConditionRule : "");
			}
		} finally {
			mDisableGroupConditionModifyListener = false;
		}
	}

	private void paintBordersFor(Composite composite) {
		mFormToolkit.paintBordersFor(composite);
	}

	/**
	 * A tree node can become a header rule only if it is an element, is neither an existing rule
	 * nor the boundary, and lies neither above nor below the boundary or any header rule. The
	 * boundary can be set on any element not at, above or below a header rule. E.g. with boundary
	 * /a/b and header rule /a/c, node /a/b/x may become the boundary but not a header rule, and /a
	 * may become neither.
	 */
	private void setActionsAvailability() {

		boolean enabledAddHeaderRule = false;
		boolean enabledRemoveHeaderRule = false;
		boolean enabledSetDocumentBoundaryRule = false;
		boolean enabledAddFilterRule = false;
		boolean enabledRemoveFilterRule = false;

		DataSplittingModel input = getInput();
		if (input != null) {
			SourceModelNode selectionNode = getSelectedNode();
			String nodePath = getPath(selectionNode);

			Object selectionHeaderRule = SWTUtils.getSelectionNode(mHeaderRulesTableViewer);
			Object selectionFilterRule = SWTUtils.getSelectionNode(mFilterRulesTableViewer);

			String documentBoundaryRule = mDataSplittingModel.getDocumentBoundaryRule();

			List<DataSplittingXPathRule> headerRules = mDataSplittingModel.getHeaderRules();

			/*
			 * DataSourceNode is already headerRule
			 */
			boolean existsInHeaderRule = false;

			/*
			 * DataSourceNode is under the documentBoundaryRule
			 */
			boolean underBoundaryRule = false;

			/*
			 * DataSourceNode is under some headerRule
			 */
			boolean underSomeHeaderRule = false;

			/*
			 * DataSourceNode is parent of documentBoundaryRule
			 */
			boolean parentOfBoundaryRule = false;

			/*
			 * DataSourceNode is parent of some headerRules
			 */
			boolean parentOfHeaderRule = false;
			if (nodePath != null) {
				// The trailing slash makes this a whole-segment test: with boundary /a/b, path
				// /a/b/c is under it but /a/bc is not. An empty boundary rule never counts.
				underBoundaryRule = !StringUtilities.isEmpty(documentBoundaryRule) && nodePath.startsWith(documentBoundaryRule + "/");
				parentOfBoundaryRule = isParentOf(nodePath, documentBoundaryRule);
				for (DataSplittingXPathRule dataSplittingHeaderRule : headerRules) {
					String headerRuleXPath = dataSplittingHeaderRule.getXPath();
					if (nodePath.equals(headerRuleXPath)) {
						existsInHeaderRule = true;
					}
					if (!underSomeHeaderRule && nodePath.startsWith(headerRuleXPath + "/")) {
						underSomeHeaderRule = true;
					}
					if (isParentOf(nodePath, headerRuleXPath)) {
						parentOfHeaderRule = true;
					}
				}
			}

			// Each condition rules out one conflict listed above; a null selection or path leaves
			// the button off.
			enabledAddHeaderRule = selectionNode != null && nodePath != null && !existsInHeaderRule && !nodePath.equals(documentBoundaryRule)
					&& selectionNode.getType() == SourceModelNodeType.ELEMENT && !underBoundaryRule && !underSomeHeaderRule && !parentOfBoundaryRule
					&& !parentOfHeaderRule;

			enabledSetDocumentBoundaryRule = selectionNode != null && selectionNode.getType() == SourceModelNodeType.ELEMENT
					&& !underSomeHeaderRule && !existsInHeaderRule && !parentOfHeaderRule;

			enabledRemoveHeaderRule = selectionHeaderRule != null;

			// Adding a filter is allowed whenever a model is set.
			enabledAddFilterRule = true;

			enabledRemoveFilterRule = selectionFilterRule != null;
		}
		buttonAddHeaderRule.setEnabled(enabledAddHeaderRule);
		buttonSetDocumentBoundaryRule.setEnabled(enabledSetDocumentBoundaryRule);
		buttonRemoveHeaderRule.setEnabled(enabledRemoveHeaderRule);
		buttonAddFilterRule.setEnabled(enabledAddFilterRule);
		buttonRemoveFilterRule.setEnabled(enabledRemoveFilterRule);

		// The popup actions mirror the matching buttons.
		mActionAddHeaderRule.setEnabled(enabledAddHeaderRule);
		mActionSetDocumentBoundaryRule.setEnabled(enabledSetDocumentBoundaryRule);
	}

	/**
	 * True when the second path lies strictly below the first, e.g. /a is a parent of /a/b but not
	 * of /ab or of /a itself. A null on either side gives false.
	 */
	private boolean isParentOf(String nodePath, String documentBoundaryRule) {
		if ((nodePath != null) && (documentBoundaryRule != null)) {
			return documentBoundaryRule.startsWith(nodePath + "/");
		}
		return false;
	}

	/**
	 * XPath of the selected header rule, or null when the header table has no selection.
	 */
	private String getSelectionRulePath() {

		DataSplittingXPathRule selectionRule = (DataSplittingXPathRule) SWTUtils.getSelectionNode(mHeaderRulesTableViewer);
		if (selectionRule == null) {
			return null;
		}
		final String result = selectionRule.getXPath();
		return result;
	}

	private String getPath(SourceModelNode node) {
		if (node == null) {
			return null;
		}
		String path = node.getPath();
		return path;
	}

	/**
	 * The cast relies on the tree holding only source model nodes; returns null when nothing is
	 * selected.
	 */
	private SourceModelNode getSelectedNode() {

		Object firstElement = SWTUtils.getSelectionNode(treeViewerSourceModel);
		return (SourceModelNode) firstElement;
	}

	/**
	 * Detaches from the shared operation history before the widgets go, so later notifications no
	 * longer reach this page.
	 */
	public void dispose() {
		if (mOperationHistoryListener != null) {
			mDataSplittingEditor.getOperationHistory().removeOperationHistoryListener(mOperationHistoryListener);
			mOperationHistoryListener = null;
		}
		if (mResourceChangeListener != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(mResourceChangeListener);
			mResourceChangeListener = null;
		}
		super.dispose();
	}

	/**
	 * Shared by both rule tables: the input is a rule list and each row shows the rule's XPath in
	 * the first column, with no fonts.
	 */
	private class RuleContentProvider implements IStructuredContentProvider, ILabelProvider, ITableLabelProvider, IFontProvider {

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		public Image getImage(Object element) {
			return null;
		}

		public String getText(Object element) {

			final DataSplittingXPathRule rule = (DataSplittingXPathRule) element;
			final String result = rule.getXPath();
			return result;
		}

		public Object[] getElements(Object inputElement) {

			// The cast relies on setInput passing the model's rule lists as viewer input.
			List<DataSplittingXPathRule> ruleList = (List<DataSplittingXPathRule>) inputElement;
			return ruleList.toArray();
		}

		public Font getFont(Object element) {
			return null;
		}

		public Image getColumnImage(Object element, int columnIndex) {

			Image result;
			switch (columnIndex) {
				case -1:
					result = DataMappingPlugin.getImage("icons/delete.gif");
					break;
				default:
					result = null;
					break;
			}
			return result;
		}

		public String getColumnText(Object element, int columnIndex) {

			String result;
			switch (columnIndex) {
				case 0:
					result = getText(element);
					break;
				default:
					result = "";
					break;
			}
			return result;
		}
	}

	/**
	 * Every cell is editable and the editor is seeded with the rule's XPath. On commit the rule is
	 * taken from the table item and handed to the subclass's typed modify.
	 */
	private abstract class DataSplittingXPathRulesCellModifier implements ICellModifier {

		public DataSplittingXPathRulesCellModifier() {
		}

		public boolean canModify(Object element, String property) {
			return true;
		}

		public Object getValue(Object element, String property) {

			final DataSplittingXPathRule rule = (DataSplittingXPathRule) element;
			final String result = rule.getXPath();
			return result;
		}

		public void modify(Object element, String property, Object value) {

			// JFace passes the table item here, not the rule, so the rule is read from the item's
			// data.
			DataSplittingXPathRule rule = (DataSplittingXPathRule) ((TableItem) element).getData();
			modify(rule, property, (String) value);
		}

		protected abstract void modify(DataSplittingXPathRule rule, String property, String value);
	}

	/**
	 * Resolves a rule path to a node of the loaded source tree, or null if no node matches the
	 * whole path. Each pass strips one leading "/" and takes the first child whose XPath name is a
	 * whole leading segment of what is left. For example, "/root/doc" with root "root" and child
	 * "doc" leaves "/doc", then "", and returns the "doc" node.
	 */
	private SourceModelNode findSourceNode(String path) {

		SourceModelNode node;
		{
			SourceModelNode sourceModel = getSourceModel();
			node = sourceModel;
		}
		// The search starts with the root as the only candidate, so the first segment of the path
		// must name the root.
		List<SourceModelNode> children = Arrays.asList(node);
		// Stops when a segment matched no child, which sets node to null, or when the whole path
		// has been used up.
		while (node != null && !StringUtilities.isEmpty(path)) {
			SourceModelNode newnode = null;
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			for (SourceModelNode sourceModelNode : children) {
				String xPathName = sourceModelNode.getXPathName();
				// The character after the name must be "/" or the end, so with path doc2/x a child
				// named doc does not match.
				if (path.startsWith(xPathName)
						&& (path.length() == xPathName.length() || path.charAt(xPathName.length()) == '/')) {
					path = path.substring(xPathName.length());
					newnode = sourceModelNode;
					children = newnode.getChildren();
					break;
				}
			}
			node = newnode;
		}
		// Leftover path means only a partial match, so no node is returned.
		if (!StringUtilities.isEmpty(path)) {
			node = null;
		}
		return node;
	}

	/**
	 * Selecting a header rule selects its node in the tree.
	 */
	private void onSelectionHeaderRulesTableViewer() {
		String selectionRulePath = getSelectionRulePath();
		showSourceNodeByRulePath(selectionRulePath);
	}

	/**
	 * The tree is refreshed before selecting so fonts are current. When no node matches, the tree
	 * selection is left as it was. Button states are recomputed afterwards because they depend on
	 * the tree selection.
	 */
	private void showSourceNodeByRulePath(String selectionRulePath) {
		mReferencedSourceNodeByHeaderRule = findSourceNode(selectionRulePath);
		treeViewerSourceModel.refresh();
		if (mReferencedSourceNodeByHeaderRule != null) {
			treeViewerSourceModel.setSelection(new StructuredSelection(mReferencedSourceNodeByHeaderRule));
		}
		setActionsAvailability();
	}

	protected void createTreeActions() {

		mActionAddHeaderRule = new AddHeaderRuleAction(Messages.getString("data-splitting-add-rule"));
		mActionAddHeaderRule.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/add.gif"));

		mActionSetDocumentBoundaryRule = new SetDocumentBondaryRuleAction(Messages.getString("data-splitting-set-document-boundary-rule"));
		mActionSetDocumentBoundaryRule
				.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/stepbystep.gif"));
	}

	/**
	 * Both actions appear in the tree's context menu; their enablement comes from
	 * setActionsAvailability.
	 */
	protected void createTreePopupMenu() {

		Tree tree = treeViewerSourceModel.getTree();

		MenuManager popupMenu = new MenuManager();
		popupMenu.add(mActionAddHeaderRule);
		popupMenu.add(mActionSetDocumentBoundaryRule);

		Menu menu = popupMenu.createContextMenu(tree);
		tree.setMenu(menu);
	}

	/**
	 * Adds the selected node's path as a header rule; the enablement rules only allow this for a
	 * suitable element.
	 */
	private void onAddHeaderRule() {

		SourceModelNode sourceModelNode = getSelectedNode();
		String path = getPath(sourceModelNode);

		mUndoRedoOperations.doAddHeaderRuleAction(path, mDataSplittingModel);
	}

	/**
	 * Replaces the boundary rule with the selected node's path through an undoable operation.
	 */
	private void onSetDocumentBoundaryRule() {

		SourceModelNode sourceModelNode = getSelectedNode();
		String path = getPath(sourceModelNode);

		mUndoRedoOperations.doSetDocumentBoundaryRuleAction(path, mDataSplittingModel);
	}

	/**
	 * Unlike the toolbar button, the menu action recomputes enablement right after the operation.
	 */
	protected class AddHeaderRuleAction extends AbstractAction {

		public AddHeaderRuleAction(String text) {
			super(text);
		}

		@Override
		public void run() {
			onAddHeaderRule();
			setActionsAvailability();
		}
	}

	/**
	 * Menu counterpart of the boundary button; it also recomputes enablement after running.
	 */
	protected class SetDocumentBondaryRuleAction extends AbstractAction {

		public SetDocumentBondaryRuleAction(String text) {
			super(text);
		}

		@Override
		public void run() {
			onSetDocumentBoundaryRule();
			setActionsAvailability();
		}
	}

	/**
	 * Syncs tables, text fields and button states from the model; it leaves the header path set as
	 * it is, since only refreshRulesView rebuilds it.
	 */
	public void refresh() {
		mHeaderRulesTableViewer.refresh();
		mFilterRulesTableViewer.refresh();
		refreshGroupConditionRuleView();
		refreshDocumentBoundaryRuleView();
		setActionsAvailability();
	}
}
