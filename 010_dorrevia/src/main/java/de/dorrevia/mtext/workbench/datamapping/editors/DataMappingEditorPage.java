/*
 * Builds the editor page that links nodes of a target data model tree to nodes of a source model
 * tree by writing XPath rules into the DataMappingModel held by the editor adapter. The source
 * tree is loaded from the data source selection and the data model from a workspace file; XMap
 * caches which source node each data node's rule resolves to, and fonts and colors in both trees
 * are computed from that cache and from the current focus. Selecting a data node fills the detail
 * controls (context, xpath, absolute xpath, flags, sort, submapping), and editing them rewrites
 * the rule and reports the change through fireChanged. Several boolean flags (mXPathModifyEnabled,
 * mEnableFireChanged, mEnabledRefreshXpathFilterControlsAfterModifyXPath, mSourceTreeUpdating)
 * stop listeners from re-entering each other when controls are filled in code. A document provider
 * connection on the data model file reloads, clears or renames the model when that file is
 * replaced, deleted or moved.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.JSONDataSource;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataMappingModel;
import de.dorrevia.mtext.format.datamapping.DataMappingRule;
import de.dorrevia.mtext.format.datamapping.DataMappingRule.CaseOrder;
import de.dorrevia.mtext.format.datamapping.DataMappingRule.DataType;
import de.dorrevia.mtext.format.datamapping.DataMappingRule.Sort;
import de.dorrevia.mtext.format.datamapping.DataMappingRule.SortCollection;
import de.dorrevia.mtext.format.datamapping.DataMappingRule.SortOrder;
import de.dorrevia.mtext.format.datamapping.DataMappingRules;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNode.DataModelNodeDataType;
import de.dorrevia.mtext.format.datamapping.DataModelNodeRef;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.json.OrderedJSONObject;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.dnd.DataModelDragSourceData;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionChangeListener;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.util.DataModelLoader;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.common.util.tree.ITreeContentWalkStrategy;
import de.dorrevia.mtext.workbench.common.util.tree.IVisitor;
import de.dorrevia.mtext.workbench.common.util.tree.TreeTraversal;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.HelpIds;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.ConfigChangedListener;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.DataSourceSelectionComposite;
import de.dorrevia.mtext.workbench.datamapping.dialogs.DataMappingFileDialogPage;
import de.dorrevia.mtext.workbench.datamapping.dialogs.DataProviderDialogData;
import de.dorrevia.mtext.workbench.datamapping.editors.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.datamapping.editors.contentassist.ContentProposalProvider;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelContentComposite;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelDND;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelInput;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelDNDResultListener;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelDNDValidator;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditorCompositeListener;
import de.dorrevia.mtext.workbench.datamapping.editors.panels.FilterDetailComposite;
import de.dorrevia.mtext.workbench.datamapping.model.NodeName;
import de.dorrevia.mtext.workbench.datamapping.model.PathModelInput;
import de.dorrevia.mtext.workbench.datamapping.model.PathModelNode;
import de.dorrevia.mtext.workbench.datamapping.model.PathModelTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModel;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;
import de.dorrevia.mtext.workbench.datamapping.property.DataMappingProperties;
import de.dorrevia.mtext.workbench.datamapping.util.DataMappingUtils;
import de.dorrevia.tools.util.ObjectUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IElementStateListener;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Editor page comprising the data model and source model composites.
 */
public class DataMappingEditorPage extends Composite implements IMappingDNDResultListener, IDataModelDNDResultListener
{
    /**
     * Default style of buttons.
     */
    public static final int BUTTON_STYLE = SWT.FLAT;

    /**
     * Default style of text fields.
     */
    public static final int TEXT_STYLE = SWT.FLAT;

    /**
     * The default border style.
     */
    public static final int BORDER_STYLE = SWT.NONE;

    /**
     * The default tree style.
     */
    public static final int TREE_STYLE = SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE;

    /**
     * Prefix for data source selection composite.
     */
    public static final String DATA_SOURCE_SELECTION_PREFIX = "DataMappingEditor";

    /**
     * FormToolkit used in the editor.
     */
    private FormToolkit mFormToolkit;

    /**
     * Control holding data model related composites.
     */
    private DataModelContentComposite mDataModelContentComposite;

    /**
     * Last node reported by the data model tree's selection listener; repeated events for the same
     * node are ignored, and it is reset to null on focus gain and in reselectDataModelViewer so
     * that the next event is processed even when the node did not change.
     */
    private DataModelNode mDataModelLastSelectedNode = null;

    /**
     * SashForm for split Data model and Source model.
     */
    private SashForm mSashFormDataAndSourceModel;

    /**
     * The Composite containing Source model composite and buttons.
     */
    private Composite mCompositeSourceModelMain;

    /**
     * Data of the Data Model.
     */
    private DataProviderDialogData mDataModelData = new DataProviderDialogData();

    /**
     * The composite for mapping xpath.
     */
    private Composite mCompositeDataMappingXPath;

    /**
     * Data mapping context.
     */
    private Text mTextDataMappingContext;

    /**
     * Data mapping xpath.
     */
    private Text mTextDataMappingXPath;

    /**
     * Data mapping absolute xpath.
     */
    private Text mTextDataMappingAbsoluteXPath;

    /**
     * The data mapping editor.
     */
    private DataMappingEditor.DataMappingEditorAdapter mDataMappingEditor;

    /**
     * TreeViewer - Source model.
     */
    private TreeViewer mTreeViewerSourceModel;

    /**
     * composite containing the UI for the data model.
     */
    private Composite mCompositeDataModel;

    /**
     * Main form.
     */
    private Form mMainForm;

    /**
     * Data model file.
     */
    private IFile mDataModelFile;

    /**
     * Indicator if modifying mTextDataMappingXPath is enabled.
     */
    private boolean mXPathModifyEnabled = true;

    /**
     * Is source tree updating now.
     */
    private boolean mSourceTreeUpdating;

    /**
     * Referrenced source model node.
     */
    private SourceModelNode mReferrencedSourceModelNode;

    /**
     * Referrenced data model nodes.
     */
    private List<DataModelNode> mReferrencedDataModelNodeList = new ArrayList<DataModelNode>();

    /**
     * The map between data and source model nodes.
     */
    private XMap mMappingMap = new XMap();

    /**
     * Current path model.
     */
    private PathModelNode mCurrentPathModel;

    /**
     * Selected node of filter tree.
     */
    private PathModelNode mSelectedFilterPathModelNode;

    /**
     * Current copy subtree flag, special for DND.
     */
    private boolean mCurrentCopySubtree;

    /**
     * Current preserve spaces flag, special for DND.
     */
    private boolean mPreserveSpaces;

    /**
     * "Always add JSON root element" check box.
     */
    private Button mButtonAlwaysAddJsonRootElement;

    /**
     * Holds the configured data source; doDataSourceSelectionChanged loads the source model from
     * it and getDataSource creates a DataSource from it.
     */
    private DataSourceSelectionComposite mDataSourceSelectionComposite;

    /**
     * Stores settings values.
     */
    private DataMappingProperties mDataMappingProperties;

    /**
     * Add rule button.
     */
    private Button mButtonAddRule;

    /**
     * Remove rule button.
     */
    private Button mButtonRemoveRule;

    /**
     * Button for validating model, correcting missing rules.
     */
    private Button mButtonValidateModel;

    /**
     * Filter tree for xpath editing.
     */
    private TreeViewer mXPathFilterTreeViewer;

    /**
     * enabled refresh after modify xpath textbox, false while refresh filter
     * controls.
     */
    private boolean mEnabledRefreshXpathFilterControlsAfterModifyXPath = true;

    /**
     * Composite for editing the selected filter node.
     */
    private FilterDetailComposite mCompositeFilterDetailComposite;

    /**
     * Last focused TreeViewer.
     */
    protected TreeViewer mTreeViewerFocused;

    /**
     * Node reached by following the stored root path inside mDataModelBase; it is the input of the
     * data model tree, while rule validation and the mapping cache work on the whole base model.
     */
    private DataModelNode mDataModelUsed;

    /**
     * Whole data model loaded from the data model file, returned by getDataModel; null when no
     * data model file is set.
     */
    private DataModelNode mDataModelBase;

    /**
     * Section composite holding the data model file entry and the data model tree, laid out in
     * three columns.
     */
    private Composite mDataModelSectionComposite;

    /**
     * Mirrors the copy subtree flag of the selected node's rule; its listener writes the flag back
     * to the rule.
     */
    private Button mCheckboxDataMappingCopySubTree;

    /**
     * Mirrors the preserve spaces flag of the selected node's rule; turning it on also resets copy
     * subtree for the node.
     */
    private Button mCheckboxDataMappingPreserveSpaces;

    /**
     * Horizontal sash placing the mapping detail section and the xpath filter section side by side
     * below the trees.
     */
    private SashForm mSashFormFormXPathAndFilter;

    /**
     * Listener registered with mDataModelDocumentProvider; a non-null value means the provider is
     * connected and must be disconnected before the data model changes.
     */
    private DataModelElementStateListener mDataModelElementStateListener;

    /**
     * Document provider obtained for the data model editor input; it reports replacement, deletion
     * and moves of the data model file.
     */
    private IDocumentProvider mDataModelDocumentProvider;

    /**
     * When non-null, dispose removes it from the workspace.
     */
    private IResourceChangeListener mResourceChangeListener;

    /**
     * Entry for choosing the data model file and root path; its change listener calls
     * onDataModelFileChange.
     */
    private DataModelSelectionEntry mDataModelFileEntry;

    /**
     * Editor input wrapping the current data model file, used to connect the document provider;
     * null when no file is loaded.
     */
    private FileEditorInput mDataModelEditorInput;

    /**
     * Shows the source root xpath of the mapping model; its clear button calls
     * setSourceRootPath(null).
     */
    private Text mTextSourceRootPath;

    /**
     * Entry for the submapping reference of the selected rule; choosing a file calls
     * onSubmapingRefFileChange.
     */
    private DataMappingSelectionEntry mSubmappingRefSelectionEntry;

    /**
     * Read-only display of the selected rule's sort collection as text.
     */
    private Text mTextDataMappingSort;

    /**
     * False while the controls are built, while onDataModelSelectionChanged fills them and while
     * the editor is being notified, so that fireChanged does nothing in those phases.
     */
    private boolean mEnableFireChanged = false;

    /**
     * Opens the sort collection dialog; enabled only for a multiple data node with a rule.
     */
    private Button mButtonSortEdit;

    /**
     * Constructor with parent.
     * 
     * @param parent
     *            Parent of this Composite
     */
    public DataMappingEditorPage(Composite parent, DataMappingEditor.DataMappingEditorAdapter dataMappingEditor,
        FormToolkit formToolkit, DataMappingProperties dataMappingProperties)
    {
        // The editor adapter, toolkit and properties must be stored before initialize, since
        // building the controls reads the mapping model through the adapter.
        super(parent, SWT.NONE);
        mDataMappingEditor = dataMappingEditor;
        mFormToolkit = formToolkit;
        mDataMappingProperties = dataMappingProperties;

        // Builds every control and listener of the page; the source tree viewer exists only after
        // this call.
        initialize();
        // Attaches drag and drop to the source tree with this page as result listener, so drops
        // arrive in eventOccured; the validator allows only data nodes whose xpath may be
        // modified.
        new DataMappingDND(mTreeViewerSourceModel, this, new DataModelDNDValidator());

    }

    /**
     * Initializes the UI.
     */
    private void initialize()
    {
        // Single-column grid with zero margins so the form fills the whole page.
        GridLayout gridLayout = new GridLayout(1, false);
        SWTUtils.resetMarginsGridLayout(gridLayout);

        setLayout(gridLayout);

        createMainForm();

        Composite body = mMainForm.getBody();

        HelpIds.setHelpContextId(body, "ID_DataMappingEditor");

        Composite compositeFormTopBottom = body;

        // The sash must exist before the two tree composites that are created inside it.
        createSashFormDataAndSourceModel(compositeFormTopBottom);

        // Created first, so in the horizontal sash the source model takes the left pane and the
        // data model the right one.
        createSourceModelComposite(mSashFormDataAndSourceModel);

        createDataModelComposite(mSashFormDataAndSourceModel);

        // Second sash below the trees, holding the mapping detail section and the filter section.
        createSashFormXPathAndFilter(compositeFormTopBottom);

        createXPathComposite(mSashFormFormXPathAndFilter);

        createXPathFilterComposite(mSashFormFormXPathAndFilter);

        mFormToolkit.adapt(this);

        // Sets the initial enabled state of buttons and detail controls before any selection
        // exists.
        setTreeActionsAvailability();

        // Change notification is switched on only now, so loading the source model during
        // construction does not mark the editor dirty.
        mEnableFireChanged = true;

        // Rewrites rule or root paths that still use the "/Array" prefix for an added JSON root;
        // when anything changed, the editor is marked dirty and a warning is shown in the form
        // header.
        if (fixJSONRootElement(getSourceModel()))
        {
            fireChanged(IDataModelEditor.NodeChangeType.GENERAL);
            mMainForm.setMessage(Messages.getString("DataMappingEditorPage.fixJSONRootElement"), IMessageProvider.WARNING);
        }
    }

    /**
     * Called after loading input.
     */
    public void refreshInput()
    {
        // Reloads the data model from the file name and path stored in the mapping model, and
        // refreshes the source root text.
        refreshDataModel();

        // Copies the namespaces of the loaded source model into the mapping model so that prefixed
        // rule xpaths can be resolved.
        SourceModelInput input = (SourceModelInput) mTreeViewerSourceModel.getInput();
        if (input != null)
        {
            loadNamespaces(input.getModelRoot());
        }

        // Rebuilt after both models are current, because each cache entry is found by resolving a
        // rule xpath against the source tree.
        refreshMappingMap();

        // Syncs the checkbox with the flag stored in the newly loaded mapping model.
        boolean alwaysAddJsonRootElement = getDataMappingModel().isAlwaysAddJsonRootElement();
        mButtonAlwaysAddJsonRootElement.setSelection(alwaysAddJsonRootElement);
    }

    /**
     * Returns the data mapping model - called after loading input.
     * 
     * @return Instance of DataMappingModel.
     */
    private DataMappingModel getDataMappingModel()
    {
        // Asked from the adapter on every call, so callers always see the model of the current
        // editor input.
        return mDataMappingEditor.getMappingModel();
    }

    /**
     * Refreshes mapping between source and Data model.
     */
    private void refreshMappingMap()
    {
        // Clears the cache, then visits every node of the whole base model depth first; each visit
        // resolves the node's rule xpath to a source node, and nodes without a match are stored
        // with a null value.
        mMappingMap.clear();
        DataModelNode dataModel = getDataModel();
        if (dataModel != null)
        {
            // put(node) resolves the source node from the node's absolute xpath.
            IVisitor<DataModelNode> visitor = new IVisitor<DataModelNode>()
                {
                    @Override
                    public void visit(DataModelNode node)
                    {
                        mMappingMap.put(node);
                    }
                };

            ITreeContentWalkStrategy<DataModelNode, DataModelNode> strategy =
                new ITreeContentWalkStrategy<DataModelNode, DataModelNode>()
                {
                    @Override
                    public List<DataModelNode> getChildren(DataModelNode node)
                    {
                        return node.getChildren();
                    }
                };
            // Starts from mDataModelBase, so nodes outside the displayed root path are cached as
            // well.
            TreeTraversal.depthFirst(dataModel, visitor, strategy);
        }
    }

    /**
     * Returns current data model.
     * 
     * @return Instance of DataModelNode.
     */
    public DataModelNode getDataModel()
    {
        // Whole loaded model, not the subtree selected by the root path.
        return mDataModelBase;
    }

    /**
     * Returns current data model file.
     * 
     * @return Instance of IFile.
     */
    public IFile getDataModelFile()
    {
        return mDataModelFile;
    }

    /**
     * Creates the main form as a parent of all controls in this Composite.
     */
    private void createMainForm()
    {
        // Zero margins except a 5 pixel top margin above the form body.
        GridLayout gridLayout = new GridLayout();
        SWTUtils.resetMarginsGridLayout(gridLayout);
        gridLayout.marginTop = 5;

        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.horizontalIndent = 0;
        gridData.verticalIndent = 0;
        mMainForm = mFormToolkit.createForm(this);
        mMainForm.setLayoutData(gridData);
        mMainForm.getBody().setLayout(gridLayout);

        String formTitle = Messages.getString("data-mapping-editor-title");
        mMainForm.setText(formTitle);

        Image formImage = DataMappingPlugin.getImage("icons/datamapping.gif");
        mMainForm.setImage(formImage);

        FormColors colors = mFormToolkit.getColors();

        Color top = colors.getColor(IFormColors.H_GRADIENT_END);
        Color bot = colors.getColor(IFormColors.H_GRADIENT_START);
        // Title background is a vertical gradient between the toolkit's header gradient colors,
        // with the switch at 100 percent.
        mMainForm.setTextBackground(new Color[]
        {
            top, bot
        }, new int[]
        {
            100
        }, true);

    }

    /**
     * Creates the Main Form as a single column that contains the data model and
     * Source model composites.
     * 
     * @param parent
     *            Parent composite
     */
    private void createSashFormDataAndSourceModel(Composite parent)
    {
        // Takes all free space in both directions, so the trees grow with the editor.
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);

        GridLayout gridLayout = new GridLayout();
        SWTUtils.resetMarginsGridLayout(gridLayout);

        // Horizontal sash places its children side by side in creation order.
        mSashFormDataAndSourceModel = new SashForm(parent, SWT.HORIZONTAL | SWT.SMOOTH);
        mSashFormDataAndSourceModel.setLayout(gridLayout);
        mSashFormDataAndSourceModel.setLayoutData(gridData);
    }

    private void createSashFormXPathAndFilter(Composite parent)
    {
        // Fills the width but keeps its natural height, so the trees above get the extra vertical
        // space.
        GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);

        GridLayout gridLayout = new GridLayout();
        SWTUtils.resetMarginsGridLayout(gridLayout);

        mSashFormFormXPathAndFilter = new SashForm(parent, SWT.HORIZONTAL | SWT.SMOOTH);
        mSashFormFormXPathAndFilter.setLayout(gridLayout);
        mSashFormFormXPathAndFilter.setLayoutData(gridData);
    }

    /**
     * Creates the Composite holding data model related composites.
     * 
     * @param parent
     *            Parent Composite
     */
    private void createDataModelComposite(Composite parent)
    {
        // Column count shared with createDataModelCompositeControls, where full-width rows span
        // all three columns.
        final int columns = 3;
        mCompositeDataModel = mFormToolkit.createComposite(parent);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        GridLayout layout = new GridLayout();

        mCompositeDataModel.setLayoutData(gridData);
        mCompositeDataModel.setLayout(layout);

        String sectionTitle = Messages.getString("data-model-title");
        GridData sectionGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        mDataModelSectionComposite = SWTUtils.createSection(mCompositeDataModel, mFormToolkit, sectionTitle,
            ExpandableComposite.TITLE_BAR, sectionGridData);
        GridLayout sectionGridLayout = new GridLayout();
        sectionGridLayout.numColumns = columns;
        SWTUtils.resetMarginsGridLayout(sectionGridLayout);
        mDataModelSectionComposite.setLayout(sectionGridLayout);

        // Fills the section with the file entry row and the data model tree.
        createDataModelCompositeControls(mDataModelSectionComposite, columns);
    }

    /**
     * Creates controls of Data Model Composite.
     * 
     * @param parent
     *            parent Composite, not null
     */
    private void createDataModelCompositeControls(Composite parent, final int columns)
    {
        // empty cell
        Label labelFill = new Label(parent, SWT.NONE);
        // Zero-height filler label spanning all columns, leaving a full empty first row.
        GridData fillLayoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        fillLayoutData.heightHint = 0;
        fillLayoutData.horizontalSpan = columns;
        labelFill.setLayoutData(fillLayoutData);

        // Row for the data model file and root path selection.
        createDataModelSource(parent);

        GridData gridDataCompositeEditor = new GridData(SWT.FILL, SWT.FILL, true, true);

        gridDataCompositeEditor.verticalIndent = 0;
        gridDataCompositeEditor.horizontalSpan = columns;
        // Label provider whose font and color depend on rules and on which tree has focus.
        DataModelTreeContentProvider dataModelTreeContentProvider = new DataModelTreeContentProvider()
            {
                @Override
                public Font getFont(Object element)
                {
                    // Bold marks linked nodes; italic marks nodes with children whose own rule
                    // copies the subtree.
                    boolean bold = false;
                    boolean italic = false;
                    if (element instanceof DataModelNode)
                    {
                        DataModelNode node = (DataModelNode) element;
                        DataMappingRule rule = getRule(node);

                        boolean treeViewerDataModelFocused =
                            mDataModelContentComposite.getTreeViewer().equals(mTreeViewerFocused);
                        // With the data model tree focused, every node that has a rule is bold;
                        // otherwise only nodes the selected source node maps to are bold.
                        if (treeViewerDataModelFocused)
                        {
                            // Data model tree has focus.
                            // if has a rule, is active.
                            if (rule != null)
                            {
                                bold = true;
                            }
                        }
                        else
                        {
                            // Data model tree doesn't have focus.
                            // If selected node in Source model has a link with
                            // selected data node in Data model,
                            // the Data model is active, too.
                            if (mReferrencedDataModelNodeList.contains(node))
                            {
                                bold = true;
                            }
                        }
                        // Italic needs children, a rule and copy subtree on that rule; a leaf is
                        // never italic.
                        if ((node.getChildLength() > 0) && (rule != null)
                            && rule.isCopySubtree())
                        {
                            italic = true;
                        }
                    }

                    Font font = SWTUtils.getDialogFont(bold, italic);
                    return font;
                }

                // Nodes below an ancestor whose rule copies the subtree are drawn dark gray; a
                // null return keeps the default color.
                public Color getForeground(Object element)
                {
                    if (element instanceof DataModelNode)
                    {
                        boolean isCopyOfSubtree = false;
                        DataModelNode node = (DataModelNode) element;
                        
                        // Check if node is from copied subtree
                        for (node = node.getParentNode(); node != null; node = node.getParentNode())
                        {
                            DataMappingRule rule = getRule(node);
                            if ((rule != null) && rule.isCopySubtree())
                            {
                                isCopyOfSubtree = true;
                                break;
                            }
                        }
                        
                        if (isCopyOfSubtree)
                        {
                            return SystemColor.DARK_GRAY;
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
        // Content composite showing the data model tree; the two providers above decide fonts and
        // colors.
        mDataModelContentComposite =
            new DataModelContentComposite<>(parent, mDataMappingEditor, mFormToolkit, dataModelTreeContentProvider,
                null);
        mDataModelContentComposite.setLayoutData(gridDataCompositeEditor);
        // Structure editing is switched off on this page.
        mDataModelContentComposite.disableEditing();

        // Only node removal matters here: the removed node's entry is dropped from the mapping
        // cache.
        mDataModelContentComposite.addDataModelEditorCompositeListener(new IDataModelEditorCompositeListener()
            {

                @Override
                public void nodeRemoved(IDataModelNodeHolder node)
                {
                    mMappingMap.remove(node.getNode());
                }

                @Override
                public void nodeRenamed(IDataModelNodeHolder node)
                {
                }

                @Override
                public void nodeAdded(IDataModelNodeHolder parentNode)
                {
                    
                }

                @Override
                public void nodeDescriptionChanged(IDataModelNodeHolder node)
                {
                }

                @Override
                public void nodePropertiesChanged(IDataModelNodeHolder node)
                {
                }
            });

        // Reacts only when the first selected node differs from the last one processed, so
        // repeated events for the same node do not refill the controls; a change to an empty
        // selection is also processed.
        mDataModelContentComposite.addTreeSelectionListener(new ISelectionChangedListener()
            {
                @Override
                public void selectionChanged(SelectionChangedEvent event)
                {
                    ISelection selection = event.getSelection();
                    DataModelNode dataModelNode = (DataModelNode) ((IStructuredSelection) selection).getFirstElement();
                    if ((mDataModelLastSelectedNode == null)
                        || (!mDataModelLastSelectedNode.equals(dataModelNode)))
                    {
                        mDataModelLastSelectedNode = dataModelNode;
                        onDataModelSelectionChanged();
                    }
                }
            });

        // Focus gain resets the last node so the next selection event is processed, records this
        // tree as focused and redraws it, since the bold rule depends on focus.
        mDataModelContentComposite.addTreeFocusListener(new FocusListener()
            {
                @Override
                public void focusGained(FocusEvent e)
                {
                    mDataModelLastSelectedNode = null;
                    mTreeViewerFocused = mDataModelContentComposite.getTreeViewer();
                    mDataModelContentComposite.refreshTree();
                }

                @Override
                public void focusLost(FocusEvent e)
                {
                }
            });

        // The page receives drops on the data model tree; data nodes cannot be dropped onto it and
        // computed nodes cannot be dragged, and the validator allows only nodes whose xpath may be
        // modified.
        DataModelDND dataModelDND = mDataModelContentComposite.getDataModelDND();
        if (dataModelDND != null)
        {
            dataModelDND.addListener(this);

            dataModelDND.setDisableDropDataModelNode(true);
            dataModelDND.setDisableDragComputedDataModelNode(true);
            dataModelDND.setDataModelValidator(new DataModelDNDValidator());
        }

    }

    /**
     * Entry row labelled with the data model file; a change reads file and path from the entry's
     * data and switches the model.
     */
    private void createDataModelSource(Composite parent)
    {
        String label = Messages.getString("LABEL_DATA_MODEL_FILE") + ": ";
        mDataModelFileEntry = new DataModelSelectionEntry(parent, mFormToolkit, label);
        mDataModelFileEntry.setFileSelectionChangeListener(new FileSelectionChangeListener()
            {
                @Override
                public void fileSelectionChanged(boolean fromDialog)
                {
                    DataProviderDialogData providerDialogData = mDataModelFileEntry.getData();
                    String filename = providerDialogData.getDataModelFile();
                    String path = providerDialogData.getDataModelPath();
                    // Switching the data model clears all rules of the mapping model.
                    onDataModelFileChange(filename, path);
                }
            });
    }

    /**
     * Finds the nearest ancestor that has a rule, starting at the parent, and stores it with its
     * xpath as the context; for a node C under B under A with a rule only on A, the context is A.
     * Returns false with a null context and empty xpath when there is none or the node is null.
     */
    private boolean findContext(DataModelNode node, MappingData mappingData)
    {
        if (node != null)
        {
            for (DataModelNode nodeI = node.getParentNode(); nodeI != null; nodeI = nodeI.getParentNode())
            {
                DataMappingRule rule = getRule(nodeI);
                if (rule != null)
                {
                    String resolveXPath = rule.getXPath();
                    mappingData.context = nodeI;
                    mappingData.contextXPath = resolveXPath;
                    return true;
                }
            }
        }
        mappingData.context = null;
        mappingData.contextXPath = "";
        return false;
    }

    /**
     * The node's own rule xpath, or an empty string when it has no rule.
     */
    private String resolveXPath(DataModelNode node)
    {
        String xpath;
        DataMappingRule rule = getRule(node);
        if (rule != null)
        {
            xpath = rule.getXPath();
        }
        else
        {
            xpath = "";
        }
        return xpath;
    }

    /**
     * Changes current data model.
     * 
     * @param filename
     *            Filename of new data model
     * @param rootPath
     *            Path describing data model root.
     */
    private void changeDataModel(String filename, String rootPath)
    {
        // The old document provider is disconnected first so its listener no longer reacts to the
        // previous file.
        if (mDataModelElementStateListener != null)
        {
            disconnectDataModelDocumentProvider();
            mDataModelElementStateListener = null;
        }

        DataModelNode dataModelOrigin = null;

        // An empty or null file name clears the model; otherwise the file is loaded from the
        // workspace.
        if (!StringUtilities.isEmpty(filename))
        {
            IFile file = WorkspaceResourceUtils.getFile(filename);
            IResourceProvider workbenchResourceProvider = CommonPlugin.getWorkbenchResourceProvider();

            try
            {
                // Each of the four load errors is logged and shown in a message box, and the
                // method returns before any field or the tree input is replaced.
                dataModelOrigin = DataModelLoader.loadDataModel(file, workbenchResourceProvider);
            }
            catch (CoreException e)
            {
                CommonPlugin.logError(getClass(), "Error reading data model " + filename + ": " + e.getMessage(), e);
                CommonPlugin.errorMessage(getClass(), Messages.getString(
                    "DataMappingEditorPage_errorMessageTitle"), e.getLocalizedMessage());
                return;
            }
            catch (IOException e)
            {
                CommonPlugin.logError(getClass(), "Error reading data model " + filename + ": " + e.getMessage(), e);
                CommonPlugin.errorMessage(getClass(), Messages.getString(
                    "DataMappingEditorPage_ioErrorMessageTitle"), e.getLocalizedMessage());
                return;
            }
            catch (SAXException e)
            {
                CommonPlugin.logError(getClass(), "Error reading data model " + filename + ": " + e.getMessage(), e);
                CommonPlugin.errorMessage(getClass(), Messages.getString(
                    "DataMappingEditorPage_parseErrorMessageTitle"), e.getLocalizedMessage());
                return;
            }
            catch (ProviderException e)
            {
                CommonPlugin.logError(getClass(), "Error reading data model " + filename + ": " + e.getMessage(), e);
                CommonPlugin.errorMessage(getClass(), Messages.getString(
                    "DataMappingEditorPage_ioErrorMessageTitle"), e.getLocalizedMessage());
                return;
            }
            

            mDataModelBase = dataModelOrigin;
            // resolveRootNode returns null for a path that does not exist in the model, which
            // leaves the tree without input.
            mDataModelUsed = resolveRootNode(mDataModelBase, rootPath);

            mDataModelContentComposite.setInput(mDataModelUsed);

            mDataModelData.setDataModelFile(filename);
            mDataModelData.setDataModelPath(rootPath);

            // Shows file name and path in the entry's text.
            refreshTextDataModelFile();

            mDataModelFile = file;
            // Editor input used below to connect the document provider to the new file.
            mDataModelEditorInput = new FileEditorInput(file);
        }
        else
        {
            mDataModelBase = null;
            mDataModelUsed = null;

            mDataModelContentComposite.setInput(null);
            mDataModelData.setDataModelFile(null);
            mDataModelData.setDataModelPath(null);

            refreshTextDataModelFile();

            mDataModelFile = null;
            mDataModelEditorInput = null;
        }

        // Called in both branches; connectDataModelDocumentProvider does nothing when the editor
        // input is null.
        connectDataModelDocumentProvider();
    }

    /**
     * Updates textbox with dialog data.
     */
    private void refreshTextDataModelFile()
    {
        // Entry text is built from the stored file name and path.
        String text = mDataModelData.toText();
        mDataModelFileEntry.setDefaultEditValue(text);
    }

    /**
     * Resolves data model node by path.
     * 
     * @param dataModel
     *            Root data model node
     * @param rootPath
     *            Path from root
     * @return Instance of DataModelNode, null if bad path.
     */
    private DataModelNode resolveRootNode(DataModelNode dataModel, String rootPath)
    {
        // An empty path selects the whole model; a leading slash is dropped, the first segment
        // must equal the root's name, and every further segment must name a child. For
        // "/Order/Items" under a root named Order the child Items is returned; any mismatch
        // returns null, and a path of only "/" yields null.
        if (StringUtilities.isEmpty(rootPath))
        {
            return dataModel;
        }

        DataModelNode node = null;

        String token = null;

        if (rootPath.startsWith("/"))
        {
            rootPath = rootPath.substring(1);
        }

        for (StringTokenizer stringTokenizer = new StringTokenizer(rootPath, "/"); stringTokenizer.hasMoreTokens();)
        {
            token = stringTokenizer.nextToken();
            // First segment is checked against the root itself rather than looked up as a child.
            if (node == null)
            {
                if (dataModel.getName().equals(token))
                {
                    node = dataModel;
                }
                else
                {
                    return null;
                }
                continue;
            }

            DataModelNode child = node.getChildByName(token);
            if (child == null)
            {
                return null;
            }
            node = child;
        }
        return node;
    }

    /**
     * Creates the Composite holding data source related composites.
     * 
     * @param parent
     *            Parent Composite
     */
    private void createSourceModelComposite(Composite parent)
    {
        // Source model pane: a section with a two-column grid.
        mCompositeSourceModelMain = mFormToolkit.createComposite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);

        mCompositeSourceModelMain.setLayoutData(gridData);
        mCompositeSourceModelMain.setLayout(gridLayout);

        String sectionTitle = Messages.getString("source-model-title");
        GridData sectionGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        Composite sectionComposite =
            SWTUtils.createSection(mCompositeSourceModelMain, mFormToolkit, sectionTitle,
                ExpandableComposite.TITLE_BAR, sectionGridData);
        GridLayout sectionGridLayout = new GridLayout(2, false);
        SWTUtils.resetMarginsGridLayout(sectionGridLayout);
        sectionComposite.setLayout(sectionGridLayout);

        createSourceModelCompositeControls(sectionComposite);
    }

    /**
     * Creates controls of Source model Composite.
     * 
     * @param parent
     *            parent Composite, not null
     */
    private void createSourceModelCompositeControls(Composite parent)
    {
        // Read once while building, for the initial state of the JSON root checkbox.
        DataMappingModel dataMappingModel = getDataMappingModel();

        // Full-width rows span this many columns.
        int parentNumColumns = ((GridLayout)parent.getLayout()).numColumns;
        
        String label = Messages.getString("LABEL_SOURCE_MODEL_FILE");
        // Selection composite limited to the four listed data source definition ids; its settings
        // are kept in the page properties under the given prefix.
        mDataSourceSelectionComposite =
            new DataSourceSelectionComposite(parent, SWT.NONE, mFormToolkit, label + ": ", mDataMappingProperties,
                DATA_SOURCE_SELECTION_PREFIX, new String[]
                    {
                        "de.dorrevia.mtext.workbench.datamapping.FileDataSourceDefinition",
                        "de.dorrevia.mtext.workbench.datamapping.CSVDataSourceDefinition",
                        "de.dorrevia.mtext.workbench.datamapping.JSONDataSourceDefinition",
                        "de.dorrevia.mtext.workbench.datamapping.JSONSchemaDataSourceDefinition"
                    });
        GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gd.horizontalSpan = parentNumColumns;
        mDataSourceSelectionComposite.setLayoutData(gd);

        // Any configuration change reloads the source model and marks the editor dirty.
        mDataSourceSelectionComposite.addConfigChangedListener(new ConfigChangedListener()
            {
                @Override
                public void configChanged()
                {
                    doDataSourceSelectionChanged();
                }
            });

        // Visible only for JSON sources; refreshSourceModel shows or hides it.
        mButtonAlwaysAddJsonRootElement =
            mFormToolkit.createButton(parent,
                Messages.getString("DataMappingEditor.AlwaysAddJsonRootElement.Label"), SWT.CHECK);
        GridData alwaysAddRootElementGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
        alwaysAddRootElementGridData.horizontalSpan = parentNumColumns;
        mButtonAlwaysAddJsonRootElement.setLayoutData(alwaysAddRootElementGridData);

        mButtonAlwaysAddJsonRootElement.setSelection(dataMappingModel.isAlwaysAddJsonRootElement());

        // Toggling the option stores it and moves absolute xpaths into or out of an added "/root"
        // element, then reloads the source model.
        mButtonAlwaysAddJsonRootElement.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    boolean newAlwaysAddJsonRootElement = mButtonAlwaysAddJsonRootElement.getSelection();
                    DataMappingModel dataMappingModelEvent = getDataMappingModel();
                    boolean currentAlwaysAddJsonRootElement = dataMappingModelEvent.isAlwaysAddJsonRootElement();
                    // No change to the stored flag means nothing to do.
                    if (newAlwaysAddJsonRootElement == currentAlwaysAddJsonRootElement)
                    {
                        return;
                    }

                    dataMappingModelEvent.setAlwaysAddJsonRootElement(newAlwaysAddJsonRootElement);

                    SourceModel sourceModel = getSourceModel();
                    boolean jsonRootElementAdded = sourceModel.isJsonRootElementAdded();
                    boolean jsonRootElementAddedManually = sourceModel.isJsonRootElementAddedManually();

                    final String rootXPathPrefix = "/root";
                    String rootXPathPrefixSearch = rootXPathPrefix + "/";
                    // Turning on while the model has no root element yet: without a source root,
                    // every absolute rule xpath not yet under "/root/" gets the prefix, so
                    // "/items/item" becomes "/root/items/item"; empty and relative xpaths stay.
                    // With a source root only the root is prefixed, "/items" becoming
                    // "/root/items".
                    if (newAlwaysAddJsonRootElement && !jsonRootElementAddedManually && !jsonRootElementAdded)
                    {
                        String sourceRootXPath = dataMappingModelEvent.getSourceRootXPath();
                        if (StringUtilities.isEmpty(sourceRootXPath))
                        {
                            DataMappingRules rules = dataMappingModelEvent.getRules();
                            Collection<DataMappingRule> ruleCollection = rules.rules();
                            for (DataMappingRule dataMappingRule : ruleCollection)
                            {
                                String xPath = dataMappingRule.getXPath();
                                if (StringUtilities.isEmpty(xPath))
                                {
                                    continue;
                                }
                                if (!xPath.startsWith("/"))
                                {
                                    continue;
                                }
                                if (xPath.startsWith(rootXPathPrefixSearch))
                                {
                                    continue;
                                }

                                String newXPath = rootXPathPrefix + xPath;
                                dataMappingRule.setXPath(newXPath);
                            }
                        }
                        else
                        {
                            sourceRootXPath = rootXPathPrefix + sourceRootXPath;
                            dataMappingModelEvent.setSourceRootXPath(sourceRootXPath);
                            refreshSourceRootPath();
                        }

                        // Reloads with the new flag and marks the editor dirty.
                        doDataSourceSelectionChanged(true);
                    }
                    else if (!newAlwaysAddJsonRootElement && jsonRootElementAddedManually)
                    {
                        String sourceRootXPath = dataMappingModelEvent.getSourceRootXPath();
                        if (StringUtilities.isEmpty(sourceRootXPath))
                        {
                            DataMappingRules rules = dataMappingModelEvent.getRules();
                            Collection<DataMappingRule> ruleCollection = rules.rules();
                            for (DataMappingRule dataMappingRule : ruleCollection)
                            {
                                String xPath = dataMappingRule.getXPath();
                                if (StringUtilities.isEmpty(xPath))
                                {
                                    continue;
                                }
                                if (!xPath.startsWith(rootXPathPrefixSearch))
                                {
                                    continue;
                                }

                                String newXPath = xPath.substring(rootXPathPrefix.length());
                                dataMappingRule.setXPath(newXPath);
                            }
                        }
                        else
                        {
                            // With a source root only the root path is stripped, and only when it
                            // lies under "/root/".
                            if (sourceRootXPath.startsWith(rootXPathPrefixSearch))
                            {
                                sourceRootXPath = sourceRootXPath.substring(rootXPathPrefix.length());
                                dataMappingModelEvent.setSourceRootXPath(sourceRootXPath);
                                refreshSourceRootPath();
                            }
                        }

                        doDataSourceSelectionChanged(true);
                    }
                    else
                    {
                        // In the other combinations only the stored flag changed, so the editor is
                        // just notified.
                        fireChanged(IDataModelEditor.NodeChangeType.GENERAL);
                    }
                    
                    // Reselecting the data node refills the detail controls with the rewritten
                    // xpaths.
                    reselectDataModelViewer();
                }
            });

        String labelSourceRootPath = Messages.getString("LABEL_SOURCE_ROOT_PATH");
        mFormToolkit.createLabel(parent, labelSourceRootPath + ": ", SWT.NONE);
        // The clear button removes the source root, which also recalculates the absolute rule
        // xpaths.
        mTextSourceRootPath = SWTUtils.createTextWithClearButton(parent, mFormToolkit, TEXT_STYLE, new Runnable()
            {

                @Override
                public void run()
                {
                    setSourceRootPath(null);
                }
            });

        // Two columns: the source tree on the left and the vertical button bar on the right.
        Composite compositeTreeButton = mFormToolkit.createComposite(parent);
        GridLayout gridLayoutCompositeTreeButton = new GridLayout(2, false);
        SWTUtils.resetMarginsGridLayout(gridLayoutCompositeTreeButton);
        GridData gridDataCompositeTreeButton = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridDataCompositeTreeButton.horizontalSpan = parentNumColumns;
        compositeTreeButton.setLayout(gridLayoutCompositeTreeButton);
        compositeTreeButton.setLayoutData(gridDataCompositeTreeButton);

        // Virtual single-selection tree with both scroll bars.
        Tree tree = mFormToolkit.createTree(compositeTreeButton, SWT.VIRTUAL | TREE_STYLE);
        GridData gridDataTree = new GridData(SWT.FILL, SWT.FILL, true, true);

        tree.setLayoutData(gridDataTree);
        tree.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    onSourceModelSelected();
                }
            });
        // Focus gain marks this tree as focused, redraws it because bold then means "mapped", and
        // reprocesses the current selection.
        tree.addFocusListener(new FocusListener()
            {
                @Override
                public void focusGained(FocusEvent e)
                {
                    mTreeViewerFocused = mTreeViewerSourceModel;
                    mTreeViewerSourceModel.refresh();
                    onSourceModelSelected();
                }

                @Override
                public void focusLost(FocusEvent focusevent)
                {
                }
            });
        mTreeViewerSourceModel = new TreeViewer(tree);

        SourceModelTreeContentProvider templateTreeContentProvider = new SourceModelTreeContentProvider()
            {

                // True when a source root is set and the node is neither the root nor below it;
                // with root "/a/b", "/a/b/c" is inside while "/a/bc" and the ancestor "/a" are
                // outside.
                private boolean isOutOfSubtreeRoot(SourceModelNode node)
                {
                    DataMappingModel dataMappingModelEvent = getDataMappingModel();
                    if (dataMappingModelEvent == null)
                    {
                        return false;
                    }

                    String sourceRootXPath = dataMappingModelEvent.getSourceRootXPath();
                    if (StringUtilities.isEmpty(sourceRootXPath))
                    {
                        return false;
                    }

                    String nodePath = node.getPath();
                    boolean containsSubNode =
                        sourceRootXPath.equals(nodePath) || nodePath.startsWith(sourceRootXPath + "/");
                    return !containsSubNode;
                }

                // Focused: every node some data node maps to is bold. Not focused: only the node
                // referenced by the selected data node is bold. Nodes outside the source root are
                // italic.
                @Override
                public Font getFont(Object element)
                {
                    boolean bold = false;
                    boolean italic = false;
                    if ((element != null) && element instanceof SourceModelNode)
                    {
                        SourceModelNode node = (SourceModelNode) element;

                        boolean treeViewerSourceModelFocused =
                            mTreeViewerSourceModel.equals(mTreeViewerFocused);

                        if (treeViewerSourceModelFocused)
                        {
                            boolean containsValue = mMappingMap.isContainsValue(node);
                            if (containsValue)
                            {
                                bold = true;
                            }
                        }
                        else
                        {
                            if (element.equals(mReferrencedSourceModelNode))
                            {
                                bold = true;
                            }
                        }

                        if (isOutOfSubtreeRoot(node))
                        {
                            italic = true;
                        }
                    }
                    // Keeps the provider's default font when no style applies.
                    if (bold || italic)
                    {
                        return SWTUtils.getDialogFont(bold, italic);
                    }
                    else
                    {
                        return super.getFont(element);
                    }
                }

                // Nodes outside the source root are gray; null keeps the default color.
                @Override
                public Color getForeground(Object element)
                {
                    Color result = null;
                    if ((element != null) && element instanceof SourceModelNode)
                    {
                        SourceModelNode node = (SourceModelNode) element;
                        if (isOutOfSubtreeRoot(node))
                        {
                            result = SystemColor.GRAY;
                        }
                    }
                    return result;
                }
            };
        mTreeViewerSourceModel.setContentProvider(templateTreeContentProvider);
        mTreeViewerSourceModel.setLabelProvider(templateTreeContentProvider);

        mTreeViewerSourceModel.getControl().addKeyListener(new KeyAdapter()
            {

                // Ctrl+Alt plus a digit expands the tree to that many levels, so Ctrl+Alt+3 shows
                // three levels.
                public void keyPressed(KeyEvent e)
                {
                    if (((e.stateMask & SWT.CTRL) != 0) && (e.stateMask & SWT.ALT) != 0)
                    {
                        if (e.character <= '9' && e.character >= '0')
                        {
                            int level = e.character - '0';
                            mTreeViewerSourceModel.expandToLevel(level);
                        }
                    }
                }
            });
        // Add, remove, validate, root path, expand and collapse buttons beside the tree.
        createSourceButtonsComposite(compositeTreeButton);
        
        // Initial load without marking the editor dirty.
        doDataSourceSelectionChanged(false);
    }

    /**
     * Fired when selected node in Source model has changed.
     */
    protected void onSourceModelSelected()
    {
        // Set while the source tree drives the update, so setReferrencedSourceModelNode, reached
        // through the data model selection, does not reselect in the source tree and loop back
        // here.
        mSourceTreeUpdating = true;
        try
        {
            setTreeActionsAvailability();

            // Rebuilt from the cache's reverse lookup; the data tree uses it to make those nodes
            // bold while it lacks focus.
            mReferrencedDataModelNodeList.clear();
            SourceModelNode node = getSelectedNode();
            
            DataModelNode dataModelNode = null;
            if (node != null)
            {
                List<DataModelNode> sourceModelNodeList = mMappingMap.get((SourceModelNode) node);
                mReferrencedDataModelNodeList.addAll(sourceModelNodeList);

                DataModelNode selectionNode = mDataModelContentComposite.getSelectionNode();
                // Moves the data selection to the first mapped node only when the current data
                // selection is not already one of them, so a user's choice among several mapped
                // nodes is kept.
                if ((sourceModelNodeList != null && !sourceModelNodeList.isEmpty()) &&
                        !sourceModelNodeList.contains(selectionNode))
                {
                    dataModelNode = sourceModelNodeList.get(0);                    
                }
            }

            if (dataModelNode != null)
            {
                mDataModelContentComposite.setSelection(dataModelNode);
            }

            // Redraw so the bold fonts follow the new list.
            mDataModelContentComposite.refreshTree();
        }
        finally
        {
            mSourceTreeUpdating = false;
        }
    }

    private void doDataSourceSelectionChanged()
    {
        doDataSourceSelectionChanged(true);
    }
    
    /**
     * Reloads the source model from the selection composite, applying the JSON root option and,
     * when rules exist, the mapping model's namespaces; with no rules null is passed instead.
     */
    private void doDataSourceSelectionChanged(boolean markDirty)
    {
        DataMappingModel dataMappingModel = getDataMappingModel();
        boolean alwaysAddJsonRootElement = dataMappingModel.isAlwaysAddJsonRootElement();
        Map<String, String> namespaces = null;
        boolean rulesEmpty = getDataMappingModel().getRules().isEmpty();
        if (!rulesEmpty)
        {
            namespaces = dataMappingModel.getNamespaces();
        }

        // Clears the tree before loading so the old input is not shown while the new model loads.
        mTreeViewerSourceModel.setInput(null);

        DataMappingUtils.LoadSourceModelResult result =
            DataMappingUtils.loadSourceModel(mDataSourceSelectionComposite, alwaysAddJsonRootElement,
                namespaces);
        SourceModel sourceModel = result.getSourceModel();

        refreshSourceModel(sourceModel);
        
        // Refills the detail controls, since xpaths now resolve against the new source.
        reselectDataModelViewer();
        
        if (markDirty)
        {
            fireChanged(IDataModelEditor.NodeChangeType.GENERAL);
        }
    }

    /**
     * Only for JSON sources whose model added a root element: a source root of "/Array" or under
     * "/Array/" is rewritten to "/root", otherwise rule xpaths with that prefix are, so
     * "/Array/item" becomes "/root/item". Nothing changes unless isJSONRootElement613Added
     * confirms; returns true when something was rewritten.
     */
    private boolean fixJSONRootElement(SourceModel sourceModel)
    {
        boolean result = false;

        if (sourceModel != null && sourceModel.isJsonSource() && sourceModel.isJsonRootElementAdded())
        {
            String prefix1 = "/Array";
            String newPrefix1 = "/root";

            DataMappingModel dataMappingModel = getDataMappingModel();
            String sourceRootXPath = dataMappingModel.getSourceRootXPath();
            String newSourceRootXPath = null;
            if (!StringUtilities.isEmpty(sourceRootXPath))
            {
                if (sourceRootXPath.equals(prefix1))
                {
                    newSourceRootXPath = newPrefix1;
                }
                else if (sourceRootXPath.startsWith(prefix1 + "/"))
                {
                    newSourceRootXPath = newPrefix1 + sourceRootXPath.substring(prefix1.length());
                }
            }

            // Rules are rewritten only when the source root path did not need it.
            if (newSourceRootXPath == null)
            {
                DataMappingRules rules = dataMappingModel.getRules();
                Collection<DataMappingRule> rulesCol = rules.rules();
                boolean root613resolved = false;
                boolean root613added = false;
                for (Iterator it = rulesCol.iterator(); it.hasNext();)
                {
                    DataMappingRule dataMappingRule = (DataMappingRule) it.next();
                    String xPath = dataMappingRule.getXPath();

                    String newXPath = null;
                    if (xPath.equals(prefix1))
                    {
                        newXPath = newPrefix1;
                    }
                    else if (xPath.startsWith(prefix1 + "/"))
                    {
                        newXPath = newPrefix1 + xPath.substring(prefix1.length());
                    }
                    if (newXPath == null)
                    {
                        continue;
                    }

                    // Checked at most once and only when some rule actually matches the prefix,
                    // because the check creates a data source and parses its JSON.
                    if (!root613resolved)
                    {
                        root613added = isJSONRootElement613Added();
                        root613resolved = true;
                    }
                    if (root613added)
                    {
                        dataMappingRule.setXPath(newXPath);
                        result = true;
                    }
                }
            }
            else
            {
                // Source root rewritten only after the same check.
                if (isJSONRootElement613Added())
                {
                    dataMappingModel.setSourceRootXPath(newSourceRootXPath);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Creates the buttons for adding and removing elements from Data Model and for validation model, correcting rules.
     * 
     * @param parent
     *            The parent Composite, not null.
     */
    private void createSourceModelButtons(Composite parent)
    {
        // Order of creation is the top-to-bottom order in the vertical button bar.
        createButtonAdd(parent);
        createButtonRemove(parent);
        createButtonValidate(parent);
        createButtonSetRootPath(parent);
        createButtonExpandAll(parent);
        createButtonCollapseAll(parent);
    }

    /**
     * Creates the composite with controls for xpath editing.
     * 
     * @param parent
     *            The parent Composite, not null.
     */
    private void createXPathComposite(Composite parent)
    {

        // Mapping detail section, expandable, fills the width and keeps its natural height.
        Composite composite = createComposite(parent);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        String sectionTitle = Messages.getString("data-mapping-title");
        GridData sectionGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        Composite sectionComposite =
            SWTUtils.createSection(composite, mFormToolkit, sectionTitle,
                ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED | ExpandableComposite.TWISTIE,
                sectionGridData);
        GridLayout sectionCompositeLayout = new GridLayout();
        GridData sectionCompositeGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        sectionComposite.setLayoutData(sectionCompositeGridData);
        sectionComposite.setLayout(sectionCompositeLayout);
        // Context, xpath, absolute xpath, flags, sort and submapping rows.
        createCompositeDataMappingXPath(sectionComposite);
        paintBordersFor(sectionComposite);
    }

    /**
     * Filter section with the xpath segment tree and the detail editor side by side in a sash.
     */
    private void createXPathFilterComposite(Composite parent)
    {
        Composite composite = createComposite(parent);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        
        Composite sectionComposite =
                SWTUtils.createSection(composite, mFormToolkit, Messages
                    .getString("DataMappingEditorPage.FILTER_SECTION"),
                    ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED | ExpandableComposite.TWISTIE,
                    new GridData(SWT.FILL, SWT.FILL, true, true));
        GridData sectionCompositeGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        sectionComposite.setLayoutData(sectionCompositeGridData);
        GridLayout sectionCompositeLayout = new GridLayout();
        SWTUtils.setHorizontalMarginsGridLayout(sectionCompositeLayout, 0);
        sectionComposite.setLayout(sectionCompositeLayout);

        SashForm sashForm = new SashForm(sectionComposite, SWT.HORIZONTAL | SWT.SMOOTH);
        GridLayout gridLayout = new GridLayout(2, false);
        SWTUtils.resetMarginsGridLayout(gridLayout);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        sashForm.setLayout(gridLayout);
        sashForm.setLayoutData(gridData);

        createXPathFilterTree(sashForm);

        createXPathFilterDetailComposite(sashForm);
    }

    /**
     * Creates tree for editing xpath.
     */
    private void createXPathFilterTree(Composite parent)
    {
        // Tree showing the segments of the current xpath, one node per step.
        Tree tree = mFormToolkit.createTree(parent, SWT.FLAT);
        mXPathFilterTreeViewer = new TreeViewer(tree);
        GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true);
        tree.setLayoutData(gridData);

        PathModelTreeContentProvider contentProvider = new PathModelTreeContentProvider()
            {
                @Override
                public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
                {
                    // Any new input hides the detail editor, since its node belonged to the old
                    // path.
                    showFilterDetail(false);
                }
            };
        mXPathFilterTreeViewer.setContentProvider(contentProvider);
        mXPathFilterTreeViewer.setLabelProvider(contentProvider);

        // Post-selection listener shows or hides the detail editor for the chosen segment.
        mXPathFilterTreeViewer.addPostSelectionChangedListener(new ISelectionChangedListener()
            {

                @Override
                public void selectionChanged(SelectionChangedEvent event)
                {
                    onSelectedXPathFilterTree();
                }
            });
    }

    /**
     * Shows or hides filter detail.
     * 
     * @param show
     *            true for show, false for hide.
     */
    private void showFilterDetail(boolean show)
    {
        // Detail editor is hidden whenever no editable segment is selected.
        mCompositeFilterDetailComposite.setVisible(show);
    }

    /**
     * Refreshes contained controls after selecting filter tree.
     */
    private void onSelectedXPathFilterTree()
    {
        // Stores the chosen segment before the detail editor reads it.
        mSelectedFilterPathModelNode = getSelectedPathFilterModelNode();
        refreshXPathFilterDetail();
    }

    /**
     * Creates filter detail composite.
     * 
     * @param parent
     *            Parent.
     */
    private void createXPathFilterDetailComposite(Composite parent)
    {
        // Holder for the detail editor; its minimum width is 50 pixels.
        Composite composite = mFormToolkit.createComposite(parent);
        GridData compositeLayoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true);
        composite.setLayoutData(compositeLayoutData);
        GridLayout compositeLayout = new GridLayout();
        SWTUtils.resetMarginsGridLayout(compositeLayout);
        composite.setLayout(compositeLayout);
        mCompositeFilterDetailComposite = new FilterDetailComposite(composite, SWT.NONE, mFormToolkit);
        GridData filterDetailCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        compositeLayoutData.minimumWidth = 50;
        mCompositeFilterDetailComposite.setLayoutData(filterDetailCompositeLayoutData);

        // An edited filter condition rebuilds the xpath text from the path model.
        mCompositeFilterDetailComposite.addChangeListener(new FilterDetailComposite.ChangeListener()
            {

                @Override
                public void valueChanged(PathModelNode node, String newFilterCondition)
                {
                    onModifyFilterDetail();
                }
            });
    }

    /**
     * Creates the composite with controls for xpath creation, edit and
     * selection.
     * 
     * @param parent
     *            The parent Composite, not null.
     */
    private void createCompositeDataMappingXPath(Composite parent)
    {
        // Five-column grid: a label plus a control spanning the other four.
        mCompositeDataMappingXPath = mFormToolkit.createComposite(parent, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        mCompositeDataMappingXPath.setLayoutData(gridData);

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 5;
        gridLayout.marginHeight = 5;
        SWTUtils.resetMarginsGridLayout(gridLayout);
        mCompositeDataMappingXPath.setLayout(gridLayout);

        createCompositeDataMappingXPathControls(mCompositeDataMappingXPath);
        paintBordersFor(mCompositeDataMappingXPath);
    }

    /**
     * Creates controls of "Data Mapping" composite.
     * 
     * @param parent
     *            The parent Composite, not null.
     */
    private void createCompositeDataMappingXPathControls(Composite parent)
    {
        // Span for a control after its label, 4 with five columns.
        int hSpanSingleControl = ((GridLayout) parent.getLayout()).numColumns - 1;

        String labelContext = Messages.getString("LABEL_CONTEXT");
        mFormToolkit.createLabel(parent, labelContext + ": ", SWT.NONE);
        mTextDataMappingContext = mFormToolkit.createText(parent, "", TEXT_STYLE);
        // Read-only, shows the absolute xpath of the context ancestor.
        mTextDataMappingContext.setEditable(false);

        GridData gridDataContext = new GridData(SWT.FILL, GridData.CENTER, true, false);
        gridDataContext.horizontalSpan = hSpanSingleControl;
        mTextDataMappingContext.setLayoutData(gridDataContext);

        String labelXPath = Messages.getString("LABEL_XPATH");
        mFormToolkit.createLabel(parent, labelXPath + ": ", SWT.NONE);

        GridData gridDataXPath = new GridData(SWT.FILL, GridData.CENTER, true, false);
        gridDataXPath.horizontalSpan = hSpanSingleControl;

        mTextDataMappingXPath = mFormToolkit.createText(parent, "", TEXT_STYLE);
        mTextDataMappingXPath.setLayoutData(gridDataXPath);
        // Fires for typing and for text set in code alike; onModifyXpath uses the flags to tell
        // them apart.
        mTextDataMappingXPath.addModifyListener(new ModifyListener()
            {
                @Override
                public void modifyText(ModifyEvent e)
                {
                    onModifyXpath();
                }
            });

        String labelAbsoluteXPath = Messages.getString("LABEL_XPATH_ABSOLUTE");
        mFormToolkit.createLabel(parent, labelAbsoluteXPath + ": ", SWT.NONE);

        // Read-only, shows the resolved absolute xpath of the selected node.
        mTextDataMappingAbsoluteXPath = mFormToolkit.createText(parent, "", SWT.READ_ONLY | TEXT_STYLE);
        GridData gridDataTextAbsoluteXPath = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gridDataTextAbsoluteXPath.horizontalSpan = hSpanSingleControl;
        mTextDataMappingAbsoluteXPath.setLayoutData(gridDataTextAbsoluteXPath);

        String labelCopySubTree = Messages.getString("LABEL_COPY_SUBTREE") + ": ";
        mFormToolkit.createLabel(parent, labelCopySubTree, SWT.NONE);
        mCheckboxDataMappingCopySubTree = mFormToolkit.createButton(parent, "", SWT.CHECK);

        GridData gridDataCopySubTree = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gridDataCopySubTree.horizontalSpan = hSpanSingleControl;

        mCheckboxDataMappingCopySubTree.setLayoutData(gridDataCopySubTree);

        // Writes the flag only when the selected node has a rule, then notifies the editor and
        // redraws the tree so italics and gray descendants update.
        mCheckboxDataMappingCopySubTree.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    DataMappingRule rule = getSelectedRule();
                    if (rule != null)
                    {
                        boolean selection = mCheckboxDataMappingCopySubTree.getSelection();
                        rule.setCopySubtree(selection);
                        setTreeActionsAvailability();
                        fireChanged(IDataModelEditor.NodeChangeType.GENERAL);
                        mDataModelContentComposite.refreshTree();
                    }
                }
            });

        String labelPreserveSpaces = Messages.getString("LABEL_PRESERVE_SPACES") + ": ";
        mFormToolkit.createLabel(parent, labelPreserveSpaces, SWT.NONE);
        mCheckboxDataMappingPreserveSpaces = mFormToolkit.createButton(parent, "", SWT.CHECK);

        GridData gridDataPreserveSpaces = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gridDataPreserveSpaces.horizontalSpan = hSpanSingleControl;

        mCheckboxDataMappingPreserveSpaces.setLayoutData(gridDataPreserveSpaces);

        mCheckboxDataMappingPreserveSpaces.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    DataMappingRule rule = getSelectedRule();
                    if (rule != null)
                    {
                        boolean preserveSpaces = mCheckboxDataMappingPreserveSpaces.getSelection();
                        rule.setPreserveSpaces(preserveSpaces);

                        // Turning preserve spaces on resets copy subtree for the node through
                        // DataMappingUtils.
                        if (preserveSpaces)
                        {
                            DataModelNode selectedDataModelNode = getSelectedDataModelNode();
                            resetCopySubtree(selectedDataModelNode);
                        }

                        fireChanged(IDataModelEditor.NodeChangeType.GENERAL);
                        mDataModelContentComposite.refreshTree();
                    }
                }
            });
        createCompositeDataMappingSortControls(parent, hSpanSingleControl);

        // Submapping reference row, span set on its text and button composite.
        mSubmappingRefSelectionEntry =
            new DataMappingSelectionEntry(parent, mFormToolkit, Messages
                .getString("LABEL_SUBMAPPING_REF")
                + ":", true);
        mSubmappingRefSelectionEntry.getTextButtonCompositeLayoutData().horizontalSpan = hSpanSingleControl;
        mSubmappingRefSelectionEntry.setFileSelectionChangeListener(new FileSelectionChangeListener()
            {
                @Override
                public void fileSelectionChanged(boolean fromDialog)
                {
                    IFile submappingRefFile = mSubmappingRefSelectionEntry.getSelectedFile();
                    // Choosing a submapping file clears both checkboxes before the reference is
                    // applied to the rule.
                    mCheckboxDataMappingCopySubTree.setSelection(false);
                    mCheckboxDataMappingPreserveSpaces.setSelection(false);
                    onSubmapingRefFileChange(submappingRefFile);
                }
            });
    }

    private void createCompositeDataMappingSortControls(Composite parent, int hSpanSingleControl)
    {
        // Sort xpath
        String labelSortXPath = Messages.getString("LABEL_SORT_XPATH");
        mFormToolkit.createLabel(parent, labelSortXPath + ": ", SWT.NONE);

        mTextDataMappingSort = mFormToolkit.createText(parent, "", SWT.READ_ONLY | TEXT_STYLE);
        GridData gridDataSortXPath = new GridData(SWT.FILL, GridData.CENTER, true, false);
        // One column less than usual leaves the last cell for the edit button.
        gridDataSortXPath.horizontalSpan = hSpanSingleControl - 1;
        mTextDataMappingSort.setLayoutData(gridDataSortXPath);

        mButtonSortEdit = mFormToolkit.createButton(parent, "", SWT.NONE);
        mButtonSortEdit.setSelection(false);
        Image imageBrowse = CommonPlugin.getImage("icons/browsebutton_12x12.gif");
        mButtonSortEdit.setImage(imageBrowse);

        GridData gridDataSortXPathBrowseButton = new GridData(GridData.END, GridData.CENTER, false, false);
        mButtonSortEdit.setLayoutData(gridDataSortXPathBrowseButton);

        mButtonSortEdit.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    doEditSortCollection();
                }
            });
    }

    /**
     * Opens the sort dialog on the selected rule; the button is enabled only when that rule
     * exists. The dialog edits a copy, so Cancel leaves the rule unchanged.
     */
    protected void doEditSortCollection()
    {
        DataMappingRule rule = getSelectedRule();
        SortCollection sortCollection = rule.getSortCollection();
        DataMappingModel dataMappingModel = getDataMappingModel();
        DataMappingSortCollectionDialog sortCollectionDialog =
            new DataMappingSortCollectionDialog(CommonPlugin.getActiveShell(), mFormToolkit, sortCollection, getSelectedNode(),
                getSelectedDataModelNode(), dataMappingModel);

        // On OK the rule gets the edited collection, copy subtree is reset for the node, and the
        // text and button states are refreshed before notifying the editor.
        if (sortCollectionDialog.open() == Window.OK)
        {
            SortCollection newSortCollection = sortCollectionDialog.getSortCollection();
            rule.setSortCollection(newSortCollection);
            DataModelNode selectedDataModelNode = getSelectedDataModelNode();
            resetCopySubtree(selectedDataModelNode);

            refreshSortText(newSortCollection);
            setTreeActionsAvailability();

            fireChanged(IDataModelEditor.NodeChangeType.GENERAL);
        }
    }

    protected void onModifyXpath()
    {
        // Handles every change of the xpath text, whether typed or set in code.
        String xPathText = mTextDataMappingXPath.getText();
        DataModelNode selectedDataModelNode = getSelectedDataModelNode();
        // Copy subtree and preserve spaces are usable only with a non-empty xpath.
        boolean enabledControls = !StringUtilities.isEmpty(xPathText);

        mCheckboxDataMappingCopySubTree.setEnabled(enabledControls);
        mCheckboxDataMappingPreserveSpaces.setEnabled(enabledControls);

        // False while showMappingData sets the text, so showing a rule never writes it back; the
        // flag stays false during the nested calls below to stop recursion.
        if (mXPathModifyEnabled)
        {
            mXPathModifyEnabled = false;
            try
            {
                DataMappingRule rule = getRule(selectedDataModelNode);
                // An existing sort collection survives xpath edits; otherwise an empty one is
                // used.
                SortCollection sortCollection = DataMappingRule.SortCollection.emptySortCollection();
                if (rule != null)
                {
                    sortCollection = rule.getSortCollection();
                }

                String dataModelNodePath = DataMappingUtils.getDataModelNodePath(selectedDataModelNode);
                // Writes the rule by node path; copy subtree is true only while
                // doCreateDataModelLink sets the text, and the submapping reference is set to
                // null.
                rule = setRule(dataModelNodePath, xPathText, mCurrentCopySubtree, mPreserveSpaces, null, sortCollection);

                resetCopySubtree(selectedDataModelNode);

                // Refreshes the detail controls; because the flag is false, the xpath text is left
                // as typed.
                onDataModelSelectionChanged();
                fireChanged(IDataModelEditor.NodeChangeType.GENERAL);
                mDataModelContentComposite.refreshTree();
            }
            finally
            {
                mXPathModifyEnabled = true;
            }
        }

        SourceModelNode sourceModelNode = null;

        String absoluteXPath;
        // Resolves the absolute xpath and, through namespace-aware segments, the matching source
        // node, and caches the pair even when no source node matches.
        if (selectedDataModelNode != null)
        {
            absoluteXPath = resolveAbsoluteXPath(selectedDataModelNode);

            List<NodeName> absolutePathNode = resolveAbsoluteXPathSegments(selectedDataModelNode);
            sourceModelNode = resolveSourceNodeByXPath(absolutePathNode);
            mMappingMap.put(selectedDataModelNode, sourceModelNode);
        }
        else
        {
            absoluteXPath = "";
        }

        mTextDataMappingAbsoluteXPath.setText(absoluteXPath);

        // Highlights and selects the matched source node.
        if (sourceModelNode != null)
        {
            setReferrencedSourceModelNode(sourceModelNode);
        }

        // Skipped when the change came from the filter detail editor, so the filter tree keeps its
        // input and selection; otherwise the tree is rebuilt from the new xpath.
        if (mEnabledRefreshXpathFilterControlsAfterModifyXPath)
        {
            mSelectedFilterPathModelNode = null;
            refreshXPathFilterDetail();
            // A null path model leaves the filter tree empty.
            mCurrentPathModel = PathModelNode.valueOf(xPathText);
            if (mCurrentPathModel != null)
            {
                mXPathFilterTreeViewer.setInput(new PathModelInput(mCurrentPathModel));
                mXPathFilterTreeViewer.expandAll();
            }
            else
            {
                mXPathFilterTreeViewer.setInput(null);
            }
        }

        setTreeActionsAvailability();
        
        // Final refresh of the detail controls, guarded so the text it sets does not run this
        // method again.
        if (mXPathModifyEnabled)
        {
            mXPathModifyEnabled = false;
            try
            {
                onDataModelSelectionChanged();
            }
            finally
            {
                mXPathModifyEnabled = true;
            }
        }
    }

    /**
     * Delegates to DataMappingUtils with the current mapping model.
     */
    private void resetCopySubtree(DataModelNode node)
    {
        DataMappingModel dataMappingModel = getDataMappingModel();
        DataMappingUtils.resetCopySubtree(dataMappingModel, node);
    }

    private void refreshXPathFilterDetail()
    {
        // False while refreshXPathFromFilter writes the text, so the detail editor is not rebuilt
        // under the user's edit.
        if (!mEnabledRefreshXpathFilterControlsAfterModifyXPath)
        {
            // refresh after modify other controls on right side of filter
            // editor
            return;
        }

        // Cleared first so a hidden editor keeps no node from the previous path.
        mCompositeFilterDetailComposite.setPathModelNode(null);

        // Segments whose name starts with "." get no detail editor.
        if ((mSelectedFilterPathModelNode != null)
            && !mSelectedFilterPathModelNode.getNodeName().startsWith("."))
        {
            // Source node for the segment, resolved relative to the selected node's context.
            SourceModelNode sourceNodeByXPath = resolveSourceNodeByXPath(mSelectedFilterPathModelNode);
            DataMappingModel dataMappingModel = getDataMappingModel();
            mCompositeFilterDetailComposite.setData(mSelectedFilterPathModelNode, sourceNodeByXPath, dataMappingModel);
            showFilterDetail(true);
        }
        else
        {
            showFilterDetail(false);
        }

    }

    private void onModifyFilterDetail()
    {
        refreshXPathFromFilter();
    }

    private void refreshXPathFromFilter()
    {
        // The detail editor is shown only for a selected segment of the tree built from
        // mCurrentPathModel, so the path model is set here.
        String conditionPath = mCurrentPathModel.getConditionPath();
        if (mEnabledRefreshXpathFilterControlsAfterModifyXPath)
        {
            // Flag cleared so onModifyXpath writes the rule but does not rebuild the filter tree.
            mEnabledRefreshXpathFilterControlsAfterModifyXPath = false;
            try
            {
                // Only the value of the xpath text box is set here.
                // The onModifyXpath is called which calls setRule which fires
                // the change event. So there is no need to fire the change
                // event here, too.
                mTextDataMappingXPath.setText(conditionPath);
            }
            finally
            {
                mEnabledRefreshXpathFilterControlsAfterModifyXPath = true;
            }
        }
    }

    /**
     * Rule of the node in the current mapping model, resolved by DataMappingUtils.
     */
    private DataMappingRule getRule(DataModelNode node)
    {
        DataMappingModel dataMappingModel = getDataMappingModel();
        return DataMappingUtils.getRule(dataMappingModel, node);
    }

    /**
     * Looks the rule up by node path and, when missing, adds one with an empty xpath and both
     * flags off.
     */
    private DataMappingRule getOrCreateRule(DataModelNode node)
    {
        String nodePath = DataMappingUtils.getDataModelNodePath(node);
        DataMappingModel dataMappingModel = getDataMappingModel();
        DataMappingRule rule = dataMappingModel.getRules().findRule(nodePath);
        if (rule == null)
        {
            rule = dataMappingModel.getRules().putRule(nodePath, "", false, false, null, null);
        }
        return rule;
    }

    /**
     * Overload taking the node; the other takes its path.
     */
    private DataMappingRule setRule(DataModelNode node, String xpath, boolean copySubtree, boolean preserveSpaces,
        String submappingRef, DataMappingRule.SortCollection sortCollection)
    {
        DataMappingModel dataMappingModel = getDataMappingModel();
        return DataMappingUtils.setRule(dataMappingModel, node, xpath, copySubtree, preserveSpaces, submappingRef,
            sortCollection);
    }

    private DataMappingRule setRule(String dataModelNodePath, String xpath, boolean copySubtree,
        boolean preserveSpaces, String submappingRef, DataMappingRule.SortCollection sortCollection)
    {
        DataMappingModel dataMappingModel = getDataMappingModel();
        return DataMappingUtils.setRule(dataMappingModel, dataModelNodePath, xpath, copySubtree, preserveSpaces,
            submappingRef, sortCollection);
    }

    /**
     * Null before a source model is loaded or while the tree input is cleared.
     */
    private SourceModel getSourceModel()
    {
        SourceModelInput sourceModelInput = (SourceModelInput) mTreeViewerSourceModel.getInput();
        if (sourceModelInput == null)
        {
            return null;
        }
        return sourceModelInput.getModelRoot();
    }

    /**
     * Refreshes the whole Source model removing all selections.
     * 
     */
    private void refreshSourceModel(SourceModel sourceModel)
    {
        // Rebuilds the source tree for the given model, or leaves it empty for null.
        SourceModelInput sourceModelInput;
        if (sourceModel != null)
        {
            sourceModelInput = new SourceModelInput(sourceModel);
        }
        else
        {
            sourceModelInput = null;
        }

        // Input cleared and refreshed first so no element of the old model remains in the viewer.
        mTreeViewerSourceModel.setInput(null);
        mTreeViewerSourceModel.refresh();

        // Drawing is paused while the new input is set and expanded three levels, then resumed.
        mTreeViewerSourceModel.getTree().setRedraw(false);
        mTreeViewerSourceModel.setInput(sourceModelInput);
        mTreeViewerSourceModel.expandToLevel(3);
        mTreeViewerSourceModel.refresh();
        mTreeViewerSourceModel.getTree().setRedraw(true);
        // Namespaces of the new source replace those in the mapping model.
        loadNamespaces(sourceModel);

        // Cache rebuilt because rule xpaths now resolve against the new tree.
        refreshMappingMap();

        // JSON root checkbox shown only for JSON sources, and the parent laid out again.
        boolean visible = (sourceModel != null) && sourceModel.isJsonSource();
        SWTUtils.setVisibleControl(mButtonAlwaysAddJsonRootElement, visible);
        mButtonAlwaysAddJsonRootElement.getParent().layout();
    }

    /**
     * Replaces, rather than merges, the mapping model's namespaces with those of the source; does
     * nothing when either model is null.
     */
    private void loadNamespaces(SourceModel sourceModel)
    {
        DataMappingModel dataMappingModel = getDataMappingModel();
        if ((dataMappingModel != null) && (sourceModel != null))
        {
            dataMappingModel.getNamespaces().clear();
            Map<String, String> namespaces = sourceModel.getNamespaces();
            dataMappingModel.getNamespaces().putAll(namespaces);
        }
    }

    private void onDataModelFileChange(String filename, String path)
    {
        // A null path is stored as an empty string.
        if (path == null)
        {
            path = "";
        }

        DataMappingModel dataMappingModel = getDataMappingModel();

        // Remove all actual model rules
        dataMappingModel.getRules().clear();
        
        changeDataModel(filename, path);
        dataMappingModel.setDataModelFilename(filename);
        dataMappingModel.setDataModelPath(path);
        mMappingMap.clear();

        mDataModelData.setDataModelFile(filename);
        mDataModelData.setDataModelPath(path);

        // The mapping model was changed above, so the editor is notified.
        fireChanged(IDataModelEditor.NodeChangeType.GENERAL);

        mTreeViewerSourceModel.refresh();
        mDataModelContentComposite.refreshTree();
    }

    /**
     * Package-visible accessors used by the editor and the dialog.
     */
    DataModelNode getSelectedDataModelNode()
    {
        return mDataModelContentComposite.getSelectionNode();
    }

    PathModelNode getSelectedPathFilterModelNode()
    {
        return (PathModelNode) SWTUtils.getSelectionNode(mXPathFilterTreeViewer);
    }

    void setSelectedDataModelNode(DataModelNode node)
    {
        mDataModelContentComposite.setSelection(node);
    }

    private void onDataModelSelectionChanged()
    {
        // Notification is off while the controls are filled, so listener calls caused by the
        // filling do not report a change; it is restored in finally.
        mEnableFireChanged = false;
        try
        {
            MappingData mappingData = getMappingData();
            showMappingData(mappingData);
            setTreeActionsAvailability();
            // Selects the deepest segment of the new xpath in the filter tree.
            selectLastChildOfFilterTree();
        }
        finally
        {
            mEnableFireChanged = true;
        }
    }

    private void selectLastChildOfFilterTree()
    {
        // Walks to the last child, the last step of the xpath; does nothing when the tree has no
        // path input.
        Object input = mXPathFilterTreeViewer.getInput();
        if (input instanceof PathModelInput)
        {
            PathModelNode node = ((PathModelInput) input).getModelRoot();
            while (node.getChild() != null)
            {
                node = node.getChild();
            }

            mXPathFilterTreeViewer.setSelection(new StructuredSelection(node));
            return;
        }
    }

    private MappingData getMappingData()
    {
        DataModelNode node = getSelectedDataModelNode();
        return getMappingData(node);
    }

    /**
     * Collects context, xpath, absolute xpath, flags, sort, submapping and edit permission of the
     * node; a null node gives empty values with editing allowed.
     */
    private MappingData getMappingData(DataModelNode node)
    {
        MappingData mappingData = new MappingData();
        if (node != null)
        {
            findContext(node, mappingData);
            mappingData.xpath = resolveXPath(node);

            mappingData.contextAbsolutePath = resolveAbsoluteXPath(node);

            DataMappingRule rule = getRule(node);

            mappingData.copyOfSubTree = (rule != null) ? rule.isCopySubtree() : false;
            mappingData.sortCollection =
                (rule != null) ? rule.getSortCollection() : DataMappingRule.SortCollection.emptySortCollection();
            mappingData.preserveSpaces = (rule != null) ? rule.isPreserveSpaces() : false;
            mappingData.submappingRef = (rule != null) ? rule.getSubmappingRef() : null;

            boolean ownMapping = isOwnMapping(node);
            mappingData.enableEdit = ownMapping;
            mappingData.node = node;
        }
        else
        {
            mappingData.context = null;
            mappingData.contextXPath = "";
            mappingData.xpath = "";
            mappingData.contextAbsolutePath = "";
            mappingData.copyOfSubTree = false;
            mappingData.sortCollection = DataMappingRule.SortCollection.emptySortCollection();
            mappingData.preserveSpaces = false;
            mappingData.submappingRef = null;
            mappingData.enableEdit = true;
            mappingData.node = null;
        }
        return mappingData;
    }

    /**
     * Checks if mapping xpath of node editable or it is a referenced rule.
     * @param node Instance of DataModelNode to check, not null.
     * @return True if editable.
     */
    private boolean isOwnMapping(DataModelNode node)
    {
        // Not editable when the node's rule or any ancestor rule has a mapping owner, or when an
        // ancestor rule has a submapping reference; the node's own submapping reference does not
        // block editing.
        DataMappingRule rule = getRule(node);
        if (rule != null)
        {
            if (!StringUtilities.isEmpty(rule.getMappingOwner()))
            {
                return false;
            }
        }

        DataModelNode currentNode = node.getParentNode();
        while (currentNode != null)
        {
            DataMappingRule currentRule = getRule(currentNode);
            if (currentRule != null)
            {
                if (!StringUtilities.isEmpty(currentRule.getMappingOwner()))
                {
                    return false;
                }
                if (!StringUtilities.isEmpty(currentRule.getSubmappingRef()))
                {
                    return false;
                }
            }
            currentNode = currentNode.getParentNode();
        }

        return true;
    }
    
    private void refreshSortText(SortCollection sortCollection)
    {
        String sortCollectionText = getSortCollectionText(sortCollection);
        mTextDataMappingSort.setText(sortCollectionText);
    }

    /**
     * Fills the detail controls from a MappingData value.
     */
    private void showMappingData(MappingData mappingData)
    {
        String contextAbsolutePath = "";
        if (mappingData.context != null)
        {
            // The context field shows the context node's absolute xpath, not its relative one.
            contextAbsolutePath = resolveAbsoluteXPath(mappingData.context);
        }

        mTextDataMappingContext.setText(contextAbsolutePath);

        // The text is set with the flag cleared so onModifyXpath does not write it back; when the
        // flag is already false, as inside onModifyXpath, the typed text is left alone.
        if (mXPathModifyEnabled)
        {
            mXPathModifyEnabled = false;
            try
            {
                mTextDataMappingXPath.setText(mappingData.xpath);
            }
            finally
            {
                mXPathModifyEnabled = true;
            }
        }

        mCheckboxDataMappingCopySubTree.setSelection(mappingData.copyOfSubTree);
        
        refreshSortText(mappingData.sortCollection);

        mCheckboxDataMappingPreserveSpaces.setSelection(mappingData.preserveSpaces);

        // A missing submapping reference shows as an empty entry.
        String submappingRef = mappingData.submappingRef != null ? mappingData.submappingRef : "";
        mSubmappingRefSelectionEntry.setDefaultEditValue(submappingRef);

        DataModelNode selectedDataModelNode = getSelectedDataModelNode();
        // For reference nodes the submapping choice is limited to mappings of the referenced data
        // model file.
        if ((selectedDataModelNode != null) && selectedDataModelNode.isReference())
        {
            String dataModelFilename = selectedDataModelNode.getRefFile();
            mSubmappingRefSelectionEntry.setDataModelFilenameFilter(dataModelFilename);
        }
        else
        {
            mSubmappingRefSelectionEntry.setDataModelFilenameFilter(null);
        }
    }

    /**
     * Focus goes to the source tree.
     */
    @Override
    public boolean setFocus()
    {
        return mTreeViewerSourceModel.getControl().setFocus();
    }

    /**
     * Creates a Composite for holding buttons for Source model.
     * 
     * @param parent
     *            The parent Composite in which the control is to be created
     */
    private void createSourceButtonsComposite(Composite parent)
    {
        // Vertical row layout with 5 pixel spacing and no top or left margin.
        Composite buttonsComposite = mFormToolkit.createComposite(parent);

        GridData gdButtons = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        buttonsComposite.setLayoutData(gdButtons);

        RowLayout layoutButtons = new RowLayout(SWT.VERTICAL);
        layoutButtons.marginTop = 0;
        layoutButtons.marginLeft = 0;
        layoutButtons.marginWidth = 0;
        layoutButtons.spacing = 5;
        buttonsComposite.setLayout(layoutButtons);
        
        createSourceModelButtons(buttonsComposite);
    }

    /**
     * Creates the "add" button for creating editing xpath.
     * 
     * @param composite
     *            Parent composite
     */
    private void createButtonAdd(Composite composite)
    {
        // Links the selected source node to the selected data node.
        Button button = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
        button.setImage(DataMappingPlugin.getImage("icons/add.gif"));
        button.setToolTipText(Messages.getString("data-mapping-add-rule"));
        button.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    doCreateDataModelLink();
                }
            });

        mButtonAddRule = button;
    }

    /**
     * Clears Data Mapping XPath value.
     */
    private void doRemoveDataModelLink(Text textDataMappingXPath)
    {
        // Clears the selected node's mapping: a submapping reference is removed first, then
        // setting an empty text lets onModifyXpath store the empty xpath.
        DataModelNode dataModelNode = getSelectedDataModelNode();
        DataMappingRule rule = getRule(dataModelNode);
        String submappingRef = rule.getSubmappingRef();
        if (!StringUtilities.isEmpty(submappingRef))
        {
            onSubmapingRefFileChange(null);
        }

        textDataMappingXPath.setText("");
        // Focus moves to the source tree, so its fonts and selection processing take over.
        mTreeViewerSourceModel.getTree().setFocus();
        onDataModelSelectionChanged();
        setTreeActionsAvailability();
    }

    /**
     * Creates link between data and Source model source .
     */
    private void doCreateDataModelLink()
    {
        // Links the source selection to the data selection, then refreshes controls and button
        // states.
        SourceModelNode selectedSourceModelNode = getSelectedNode();
        doCreateDataModelLink(selectedSourceModelNode);
        mTreeViewerSourceModel.getTree().setFocus();
        onDataModelSelectionChanged();
        setTreeActionsAvailability();
    }

    /**
     * Create links between data model and Source model source.
     * 
     * @param selectedSourceModelNode
     *            Instance of SourceModelNode, not null.
     */
    private void doCreateDataModelLink(SourceModelNode selectedSourceModelNode)
    {
        DataModelNode parentDataModelNode = getSelectedDataModelNode();
        doCreateDataModelLink(selectedSourceModelNode, parentDataModelNode);
    }

    /**
     * Creates links between selected source node and selected target Data node.
     * 
     * @param sourceModelNode
     *            The selected source node.
     * @param dataModelNode
     *            The selected target Data node.
     */
    private void doCreateDataModelLink(SourceModelNode sourceModelNode, DataModelNode dataModelNode)
    {
        // Links the source node to the data node by writing a relative or absolute xpath and
        // merging same-named children below.
        MappingData mappingData = getMappingData(dataModelNode);
        String text = mappingData.xpath;

        boolean replace = true;
        // An existing xpath is replaced only after the user confirms.
        if (!StringUtilities.isEmpty(text))
        {
            Shell shell = getShell();
            replace =
                MessageDialog.openQuestion(shell, Messages.getString("DataMappingEditorPage.OVERWRITE_MANUAL_CHANGES_TITLE"),
                    Messages.getString("DataMappingEditorPage.OVERWRITE_MANUAL_CHANGES_MESSAGE"));
        }
        
        if (replace)
        {
            if (sourceModelNode != null)
            {
                // Relative to the context's source node when that resolves, otherwise absolute.
                String relativeXPath =
                    resolveRelativeXPath(sourceModelNode, mappingData.context);

                // An absolute xpath is stored relative to the source root, with a leading slash.
                if (isAbsoluteMappingXPath(relativeXPath))
                {
                    DataMappingModel dataMappingModel = getDataMappingModel();
                    String sourceRootXPath = dataMappingModel.getSourceRootXPath();
                    relativeXPath = relativePathWithRootPath(relativeXPath, sourceRootXPath);
                }

                // A repeating source node mapped to a single data node gets a "[1]" position, so
                // "items/item" becomes "items/item[1]".
                if (sourceModelNode.isMultiple() && !dataModelNode.isMultiple())
                {
                    relativeXPath = relativeXPath + "[1]";
                }

                // True only while the text is set, so the rule written by onModifyXpath copies the
                // subtree.
                mCurrentCopySubtree = true;
                try
                {
                    mTextDataMappingXPath.setText(relativeXPath);
                }
                finally
                {
                    mCurrentCopySubtree = false;
                }
                setReferrencedSourceModelNode(sourceModelNode);

                // Sets rules on children matched by name below the new link.
                MappingModelsMerger merger = new MappingModelsMerger();
                merger.mergeModels(dataModelNode, sourceModelNode);
                
                // Rebuilt because the merge wrote many rules.
                refreshMappingMap();
                Runnable r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mDataModelContentComposite.refreshTree();
                            mTreeViewerSourceModel.refresh();
                            onDataModelSelectionChanged();
                        }
                    };
                // Trees and controls are refreshed after the current event finishes.
                CommonPlugin.asyncExec(r);
            }
        }
    }

    private boolean isAbsoluteMappingXPath(String xPath)
    {
        return DataMappingUtils.isAbsoluteMappingXPath(xPath);
    }

    /**
     * Returns xpath of source node relative to the source node of the context data node.
     * 
     * @param selectedSourceModelNode
     *            Source node to resolve the xpath for.
     * @param contextNode
     *            Context data model node, may be null.
     * @return Relative path, or absolute path if the context source node is not resolvable.
     */
    private String resolveRelativeXPath(SourceModelNode selectedSourceModelNode, DataModelNode contextNode)
    {
        // Resolves the context data node to a source node through its absolute xpath; a null
        // context gives an empty xpath, no source node, and so the full path of the selected node.
        SourceModelNode contextSourceNode = resolveSourceNodeByXPath(contextNode);
        if (contextSourceNode != null)
        {
            String contextPath = contextSourceNode.getPath();
            String path = selectedSourceModelNode.getPath();
            String relativeXPath = resolveRelativeXPath(contextPath, path);
            return relativeXPath;
        }
        String path = selectedSourceModelNode.getPath();
        return path;
    }

    /**
     * Copies a mapping down the tree: children of a linked data node are mapped to source children
     * with matching names, and reference nodes get a submapping when a mapping file for their data
     * model is found.
     */
    private class MappingModelsMerger
    {
        private IFile mDataModelFile;
        private DataMappingModel mDataMappingModel;
        private DataMappingFileDialogPage.DialogFilter mFileFilter;
        private Set<DataModelNode> mMergedModelNodes;

        /**
         * Needs a loaded data model file, whose project scopes the mapping file filter.
         */
        private MappingModelsMerger()
        {
            mDataModelFile = getDataModelFile();
            mDataMappingModel = getDataMappingModel();

            IProject contextProject = mDataModelFile.getProject();
            mFileFilter = new DataMappingFileDialogPage.DialogFilter(contextProject, null);
        }

        /**
         * Referenced file name to found mapping file for the current merge; a null result is
         * stored too, so containsKey prevents searching again.
         */
        private Map<String, IFile> mSubmappingMap;

        /**
         * Fresh sets for each merge, cleared afterwards; rules written by the merge are then
         * trimmed where a parent copies the subtree.
         */
        public boolean mergeModels(DataModelNode dataModelNode, SourceModelNode sourceModelNode)
        {
            mMergedModelNodes = new HashSet<DataModelNode>();
            mSubmappingMap = new HashMap<String, IFile>();

            boolean result = mergeNodes(dataModelNode, sourceModelNode);
            optimizeMergedRules(dataModelNode, sourceModelNode, mMergedModelNodes);

            mMergedModelNodes = null;
            mSubmappingMap = null;

            return result;
        }

        private boolean mergeNodes(DataModelNode dataModelNode, SourceModelNode sourceModelNode)
        {
            boolean result = false;
            boolean mergeChildren = true;

            // A reference node with a found mapping file gets that file as submapping reference,
            // and its children are not merged.
            if (dataModelNode.isReference())
            {
                DataModelNodeRef nodeRef = (DataModelNodeRef) dataModelNode;
                IFile submapping;
                IFile dataModelFile = mDataModelFile;
                try
                {
                    String refFile = nodeRef.getRefFile();
                    if (mSubmappingMap.containsKey(refFile))
                    {
                        submapping = mSubmappingMap.get(refFile);
                    }
                    else
                    {
                        submapping = findSubmappingByDataModelReference(dataModelFile, nodeRef);
                        mSubmappingMap.put(refFile, submapping);
                    }   
                }
                catch (CoreException e)
                {
                    // Search errors are rethrown unchecked, ending the merge.
                    throw new RuntimeException(e);
                }

                if (submapping != null)
                {
                    IPath fullPath = submapping.getFullPath();
                    String mTextPath = PathUtil.toMTextPath(fullPath, true, false);
                    DataMappingRule rule = DataMappingUtils.getRule(mDataMappingModel, dataModelNode);
                    rule.changeSubmappingRef(mTextPath);
                    mergeChildren = false;
                }
            }

            List<DataModelNode> childrenDataModelNodes = dataModelNode.getChildren();
            if (mergeChildren)
            {
                for (DataModelNode childDataModelNode : childrenDataModelNodes)
                {
                    // Children are paired by name; a match gets a rule with the source child's
                    // xpath name and copy subtree on, is cached and marked as merged, and is
                    // merged recursively.
                    SourceModelNode childSourceModelNode =
                        DataMappingUtils.getChildByDataModelNodeName(sourceModelNode, childDataModelNode);
                    if (childSourceModelNode != null)
                    {
                        String sourceModelNodeXPathName = childSourceModelNode.getXPathName();
                        DataMappingUtils.setRule(mDataMappingModel, childDataModelNode, sourceModelNodeXPathName, true,
                            false, null, null);
                        mMappingMap.put(childDataModelNode, childSourceModelNode);
                        mMergedModelNodes.add(childDataModelNode);
                        result = true;

                        mergeNodes(childDataModelNode, childSourceModelNode);
                    }
                    else
                    {
                        // Unmatched children and their subtrees get relative xpaths recomputed
                        // from the cache, and copy subtree reset.
                        recalculateRelativeRule(childDataModelNode, true);
                        DataMappingUtils.resetCopySubtree(mDataMappingModel, childDataModelNode);
                    }
                }
            }

            int sizeDataModelChildren = childrenDataModelNodes.size();
            int sizeSourceModelChildren = sourceModelNode.getChildLength();
            DataMappingRule rule = DataMappingUtils.getRule(mDataMappingModel, dataModelNode);
            // Copy subtree is kept only when both nodes have the same number of children; 3 data
            // children against 4 source children switches it off.
            if ((rule != null) && rule.isCopySubtree())
            {
                if (sizeDataModelChildren != sizeSourceModelChildren)
                {
                    rule.setCopySubtree(false);
                    DataMappingUtils.resetCopySubtree(mDataMappingModel, dataModelNode);
                }
            }

            return result;
        }

        /**
         * Recurses first, then removes rules written by this merge on children of a node whose
         * rule copies the subtree, since the parent's copy already covers them.
         */
        private void optimizeMergedRules(DataModelNode dataModelNode, SourceModelNode sourceModelNode,
            Set<DataModelNode> mergedModelNodes)
        {
            List<DataModelNode> children = dataModelNode.getChildren();

            DataMappingRule rule = DataMappingUtils.getRule(mDataMappingModel, dataModelNode);
            boolean copySubtree = (rule != null) ? rule.isCopySubtree() : false;
            for (DataModelNode child : children)
            {
                SourceModelNode childSourceModelNode =
                    DataMappingUtils.getChildByDataModelNodeName(sourceModelNode, child);
                if (childSourceModelNode != null)
                {
                    optimizeMergedRules(child, childSourceModelNode, mergedModelNodes);
                    if (copySubtree)
                    {
                        if (mergedModelNodes.contains(child))
                        {
                            DataMappingUtils.removeRule(mDataMappingModel, child);
                        }
                    }
                }
            }
        }

        /**
         * The referenced data model file name drives the search.
         */
        private IFile findSubmappingByDataModelReference(IResource contextResource, DataModelNodeRef nodeRef)
            throws CoreException
        {
            String refFile = nodeRef.getRefFile();
            return findSubmappingByDataModelReference(contextResource, refFile);
        }

        private IFile findSubmappingByDataModelReference(IResource contextResource, String refFile)
            throws CoreException
        {
            IFile subMappingFile = searchFirstMappingFile(contextResource, refFile);
            return subMappingFile;
        }

        /**
         * Searches the folder of the data model file, then its project when different, then the
         * whole workspace, returning the first mapping file the filter accepts; null when none.
         */
        private IFile searchFirstMappingFile(IResource contextResource, String dataModelFilename) throws CoreException
        {
            IProject contextProject = contextResource.getProject();
            IContainer contextParent = contextResource.getParent();

            // Filter set to mappings of the referenced data model before visiting.
            mFileFilter.setDataModelFilename(dataModelFilename);

            DataMappingUtils.DataMappingVisitor dataMappingVisitor =
                new DataMappingUtils.DataMappingVisitor(mFileFilter, true);
            List<IResource> processesResources = new ArrayList<IResource>();
            processesResources.add(contextParent);
            if (!contextParent.equals(contextProject))
            {
                processesResources.add(contextProject);
            }
            processesResources.add(WorkspaceResourceUtils.getWorkspaceRoot());

            for (IResource res : processesResources)
            {
                res.accept(dataMappingVisitor);
                List<IFile> result = dataMappingVisitor.getResult();
                if (!result.isEmpty())
                {
                    return result.get(0);
                }
            }
            return null;
        }

    }

    /**
     * Recalculates relative xpath for data model node, valid source model node relation needs.
     * 
     * @param dataModelNode
     *            Data model node to recalculate xpath for.
     */
    private void recalculateRelativeRule(DataModelNode dataModelNode, boolean recursive)
    {
        // Nodes with a cached source node get a rule with an xpath relative to their context and
        // both flags off; descendants are processed when recursive.
        MappingData mappingData = getMappingData(dataModelNode);

        SourceModelNode sourceModelNode = mMappingMap.get(dataModelNode);
        if (sourceModelNode != null)
        {
            String relativeXPath = resolveRelativeXPath(sourceModelNode, mappingData.context);
            setRule(dataModelNode, relativeXPath, false, false, null, null);
        }

        if (recursive)
        {
            List<DataModelNode> dataModelChildren = dataModelNode.getChildren();
            for (DataModelNode childDataModelNode : dataModelChildren)
            {
                recalculateRelativeRule(childDataModelNode, true);
            }
        }
    }

    /**
     * Returns xpath relative to the context absolute path.
     * 
     * @param contextAbsolutePath
     *            The absolute xpath which path is relative on.
     * @param absoluteXPath
     *            Absolute xpath to calculate relative from.
     * @return Relative path or absolute path if context path is not resolvable.
     */
    private String resolveRelativeXPath(String contextAbsolutePath, String absoluteXPath)
    {
    	// A null path gives null; a path equal to the context gives "."; a path under a non-blank
    	// context loses the context prefix, so "/a/b/c/d" under "/a/b" gives "c/d". Otherwise the
    	// path is returned as is, as for "/a/bc" under "/a/b".
    	if (absoluteXPath == null)
    	{
    		return null;
    	}
    	
        if (absoluteXPath.equals(contextAbsolutePath))
        {
            return ".";
        }

        String result = null;
        if (absoluteXPath.startsWith(contextAbsolutePath)
            && !StringUtilities.isEmptyWithIgnoreWhiteSpace(contextAbsolutePath))
        {
            String part = absoluteXPath.substring(contextAbsolutePath.length());
            if (part.startsWith("/"))
            {
                result = part.substring(1);
            }
        }
        if (result == null)
        {
            result = absoluteXPath;
        }
        return result;
    }

    /**
     * Ignored while the source tree drives the update, so selecting in it cannot loop back;
     * otherwise stores the node, redraws for bold and selects it.
     */
    private void setReferrencedSourceModelNode(SourceModelNode referrencedSourceModelNode)
    {
        if (!mSourceTreeUpdating)
        {
            mReferrencedSourceModelNode = referrencedSourceModelNode;
            mTreeViewerSourceModel.refresh();
            SWTUtils.setSelectionNode(referrencedSourceModelNode, mTreeViewerSourceModel);
        }
    }

    /**
     * Creates the "remove" button for removing elements from Data Model.
     * 
     * @param composite
     *            Parent of the button
     */
    private void createButtonRemove(Composite composite)
    {
        // Clears the mapping of the selected data node.
        Button button = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
        button.setImage(DataMappingPlugin.getImage("icons/delete.gif"));
        button.setToolTipText(Messages.getString("data-mapping-remove-rule"));
        button.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    doRemoveDataModelLink(mTextDataMappingXPath);
                }
            });

        mButtonRemoveRule = button;
    }

    private void createButtonValidate(Composite composite)
    {
        // Removes rules of nodes no longer in the data model, recomputes copy subtree flags, and
        // redraws.
        Button button = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
        button.setImage(DataMappingPlugin.getImage("icons/validate.gif"));
        button.setToolTipText(Messages.getString("data-mapping-validate"));
        button.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    validateRulesDependingOnDataModel();
                    validateCopyOfSubTree();
                    mDataModelContentComposite.refreshTree();
                }
            });

        mButtonValidateModel = button;
    }

    private void createButtonSetRootPath(Composite composite)
    {
        // Makes the selected source node the source root; with no selection the root is cleared.
        Button button = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
        button.setImage(DataMappingPlugin.getImage("icons/set_root_path.gif"));
        button.setToolTipText(Messages.getString("set-source-root-path"));
        button.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    SourceModelNode selectedNode = getSelectedNode();
                    setSourceRootPath(selectedNode);
                }
            });
    }
    
    private void createButtonExpandAll(Composite composite)
    {
        Button button = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
        button.setImage(DataMappingPlugin.getImage("icons/expand_all.gif"));
        button.setToolTipText(Messages.getString("DataModelPage.EXPAND_ALL_NODES"));
        button.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                expandAllNodes();
            }
        });
    }

    private void createButtonCollapseAll(Composite composite)
    {
        Button button = mFormToolkit.createButton(composite, "", BUTTON_STYLE);
        button.setImage(DataMappingPlugin.getImage("icons/collapse_all.gif"));
        button.setToolTipText(Messages.getString("DataModelPage.COLLAPSE_ALL_NODES"));
        button.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                collapseAllNodes();
            }
        });
    }
    
    /**
     * A null node clears the root, stored as an empty string.
     */
    private void setSourceRootPath(SourceModelNode node)
    {
        String nodePath;
        if (node != null)
        {
            nodePath = node.getPath();
        }
        else
        {
            nodePath = "";
        }

        // Must run before the new root is stored, since the recalculation reads the old root from
        // the model.
        recalculateRulesXPaths(nodePath);

        DataMappingModel dataMappingModel = getDataMappingModel();
        boolean changed = dataMappingModel.setSourceRootXPath(nodePath);

        // The editor is notified only when the stored root changed.
        if (changed)
        {
            fireChanged(IDataModelEditor.NodeChangeType.GENERAL);
        }
        refreshPage();
    }

    /**
     * Refreshes the root text, the cache and both trees; setting the source selection again
     * re-runs its listeners, and the full refresh updates fonts and grayed nodes.
     */
    private void refreshPage()
    {
        refreshSourceRootPath();
        refreshMappingMap();
        mDataModelContentComposite.refreshTree();

        ISelection currentSelection = mTreeViewerSourceModel.getSelection();
        mTreeViewerSourceModel.setSelection(currentSelection);
        mTreeViewerSourceModel.refresh(true);
    }

    /**
     * Recalculates existing rules xpath after change source root node.
     * 
     * @param newRootXPath
     *            New source root in path format.
     */
    private void recalculateRulesXPaths(String newRootXPath)
    {
        // Rewrites absolute rule xpaths from the old root to the new one, storing only changed
        // values.
        DataMappingModel dataMappingModel = getDataMappingModel();

        String oldSourceRootXPath = dataMappingModel.getSourceRootXPath();
        for (DataMappingRule rule : dataMappingModel.getRules().rules())
        {
            String xPath = rule.getXPath();

            String newRuleXPath = recalculateRuleXPath(xPath, oldSourceRootXPath, newRootXPath);
            if (!ObjectUtils.equals(xPath, newRuleXPath, true))
            {
                rule.setXPath(newRuleXPath);
            }
        }

    }

    /**
     * Recalculates xpath after change source root node.
     * 
     * @param ruleXPath
     *            Xpath to recalculate.
     * @param oldRootXPath
     *            Old xpath of root.
     * @param newRootXPath
     *            New path of root.
     * @return Recalculated xpath.
     */
    private String recalculateRuleXPath(String ruleXPath, String oldRootXPath, String newRootXPath)
    {
        // Only absolute xpaths are recalculated; relative ones depend on their context. The xpath
        // is made absolute with the old root, then relative to the new root with a leading slash;
        // with no new root the absolute path is kept.
        if ((ruleXPath != null) && isAbsoluteMappingXPath(ruleXPath))
        {
            String resultRuleXPath;

            String absolutePath;
            
            if (!StringUtilities.isEmpty(oldRootXPath))
            {
                absolutePath = DataMappingUtils.absolutePath(ruleXPath.substring(1), oldRootXPath);
            }
            else
            {
                absolutePath = ruleXPath;
            }

            if (!StringUtilities.isEmpty(newRootXPath))
            {
                resultRuleXPath = "/" + DataMappingUtils.relativePath(absolutePath, newRootXPath);
                // The value returned for a non-empty new root.
                resultRuleXPath = relativePathWithRootPath(absolutePath, newRootXPath);
            }
            else
            {
                resultRuleXPath = absolutePath;
            }

            return resultRuleXPath;
        }
        else
        {
            return ruleXPath;
        }

    }

    /**
     * An empty root leaves the path unchanged; otherwise the path relative to the root gets a
     * leading slash.
     */
    private String relativePathWithRootPath(String absolutePath, String rootXPath)
    {
        if (StringUtilities.isEmpty(rootXPath))
        {
            return absolutePath;
        }
        else
        {
            return "/" + DataMappingUtils.relativePath(absolutePath, rootXPath);
        }
    }

    /**
     * Paints borders of composite.
     * 
     * @param composite
     *            Composite to paint borders for.
     */
    private void paintBordersFor(Composite composite)
    {
        mFormToolkit.paintBordersFor(composite);
    }

    /**
     * Enables or disables the actions available from the tree context menu
     * depending on the selection context.
     */
    private void setTreeActionsAvailability()
    {
        // Everything stays disabled when no mapping model exists.
        DataMappingModel input = getDataMappingModel();

        boolean disableAllRuleDetail = false, enabledAdd = false, enabledRemove = false, enabledModify =
            false, enabledSubmappingRef = false, enabledDataMappingCopySubTree =
            false, enabledDataMappingPreserveSpaces = false, enabledSortEdit = false;
        
        if (input != null)
        {
            SourceModelNode selectionNode = getSelectedNode();
            DataModelNode dataModelNode = getSelectedDataModelNode();
            String xpathText = mTextDataMappingXPath.getText();
            IFile submappingFile = mSubmappingRefSelectionEntry.getSelectedFile();
            
            // A referenced rule on the node or any ancestor disables all rule editing.
            for (DataModelNode node = dataModelNode; node != null; node = node.getParentNode())
            {
                DataMappingRule rule = getRule(node);
                if ((rule != null) && rule.isReferencedRule())
                {
                    disableAllRuleDetail = true;
                    break;
                }
            }

            boolean isDefinedXPath = !StringUtilities.isEmpty(xpathText);

            DataMappingRule selectedRule = getSelectedRule();

            // Add needs selections in both trees; remove needs an xpath in the text; modify needs
            // a data node that is not computed.
            enabledAdd =
                !disableAllRuleDetail && (selectionNode != null) && (dataModelNode != null);
            enabledRemove = !disableAllRuleDetail && isDefinedXPath;
            enabledModify =
                !disableAllRuleDetail && (dataModelNode != null) && !dataModelNode.isComputed();
            enabledSubmappingRef = enabledRemove;

            // Flags need a rule and no submapping file selected.
            enabledDataMappingCopySubTree = !disableAllRuleDetail && (submappingFile == null) &&
             (selectedRule != null);
            enabledDataMappingPreserveSpaces = enabledDataMappingCopySubTree; 
            
            // Sort editing needs editable xpath, a rule and a data node that repeats.
            enabledSortEdit = enabledModify && (selectedRule != null) && (dataModelNode != null) && dataModelNode.isMultiple();
        }

        mButtonAddRule.setEnabled(enabledAdd);
        mButtonRemoveRule.setEnabled(enabledRemove);
        // Validate without restrictions
        mButtonValidateModel.setEnabled(true);

        mTextDataMappingXPath.setEnabled(enabledModify);
        mSubmappingRefSelectionEntry.setEnabled(enabledSubmappingRef);
        mCheckboxDataMappingCopySubTree.setEnabled(enabledDataMappingCopySubTree);
        mCheckboxDataMappingPreserveSpaces.setEnabled(enabledDataMappingPreserveSpaces);
        mButtonSortEdit.setEnabled(enabledSortEdit);
    }

    /**
     * Returns the selected Source model node from the tree.
     * 
     * @return The selected Source model node or null.
     */
    private SourceModelNode getSelectedNode()
    {
        return getSelectedNode(mTreeViewerSourceModel);
    }

    /**
     * Returns the selected data source node from the given TreeViewer.
     * 
     * @param viewer
     *            The input TreeViewer
     * @return The currently selected node or null
     */
    private SourceModelNode getSelectedNode(TreeViewer viewer)
    {
        // First selected element of the viewer, or null.
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        if (selection == null)
        {
            return null;
        }
        Object firstElement = selection.getFirstElement();
        return (SourceModelNode) firstElement;
    }

    /**
     * Processes operation result status.
     * 
     * @param status
     *            The result status.
     */
    private void handleActionResult(IStatus status)
    {
        // Only error statuses are logged; null is skipped.
        if ((status != null) && (status.matches(IStatus.ERROR)))
        {
            DataMappingPlugin.logError(getClass(), status.getMessage(), status.getException());
        }
    }

    /**
     * Evaluates absolute xpath of data model node.
     * 
     * @param node
     *            Data model node to resolve absolute path for.
     * @return Evaluated path.
     */
    private String resolveAbsoluteXPath(DataModelNode node)
    {
        // Empty for a null node, no rule or an empty xpath. An absolute xpath is used directly; a
        // relative one is joined to the context's absolute xpath, so context "/order" with
        // "items/item" gives "/order/items/item", and with no context "/items/item".
        if (node == null)
        {
            return "";
        }

        MappingData mappingData = new MappingData();
        findContext(node, mappingData);
        DataMappingRule rule = getRule(node);
        mappingData.xpath = (rule != null) ? rule.getXPath() : "";

        String result;
        if ((rule == null) || StringUtilities.isEmpty(mappingData.xpath))
        {
            result = "";
        }
        else if (isAbsoluteMappingXPath(mappingData.xpath))
        {
            // rule.getXPath() begins with a '/' root element name
            result = mappingData.xpath;
        }
        else
        {
            String contextAbsoluteXPath = resolveAbsoluteXPath(mappingData.context);
            result = contextAbsoluteXPath + "/" + mappingData.xpath;
        }

        DataMappingModel dataMappingModel = getDataMappingModel();
        String sourceRootXPath = dataMappingModel.getSourceRootXPath();
        // Only an absolute own xpath is joined to the source root; relative ones already inherit
        // it through their context.
        if (!StringUtilities.isEmpty(sourceRootXPath))
        {
            if ((rule != null) && isAbsoluteMappingXPath(mappingData.xpath))
            {
                result = DataMappingUtils.absolutePath(result.substring(1), sourceRootXPath);
            }
        }
        return result;
    }

    /**
     * Concatenates xpaths.
     * 
     * @param xpath1
     *            Context xpath.
     * @param xpath2
     *            Relative xpath.
     * @return Concatenated xpath.
     */
    private String concatXPath(String xpath1, String xpath2)
    {
        // Joins a context and a relative xpath: empty context gives the second, empty second gives
        // "", an absolute second replaces the context, otherwise "/a" and "b" give "/a/b".
        String result;
        if (xpath1 == null || StringUtilities.isEmpty(xpath1))
        {
            result = xpath2;
        }
        else if (StringUtilities.isEmpty(xpath2))
        {
            result = "";
        }
        else if (xpath2.startsWith("/"))
        {
            result = xpath2;
        }
        else
        {
            result = xpath1 + "/" + xpath2;
        }
        return result;
    }

    /**
     * Returns the source node related to data model node.
     * 
     * @param node
     *            Instance of DataModelNode to resolve the result for.
     * @return Instance of SourceModelNode or null if not found.
     */
    private SourceModelNode resolveSourceNodeByXPath(DataModelNode node)
    {
        // Resolves through the node's absolute xpath string.
        String absoluteXPath = resolveAbsoluteXPath(node);

        return resolveSourceNodeByXPath(absoluteXPath);
    }

    /**
     * Returns the source node related to data model node by xpath.
     * 
     * @param absoluteXPath
     *            Absolute xpath to resolve source node.
     * @return Instance of SourceModelNode or null if not found.
     */
    private SourceModelNode resolveSourceNodeByXPath(String absoluteXPath)
    {
        // Null when no source model is loaded.
        SourceModel sourceModel = getSourceModel();
        if (sourceModel != null)
        {
            SourceModelNode sourceModelRoot = sourceModel.getRoot();
            return resolveSourceNodeByXPath(absoluteXPath, sourceModelRoot);
        }
        return null;
    }

    /**
     * Returns the source node related to selected data model node by xpath.
     * 
     * @param pathModelNode
     *            Instance of PathModelNode with xpath to resolve source node
     *            from.
     * @return Instance of SourceModelNode or null if not found.
     */
    private SourceModelNode resolveSourceNodeByXPath(PathModelNode pathModelNode)
    {
        // Resolves a filter segment relative to the selected data node's context.
        DataModelNode selectedDataModelNode = getSelectedDataModelNode();
        return resolveSourceNodeByXPath(selectedDataModelNode, pathModelNode);
    }

    /**
     * Returns the source node related to selected data model node by xpath.
     * 
     * @param dataModelNode
     *            Instance of DataModelNode to resolve source node related to.
     * @param pathModelNode
     *            Instance of PathModelNode with xpath to resolve source node
     *            from.
     * @return Instance of SourceModelNode or null if not found.
     */
    private SourceModelNode resolveSourceNodeByXPath(DataModelNode dataModelNode, PathModelNode pathModelNode)
    {
        // The segment's path is joined to the context's absolute xpath before lookup.
        MappingData mappingData = new MappingData();
        findContext(dataModelNode, mappingData);
        String absoluteXPath = resolveAbsoluteXPath(mappingData.context);
        String pathExpression = pathModelNode.getNodePath();
        String path = concatXPath(absoluteXPath, pathExpression);
        return resolveSourceNodeByXPath(path);
    }

    /**
     * Returns the source model node related to data model node by xpath.
     * 
     * @param absoluteXPath
     *            Xpath to resolve by.
     * @param sourceModelRoot
     *            Instance of root of source model.
     * @return Instance of SourceModelNode or null if not found.
     */
    private SourceModelNode resolveSourceNodeByXPath(String absoluteXPath, SourceModelNode sourceModelRoot)
    {
        // The first path step must equal the root's name, then each further step must name a
        // child; names are compared as plain strings, and any miss returns null.
        if ((sourceModelRoot == null) || StringUtilities.isEmptyWithIgnoreWhiteSpace(absoluteXPath))
        {
            return null;
        }

        PathModelNode pathModelNode = PathModelNode.valueOf(absoluteXPath);
        String name = sourceModelRoot.getName();
        String nodeName = pathModelNode.getNodeName();
        if (name.equals(nodeName))
        {
            SourceModelNode currentSourceModelNode = sourceModelRoot;
            PathModelNode currentPathModelNode = pathModelNode;
            while (currentPathModelNode.getChild() != null)
            {
                PathModelNode child = currentPathModelNode.getChild();
                String childNodeName = child.getNodeName();
                SourceModelNode sourceModelChild = currentSourceModelNode.getChild(childNodeName);
                if (sourceModelChild == null)
                {
                    return null;
                }

                currentPathModelNode = child;
                currentSourceModelNode = sourceModelChild;
            }
            return currentSourceModelNode;
        }
        else
        {
            return null;
        }

    }

    /**
     * Called after dropping source node on target.
     * 
     * @param targetNode
     *            Target node.
     * @param insertMode
     *            Insert mode, not used.
     */
    @Override
    public void eventOccured(Tree targetTree, SourceModelNode targetNode, DropTargetEvent event, int insertMode)
    {
        // A drop on the source tree with a source node as target.
        if (targetNode != null)
        {
            resolveDNDAction(targetTree, targetNode, event, insertMode);
        }
    }

    /**
     * Accepts a tree item, a data node or drag source data as payload, and links the target source
     * node to the current data selection only when the drop target is this page's source tree.
     */
    private void resolveDNDAction(Tree targetTree, SourceModelNode targetNode, DropTargetEvent event, int insertMode)
    {
        Object data = event.data;
        IStatus status = null;

        DataModelNode dataNode = null;

        if (data instanceof TreeItem)
        {
            dataNode = (DataModelNode) ((TreeItem) data).getData();
        }
        else if (data instanceof DataModelNode)
        {
            dataNode = (DataModelNode) data;
        }
        else if (data instanceof DataModelDragSourceData)
        {
            dataNode = ((DataModelDragSourceData) data).getDataModelNode();
        }

        if (dataNode != null)
        {
            // handle inner dnd on source mapping tree
            Tree tree = mTreeViewerSourceModel.getTree();
            if (targetTree.equals(tree))
            {
                doCreateDataModelLink((SourceModelNode) targetNode);
            }
        }

        handleActionResult(status);
    }

    /**
     * Called after dropping data node on target.
     * 
     * @param targetNode
     *            Target node.
     * @param event
     *            SWT event.
     * @param insertMode
     *            Insert mode, not used.
     */
    @Override
    public void eventOccured(Tree targetTree, DataModelNode targetNode, DropTargetEvent event, int insertMode)
    {
        // A source node dropped on a data node is selected first, then linked to it.
        Object data = event.data;
        IStatus status = null;
        {
            if (data instanceof SourceModelNode)
            {
                SourceModelNode sourceModelNode = (SourceModelNode) data;
                mDataModelContentComposite.setSelection(targetNode);
                doCreateDataModelLink(sourceModelNode, targetNode);
            }
        }

        handleActionResult(status);
    }

    /**
     * Drops and drags are allowed only for data nodes whose xpath may be modified.
     */
    private class DataModelDNDValidator implements IDataModelDNDValidator
    {

        @Override
        public boolean validateDrop(DataModelNode targetNode, int operation)
        {
            DataMappingModel dataMappingModel = getDataMappingModel();
            return DataMappingUtils.isEnableModifyXPath(dataMappingModel, targetNode);
        }

        @Override
        public boolean validateDragStart(DataModelNode dragNode)
        {
            DataMappingModel dataMappingModel = getDataMappingModel();
            return DataMappingUtils.isEnableModifyXPath(dataMappingModel, dragNode);
        }
    }

    /**
     * Class storing map between data and Source model.
     */
    private class XMap
    {
        /**
         * One source node per data node, in insertion order, so the reverse lookup returns data
         * nodes in tree traversal order.
         */
        private Map<DataModelNode, SourceModelNode> mMap;

        public XMap()
        {
            mMap = new LinkedHashMap<DataModelNode, SourceModelNode>();
        }

        /**
         * Gets list of data nodes assigned to one source node.
         * 
         * @param node
         *            Source node to get DataNode{s} for.
         * @return List of DataModelNode-s, maynot be null.
         */
        public List<DataModelNode> get(SourceModelNode node)
        {
            // Linear scan over all entries; a null node gives an immutable empty list.
            if (node == null)
            {
                return Collections.EMPTY_LIST;
            }

            List<DataModelNode> result = new ArrayList<DataModelNode>();
            Set<Map.Entry<DataModelNode, SourceModelNode>> entrySet = mMap.entrySet();
            for (Map.Entry<DataModelNode, SourceModelNode> entry : entrySet)
            {
                SourceModelNode sourceModelNode = entry.getValue();
                if (node.equals(sourceModelNode))
                {
                    DataModelNode dataModelNode = entry.getKey();
                    result.add(dataModelNode);
                }
            }
            return result;
        }

        /**
         * Gets one source node assigned to one data node.
         * 
         * @param node
         *            Data model node to get source node for.
         * @return The SourceModelNode or null if there is no assigned source node.
         */
        public SourceModelNode get(DataModelNode node)
        {
            SourceModelNode result = mMap.get(node);
            return result;
        }

        /**
         * Puts DataModelNode to map, SourceModelNode calculated.
         * 
         * @param node
         *            Instance of DataModelNode.
         */
        public void put(DataModelNode node)
        {
            // Resolves the source node by the node's absolute xpath string; a miss is stored as
            // null.
            SourceModelNode sourceNodeByXPath = resolveSourceNodeByXPath(node);
            put(node, sourceNodeByXPath);
        }

        /**
         * Puts DataModelNode to map with preset SourceModelNode.
         * 
         * @param node
         *            Instance of DataModelNode.
         * @param sourceModelNode
         *            Instance of SourceModelNode.
         */
        public void put(DataModelNode node, SourceModelNode sourceModelNode)
        {
            mMap.put(node, sourceModelNode);
        }

        /**
         * Removes DataModelNode from map.
         * 
         * @param dataNode
         *            Instance of DataModelNode.
         */
        public void remove(DataModelNode dataNode)
        {
            mMap.remove(dataNode);
        }

        /**
         * Clears all mappings.
         */
        public void clear()
        {
            mMap.clear();
        }

        /**
         * Checks whether SourceModelNode exists.
         * 
         * @param value
         *            SourceModelNode to search map for.
         * @return True if exists, false otherwise.
         */
        public boolean isContainsValue(SourceModelNode value)
        {
            // True when any data node is mapped to the given source node.
            return mMap.containsValue(value);
        }
    }

    /**
     * Returns data source of current editor.
     * 
     * @return Instance of DataSource.
     */
    public DataSource getDataSource()
    {
        // Any failure is shown in a message box and rethrown unchecked.
        try
        {
            return mDataSourceSelectionComposite.createDataSource();
        }
        catch (Exception e)
        {
            CommonPlugin.errorMessage(DataMappingUtils.class, null, Messages.getString("Common.ERROR_MESSAGE_TITLE"),
                Messages.format("Common.CREATE_DATA_SOURCE_ERROR", e.getLocalizedMessage(), e));
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates simple Composite with GridLayout.
     * 
     * @param parent
     *            Parent Composite.
     * @return Created Composite
     */
    private Composite createComposite(Composite parent)
    {
        GridLayout layout = new GridLayout();
        Composite result = mFormToolkit.createComposite(parent);
        result.setLayout(layout);
        return result;
    }

    /**
     * Returns edited file.
     * 
     * @return Instance of IFile, not null.
     */
    public IFile getEditedFile()
    {
        // Workspace file of the editor input, obtained through the adapter.
        return (IFile) mDataMappingEditor.getEditorInput().getAdapter(IFile.class);
    }

    /**
     * Gets path of selected data model node for modification rule, all rules checking.
     * 
     * @return Path of selected node, not null.
     */
    public String getDataModelNodePathOfSelectedNode()
    {
        // Node path of the selected data node as used for rule keys.
        DataModelNode selectedDataModelNode = getSelectedDataModelNode();
        return DataMappingUtils.getDataModelNodePath(selectedDataModelNode);
    }

    /**
     * Validates relation between data model and data mappings rules, removes not existing data rules.
     * 
     * @return True if data mapping model changed, false if not.
     */
    public boolean validateRulesDependingOnDataModel()
    {
        // Returns false when no data model is loaded.
        DataMappingModel dataMappingModel = getDataMappingModel();
        DataModelNode dataModel = getDataModel();

        if (dataModel != null)
        {
            return validateRulesDependingOnDataModel(dataMappingModel, dataModel);
        }
        else
        {
            return false;
        }
    }

    /**
     * Validates relation between data model and data mappings rules, removes not existing data rules.
     * 
     * @param dataMappingModel
     *            Instance of DataMappingModel to validate rules for, not null.
     * @param dataModel
     *            Instance of DataModel to validate rules for, not null.
     * @return True if data mapping model changed, false if not.
     */
    private boolean validateRulesDependingOnDataModel(DataMappingModel dataMappingModel, DataModelNode dataModel)
    {
        // A rule is removed when its node path is not a path of any node in the model; the editor
        // is notified once, on the first removal.
        if (dataModel == null)
        {
            return true;
        }

        boolean changed = false;

        DataMappingRules rules = dataMappingModel.getRules();
        // Iterates an array copy, so rules can be removed during the loop.
        DataMappingRule[] dataMappingRules = rules.toArray();

        Set<String> dataModelNodesPaths = resolveDataModelNodesPaths(dataModel);

        for (DataMappingRule dataMappingRule : dataMappingRules)
        {
            String nodePath = dataMappingRule.getNodePath();
            if (!dataModelNodesPaths.contains(nodePath))
            {
                rules.removeRule(nodePath);

                if (!changed)
                {
                    fireChanged(IDataModelEditor.NodeChangeType.GENERAL);
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Resolves all possible paths inside data model.
     * 
     * @param dataModel
     *            Instance of DataModel to resolve paths for.
     * @return Instance of {@link Set} of Strings with paths.
     */
    private Set<String> resolveDataModelNodesPaths(DataModelNode dataModel)
    {
        Set<String> result = new HashSet<String>();
        resolveDataModelNodesPaths(dataModel, result);
        return result;
    }

    /**
     * Resolves all possible paths inside data model.
     * 
     * @param node
     *            Root Instance of DataModel to resolve paths for.
     * @param result
     *            Collection of resolved paths.
     */
    private void resolveDataModelNodesPaths(DataModelNode node, Collection<String> result)
    {
        // Adds the node's path, then those of all descendants.
        String path = DataMappingUtils.getDataModelNodePath(node);
        result.add(path);

        List<DataModelNode> children = node.getChildren();
        for (DataModelNode childNode : children)
        {
            resolveDataModelNodesPaths(childNode, result);
        }
    }

    /**
     * Recomputes copy subtree on the whole model and then notifies the editor once.
     */
    private void validateCopyOfSubTree()
    {
        DataModelNode dataModel = getDataModel();
        if (dataModel != null)
        {
            validateCopyOfSubTree(dataModel, null);
            fireChanged(IDataModelEditor.NodeChangeType.GENERAL);
        }
    }

    /**
     * A node whose rule resolves to a source node gets copy subtree, reset when the parent's
     * source node has no child of the same name; other nodes lose it. Children are checked against
     * this node's source node, and the flag is finally dropped when child counts differ.
     */
    private void validateCopyOfSubTree(DataModelNode dataModelNode, SourceModelNode parentSourceNode)
    {
        DataMappingRule rule = getRule(dataModelNode);

        SourceModelNode sourceModelNode = resolveSourceNodeByXPath(dataModelNode);

        List<DataModelNode> childrenDataModelNodeList = dataModelNode.getChildren();

        SourceModelNode newParentSourceModelNode;
        if ((rule != null) && (sourceModelNode != null))
        {
            rule.setCopySubtree(true);
            newParentSourceModelNode = sourceModelNode;
            
            if (parentSourceNode != null)
            {
                String dataModelNodeName = dataModelNode.getName();
                SourceModelNode sourceModelNodeByName =
                    DataMappingUtils.getChildByDataModelNodeName(parentSourceNode, dataModelNodeName);
                if (sourceModelNodeByName == null)
                {
                    resetCopySubtree(dataModelNode);
                }
            }
        }
        else
        {
            if (rule != null)
            {
                rule.setCopySubtree(false);
            }
            resetCopySubtree(dataModelNode);
            newParentSourceModelNode = null;
        }

        for (int i = 0, childCount = childrenDataModelNodeList.size(); i < childCount; i++)
        {
            DataModelNode childDataModelNode = childrenDataModelNodeList.get(i);
            validateCopyOfSubTree(childDataModelNode, newParentSourceModelNode);
        }

        int sizeDataModelChildren = childrenDataModelNodeList.size();
        int sizeSourceModelChildren = (sourceModelNode != null) ? sourceModelNode.getChildLength() : 0;

        if ((rule != null) && rule.isCopySubtree())
        {
            if (sizeDataModelChildren != sizeSourceModelChildren)
            {
                rule.setCopySubtree(false);
                resetCopySubtree(dataModelNode);
            }
        }

    }

    private void expandAllNodes()
    {
        mTreeViewerSourceModel.expandAll();
    }

    private void collapseAllNodes()
    {
        mTreeViewerSourceModel.collapseAll();
    }

    /**
     * Connects the registry's provider for the data model input and listens for changes; a connect
     * error is shown and the listener is still registered.
     */
    private void connectDataModelDocumentProvider()
    {
        if (mDataModelEditorInput != null)
        {
            DocumentProviderRegistry defaultDocumentProviderRegistry = DocumentProviderRegistry.getDefault();
            mDataModelDocumentProvider = defaultDocumentProviderRegistry.getDocumentProvider(mDataModelEditorInput);
            if (mDataModelDocumentProvider != null)
            {
                try
                {
                    mDataModelDocumentProvider.connect(mDataModelEditorInput);
                }
                catch (CoreException e)
                {
                    CommonPlugin.errorMessage(
                        DataMappingEditorPage.this.getClass(),
                        Messages
                            .getString(
                                "Common.ERROR_MESSAGE_TITLE"), e.getLocalizedMessage());
                }
                mDataModelElementStateListener = new DataModelElementStateListener(mDataModelEditorInput);
                mDataModelDocumentProvider.addElementStateListener(mDataModelElementStateListener);
            }
        }
    }

    /**
     * Removes the listener and disconnects the input the listener was created for.
     */
    private void disconnectDataModelDocumentProvider()
    {
        if ((mDataModelDocumentProvider != null) && (mDataModelElementStateListener != null))
        {
            IFileEditorInput editorInput = mDataModelElementStateListener.getEditorInput();
            mDataModelDocumentProvider.removeElementStateListener(mDataModelElementStateListener);
            if (editorInput != null)
            {
                mDataModelDocumentProvider.disconnect(editorInput);
                mDataModelDocumentProvider = null;
            }

            mDataModelElementStateListener = null;
        }
    }
    
    /**
     * Releases the provider connection, the workspace listener and the data model composite before
     * the widget itself.
     */
    @Override
    public void dispose()
    {
        disconnectDataModelDocumentProvider();
        if (mResourceChangeListener != null)
        {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(mResourceChangeListener);
            mResourceChangeListener = null;
        }
        
        if (mDataModelContentComposite != null)
        {
            mDataModelContentComposite.dispose();
            mDataModelContentComposite = null;
        }
        super.dispose();
    }

    /**
     * Reacts to provider events for the data model file.
     */
    private class DataModelElementStateListener implements IElementStateListener
    {
        private final IFileEditorInput mEditorInput;

        public DataModelElementStateListener(IFileEditorInput fileEditorInput)
        {
            mEditorInput = fileEditorInput;
        }

        protected IFileEditorInput getEditorInput()
        {
            return mEditorInput;
        }

        @Override
        public void elementContentAboutToBeReplaced(Object element)
        {
        }

        @Override
        public void elementContentReplaced(Object element)
        {
            // New content of the same input reloads the data model.
            if (element.equals(mEditorInput))
            {
                refreshDataModel();
            }
        }

        @Override
        public void elementDeleted(Object element)
        {
            // When the deleted file has the same document name as the current data model, the file
            // name and every rule are cleared and the page reloaded, deferred to the display
            // thread.
            if (element instanceof FileEditorInput)
            {
                FileEditorInput movedFileEditorInput;
                movedFileEditorInput = (FileEditorInput) element;
                IFile file = movedFileEditorInput.getFile();
                
                DataMappingModel dataMappingModel = getDataMappingModel();
                if ((dataMappingModel == null) || (file == null))
                {
                    return;
                }
                
                String dataModelFilename = dataMappingModel.getDataModelFilename();
                if (StringUtilities.isEmpty(dataModelFilename))
                {
                    return;
                }

                IPath resourceFullPath = file.getFullPath();
                DocumentName resourceDocumentName = PathUtil.toDocumentName(resourceFullPath);
                String resourceFullName = resourceDocumentName.getFullName();

                IFile dataModelFile = WorkspaceResourceUtils.getFile(dataModelFilename);
                IPath dataModelPath = dataModelFile.getFullPath();
                DocumentName dataModelDocumentName = PathUtil.toDocumentName(dataModelPath);
                String dataModelFullName = dataModelDocumentName.getFullName();
                if (dataModelFullName.equals(resourceFullName))
                {
                    EclipseUtils.getDisplay().asyncExec(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DataMappingModel mappingModel = getDataMappingModel();
                                mappingModel.setDataModelFilename(null);
                                mappingModel.getRules().clear();
                                fireChanged(IDataModelEditor.NodeChangeType.GENERAL);
                                refreshDataModel();
                            }
                        });

                }
            }
        }

        @Override
        public void elementDirtyStateChanged(Object element, boolean dirty)
        {
        }

        /**
         * A moved data model file is reloaded from its new path, and rule node paths are renamed
         * from the old root name to the new one.
         */
        @Override
        public void elementMoved(Object originalElement, Object movedElement)
        {
            if (originalElement.equals(mEditorInput) && (movedElement instanceof FileEditorInput))
            {
                FileEditorInput movedFileEditorInput;
                movedFileEditorInput = (FileEditorInput) movedElement;
                IFile file = movedFileEditorInput.getFile();
                boolean exists = file.exists();
                if (exists)
                {
                    // Read before changeDataModel replaces the base model.
                    String prevName = mDataModelBase.getRoot().getName();
                    IPath path = file.getFullPath();
                    String filename = PathUtil.toMTextPath(path, true, false);
                    DataMappingModel dataMappingModel = getDataMappingModel();
                    String dataModelPath = dataMappingModel.getDataModelPath();
                    changeDataModel(filename, dataModelPath);
                    String currName = mDataModelBase.getRoot().getName();
                    renameOrMoveDataModel(prevName, currName);
                    dataMappingModel.setDataModelFilename(filename);
                    dataMappingModel.setDataModelPath(dataModelPath);
                    
                    fireChanged(IDataModelEditor.NodeChangeType.GENERAL);
                }
            }
        }

        /**
         * Renames the data model name in rule node paths, then rebuilds the cache.
         */
        private void renameOrMoveDataModel(String oldDataModelName, String newDataModelName)
        {
            DataMappingModel dataMappingModel = getDataMappingModel();
            DataMappingRules rules = dataMappingModel.getRules();
            rules.replaceNodePathDataModel(oldDataModelName, newDataModelName);
            refreshMappingMap();
        }
        
    }

    /**
     * Loads the data model named in the mapping model and refreshes the source root text.
     */
    private void refreshDataModel()
    {
        DataMappingModel dataMappingModel = getDataMappingModel();
        String dataModelFilename = dataMappingModel.getDataModelFilename();
        String dataModelPath = dataMappingModel.getDataModelPath();
        changeDataModel(dataModelFilename, dataModelPath);
        refreshSourceRootPath();
    }

    /**
     * A null root shows as an empty text.
     */
    private void refreshSourceRootPath()
    {
        String mappingSourceRootPath = getMappingSourceRootPath();
        if (mappingSourceRootPath == null)
        {
            mappingSourceRootPath = "";
        }
        mTextSourceRootPath.setText(mappingSourceRootPath);
    }

    private String getMappingSourceRootPath()
    {
        DataMappingModel dataMappingModel = getDataMappingModel();
        String sourceRootXPath = dataMappingModel.getSourceRootXPath();
        return sourceRootXPath;
    }
    
    /**
     * Null clears the reference, creating a rule when needed; an existing file is stored as
     * submapping reference. A file that does not exist is ignored.
     */
    private void onSubmapingRefFileChange(IFile submappingRefFile)
    {
        if (submappingRefFile == null)
        {
            DataMappingRule rule = getOrCreateSelectedRule();
            rule.changeSubmappingRef(null);
            refreshMappingMap();

            fireChanged(IDataModelEditor.NodeChangeType.GENERAL);
            mDataModelContentComposite.refreshTree();
            setTreeActionsAvailability();
        }
        else
        {
            boolean exists = submappingRefFile.exists();
            if (exists)
            {
                IPath path = submappingRefFile.getFullPath();
                String newSubmappingRefFilename = PathUtil.toMTextPath(path, true, false);

                DataMappingRule rule = getOrCreateSelectedRule();
                rule.changeSubmappingRef(newSubmappingRefFilename);
                refreshMappingMap();

                fireChanged(IDataModelEditor.NodeChangeType.GENERAL);
                mDataModelContentComposite.refreshTree();
                setTreeActionsAvailability();
            }
        }
    }

    /**
     * Rule of the selected data node, or null.
     */
    private DataMappingRule getSelectedRule()
    {
        DataModelNode selectedDataModelNode = getSelectedDataModelNode();
        DataMappingRule rule = getRule(selectedDataModelNode);
        return rule;
    }

    private DataMappingRule getOrCreateSelectedRule()
    {
        DataModelNode selectedDataModelNode = getSelectedDataModelNode();
        DataMappingRule rule = getOrCreateRule(selectedDataModelNode);
        return rule;
    }

    /**
     * Notification is switched off during the call, so changes made while the editor handles it
     * are not reported again.
     */
    private void fireChanged(IDataModelEditor.NodeChangeType type)
    {
        if (mEnableFireChanged)
        {
            mEnableFireChanged = false;
            try
            {
                mDataMappingEditor.nodeChanged(type);
            }
            finally
            {
                mEnableFireChanged = true;
            }
        }
    }

    private String getSortCollectionText(SortCollection sortCollection)
    {
        return sortCollection.toString();
    }

    /**
     * Sets the current selection of the data model tree again so that selection listeners are notified.
     */
    private void reselectDataModelViewer()
    {
        // Resetting the last node makes the selection listener process the reapplied selection
        // even when the node is unchanged.
        if (mDataModelContentComposite != null)
        {
            TreeViewer treeViewer = mDataModelContentComposite.getTreeViewer();
            ISelection selection = treeViewer.getSelection();
            mDataModelLastSelectedNode = null;
            treeViewer.setSelection(selection);
        }
    }

    /**
     * Dialog for editing a copy of a sort collection, with helper trees for taking select paths
     * from the source or data model.
     */
    private class DataMappingSortCollectionDialog extends SelectionDialog
    {
        /**
         * Column indexes of the table, also used to index the column ids and cell editors.
         */
        private static final int COLUMN_INDEX_SELECT = 0;
        private static final int COLUMN_INDEX_ORDER = 1;
        private static final int COLUMN_INDEX_CASE_ORDER = 2;
        private static final int COLUMN_INDEX_DATA_TYPE = 3;
        private TableViewer mTableSortCollection;
        private AutoCompleteTextHelper mTextDataMappingSortXPathTextHelper;
        private SortCollection mSortCollection;
        public ToolItem mButtonAdd;
        public ToolItem mButtonRemove;
        public ToolItem mButtonMoveDown;
        public ToolItem mButtonMoveUp;
        private TreeViewer mTreeViewerSource;
        private TreeViewer mTreeViewerDataModel;
        private Button mButtonSourceUse;
        private Button mButtonDataModelUse;
        private final DataModelNode mBaseDataModelNode;
        private final SourceModelNode mBaseSourceNode;
        private final DataMappingModel mDataMappingModel;
        private Label mButtonsHintLabel;

        public DataMappingSortCollectionDialog(Shell parent, FormToolkit formToolkit,
            SortCollection sortCollection, SourceModelNode sourceModelNode, DataModelNode dataModelNode,
            DataMappingModel dataMappingModel)
        {
            super(parent);
            // Writes the enclosing page's toolkit field, which the dialog's controls use.
            mFormToolkit = formToolkit;
            // Copy, so the rule's collection is untouched until OK.
            mSortCollection = new SortCollection(sortCollection);
            mBaseDataModelNode = dataModelNode;
            mBaseSourceNode = sourceModelNode;
            mDataMappingModel = dataMappingModel;

            String titleF = Messages.getString("MappingRule.Sort.Dialog.title");
            String title = MessageFormat.format(titleF, mBaseDataModelNode.getName());
            setTitle(title);
        }

        @Override
        protected Control createDialogArea(Composite parent)
        {
            Composite area = (Composite) super.createDialogArea(parent);
            createDialogControls(area);
            return area;
        }

        private void createDialogControls(Composite parent)
        {

            // Toolbar above a vertical sash with the table over the helper trees, weighted 1 to 2.
            createButtonsComposite(parent);

            SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
            GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
            sashForm.setLayoutData(gridData);
            sashForm.setLayout(new GridLayout());
            createTable(sashForm);

            createWizards(sashForm);
            sashForm.setWeights(new int[]
            {
                1, 2
            });
        }
        
        private class SortLabelProvider extends BaseLabelProvider implements ITableLabelProvider
        {
            @Override
            public Image getColumnImage(Object element, int columnIndex)
            {
                return null;
            }

            @Override
            public String getColumnText(Object element, int columnIndex)
            {
                // Text per column; the three enum columns show localized names.
                Sort sort = (Sort) element;
                switch (columnIndex)
                {
                    case COLUMN_INDEX_SELECT:
                        return sort.getSelect();
                    case COLUMN_INDEX_ORDER:
                        return sort.getOrder().getLocalizedName();
                    case COLUMN_INDEX_CASE_ORDER:
                        return sort.getCaseOrder().getLocalizedName();
                    case COLUMN_INDEX_DATA_TYPE:
                        return sort.getDataType().getLocalizedName();
                    
                    default:
                        return "";
                }
            }
        }
        
        private void createTable(Composite parent)
        {
            Table table = mFormToolkit.createTable(parent, SWT.FLAT | SWT.FULL_SELECTION);
            table.setHeaderVisible(true);
            table.setLinesVisible(true);

            mTableSortCollection = new TableViewer(table);
            GridData gridDataSortCollection = new GridData(SWT.FILL, SWT.FILL, true, true);
            mTableSortCollection.getControl().setLayoutData(gridDataSortCollection);

            mTableSortCollection.setLabelProvider(new SortLabelProvider());

            mTableSortCollection.setContentProvider(new IStructuredContentProvider()
            {
                @Override
                public void dispose()
                {
                }

                @Override
                public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
                {
                }

                @Override
                public Object[] getElements(Object inputElement)
                {
                    // Rows are the sorts of the collection.
                    return ((SortCollection) inputElement).toArray();
                }
            });

            createColumn(table, COLUMN_INDEX_SELECT, Messages.getString("MappingRule.Sort.Select.label"));
            createColumn(table, COLUMN_INDEX_ORDER, Messages.getString("MappingRule.Sort.Order.label"));
            createColumn(table, COLUMN_INDEX_CASE_ORDER, Messages.getString("MappingRule.Sort.CaseOrder.label"));
            createColumn(table, COLUMN_INDEX_DATA_TYPE, Messages.getString("MappingRule.Sort.DataType.label"));

            final String[] columnIds = new String[table.getColumnCount()];
            CellEditor[] editors = new CellEditor[columnIds.length];

            columnIds[COLUMN_INDEX_SELECT] = "SELECT";
            TextCellEditor textCellEditor = new TextCellEditor(table);
            // In CellEditor an empty string counts as valid, so non-blank text is accepted and
            // blank text gets the error message.
            textCellEditor.setValidator(new ICellEditorValidator()
            {
                @Override
                public String isValid(Object value)
                {
                    if ((value instanceof String) &&
                            !StringUtilities.isEmptyWithIgnoreWhiteSpace(((String)value)))
                    {
                        return "";
                    }
                    else
                    {
                        return Messages.getString("MappingRule.Sort.Select.error_empty");
                    }
                }
            });
            editors[COLUMN_INDEX_SELECT] = textCellEditor;

            columnIds[COLUMN_INDEX_ORDER] = "ORDER";
            // Combo editors hold the index into these value arrays.
            final SortOrder[] sortOrders = SortOrder.values();
            String[] sortOrdersLabels = new String[sortOrders.length];
            for (int i = 0, c = sortOrdersLabels.length; i < c; i++)
            {
                sortOrdersLabels[i] = sortOrders[i].getLocalizedName();
            }
            ComboBoxCellEditor orderComboEditor = new ComboBoxCellEditor(table, sortOrdersLabels, SWT.READ_ONLY);
            editors[COLUMN_INDEX_ORDER] = orderComboEditor;

            columnIds[COLUMN_INDEX_CASE_ORDER] = "CASE_ORDER";
            final CaseOrder[] caseOrders = CaseOrder.values();
            String[] caseOrdersLabels = new String[caseOrders.length];
            for (int i = 0, c = caseOrdersLabels.length; i < c; i++)
            {
                caseOrdersLabels[i] = caseOrders[i].getLocalizedName();
            }
            ComboBoxCellEditor caseOrderComboEditor = new ComboBoxCellEditor(table, caseOrdersLabels, SWT.READ_ONLY);
            editors[COLUMN_INDEX_CASE_ORDER] = caseOrderComboEditor;
            
            columnIds[COLUMN_INDEX_DATA_TYPE] = "DATA_TYPE";
            final DataType[] dataTypes = DataType.values();
            String[] dataTypesLabels = new String[dataTypes.length];
            for (int i = 0, c = dataTypes.length; i < c; i++)
            {
                dataTypesLabels[i] = dataTypes[i].getLocalizedName();
            }
            ComboBoxCellEditor dataTypeComboEditor = new ComboBoxCellEditor(table, dataTypesLabels, SWT.READ_ONLY);
            editors[COLUMN_INDEX_DATA_TYPE] = dataTypeComboEditor;
            
            mTableSortCollection.setColumnProperties(columnIds);

            mTableSortCollection.setCellModifier(new ICellModifier()
            {

                @Override
                public void modify(Object element, String property, Object value)
                {
                    // The modifier receives a table item, whose data is the sort.
                    Sort sort = (Sort) ((TableItem) element).getData();
                    if (columnIds[COLUMN_INDEX_SELECT].equals(property))
                    {
                        sort.setSelect((String)value);
                        mTableSortCollection.refresh(sort);
                        enableOK();
                    }
                    else if (columnIds[COLUMN_INDEX_ORDER].equals(property))
                    {
                        // Any order other than DESCENDING is stored as ascending; a null value
                        // means the default.
                        SortOrder sortOrder = (value != null) ? sortOrders[((Integer)value).intValue()] : SortOrder.ASCENDING;
                        boolean newAscending = !SortOrder.DESCENDING.equals(sortOrder);
                        sort.setOrderAscending(newAscending);
                        mTableSortCollection.refresh(sort);
                        enableOK();
                    }
                    else if (columnIds[COLUMN_INDEX_CASE_ORDER].equals(property))
                    {
                        CaseOrder sortOrder = (value != null) ? caseOrders[((Integer)value).intValue()] : CaseOrder.DEFAULT;
                        sort.setCaseOrder(sortOrder);
                        mTableSortCollection.refresh(sort);
                        enableOK();
                    }
                    else if (columnIds[COLUMN_INDEX_DATA_TYPE].equals(property))
                    {
                        DataType dataType = (value != null) ? dataTypes[((Integer)value).intValue()] : DataType.TEXT;
                        sort.setDataType(dataType);
                        mTableSortCollection.refresh(sort);
                        enableOK();
                    }
                }

                @Override
                public Object getValue(Object element, String property)
                {
                    Sort sort = (Sort) element;
                    if (columnIds[COLUMN_INDEX_SELECT].equals(property))
                    {
                        return sort.getSelect();
                    }
                    else if (columnIds[COLUMN_INDEX_ORDER].equals(property))
                    {
                        // Index of the current value in its value array, 0 when not found.
                        SortOrder order = sort.getOrder();
                        for (int i = 0, c = sortOrders.length; i < c; i++)
                        {
                            if (sortOrders[i].equals(order))
                            {
                                return i;
                            }
                        }
                        return 0;
                    }
                    else if (columnIds[COLUMN_INDEX_CASE_ORDER].equals(property))
                    {
                        CaseOrder caseOrder = sort.getCaseOrder();
                        for (int i = 0, c = caseOrders.length; i < c; i++)
                        {
                            if (caseOrders[i].equals(caseOrder))
                            {
                                return i;
                            }
                        }
                        return 0;
                    }
                    else if (columnIds[COLUMN_INDEX_DATA_TYPE].equals(property))
                    {
                        DataType dataType = sort.getDataType();
                        for (int i = 0, c = dataTypes.length; i < c; i++)
                        {
                            if (dataTypes[i].equals(dataType))
                            {
                                return i;
                            }
                        }
                        return 0;
                    }
                    return "";
                }

                @Override
                public boolean canModify(Object element, String property)
                {
                    // Every cell is editable.
                    return true;
                }
            });

            mTableSortCollection.setCellEditors(editors);
            
            // The select editor's text gets autocompletion of source element and attribute names
            // with values, below the base source node.
            Text text = (Text) editors[0].getControl();
            int types = ContentProposalProvider.SOURCE_ATTRIBUTES | ContentProposalProvider.SOURCE_ELEMENTS | 
                ContentProposalProvider.ONLY_NODES_WITH_VALUE;
            mTextDataMappingSortXPathTextHelper =
                new AutoCompleteTextHelper(text, mFormToolkit, types, true, "");
            mTextDataMappingSortXPathTextHelper.connect(mBaseSourceNode, mDataMappingModel);
            
            
            // Button states follow the table selection.
            mTableSortCollection.addPostSelectionChangedListener(new ISelectionChangedListener()
            {
    
                @Override
                public void selectionChanged(SelectionChangedEvent event)
                {
                    setTreeActionsAvailability();
                }
            });

            table.layout();
        }

        /**
         * Hint label, two use buttons and two helper trees in a two-column grid.
         */
        private void createWizards(Composite parent)
        {
            Composite composite = new Composite(parent, SWT.NONE);
            GridData gridDataComposite = new GridData(SWT.FILL, SWT.FILL, true, true);
            composite.setLayoutData(gridDataComposite);
            int columns = 2;
            GridLayout gridLayout = new GridLayout(columns, true);
            SWTUtils.resetMarginsGridLayout(gridLayout);
            composite.setLayout(gridLayout);
            
            mButtonsHintLabel = new Label(composite, SWT.FLAT | SWT.WRAP);
            mButtonsHintLabel.setText(Messages.getString("MappingRule.Sort.Dialog.use_buttons_hint"));
            GridData gridDataButtonsHintLabel = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            gridDataButtonsHintLabel.horizontalSpan = columns;
            mButtonsHintLabel.setLayoutData(gridDataButtonsHintLabel);
            
            mButtonSourceUse = mFormToolkit.createButton(composite, Messages
                    .getString("MappingRule.Sort.Dialog.use_source_model_node_xpath"), SWT.FLAT);
            
            mButtonDataModelUse = mFormToolkit.createButton(composite, Messages
                    .getString("MappingRule.Sort.Dialog.use_data_model_node_xpath"), SWT.FLAT);
            
            Tree treeSource = mFormToolkit.createTree(composite, SWT.FLAT | SWT.SINGLE);
            TreeViewer treeViewer = new TreeViewer(treeSource);

            GridData gridDataTreeSource = new GridData(SWT.FILL, SWT.FILL, true, true);
            treeSource.setLayoutData(gridDataTreeSource);
            treeViewer.addSelectionChangedListener(new ISelectionChangedListener()
            {
                @Override
                public void selectionChanged(SelectionChangedEvent event)
                {
                    setTreeActionsAvailability();
                }
            });

            SourceModelTreeContentProvider sourceModelTreeContentProvider = new SourceModelTreeContentProvider();
            treeViewer.setContentProvider(sourceModelTreeContentProvider);
            treeViewer.setLabelProvider(sourceModelTreeContentProvider);

            // The source helper tree is rooted at the base source node through its own model,
            // shown three levels deep.
            if (mBaseSourceNode != null)
            {
                SourceModelNode selectedSourceNode = mBaseSourceNode;
                SourceModel sourceModel = new SourceModel();
                sourceModel.setRoot(selectedSourceNode);
                treeViewer.setInput(new SourceModelInput(sourceModel));
                treeViewer.expandToLevel(3);
            }
            mTreeViewerSource = treeViewer;
            // Double-click does the same as the use button.
            mTreeViewerSource.addDoubleClickListener(new IDoubleClickListener()
            {
                @Override
                public void doubleClick(DoubleClickEvent event)
                {
                    doUseSourceNode();
                }
            });
            
            Tree treeDataModel = mFormToolkit.createTree(composite, SWT.FLAT | SWT.SINGLE);
            TreeViewer dataModelTreeViewer = new TreeViewer(treeDataModel);
            GridData gridDataTreeDataModel = new GridData(SWT.FILL, SWT.FILL, true, true);
            treeDataModel.setLayoutData(gridDataTreeDataModel);
            dataModelTreeViewer.addSelectionChangedListener(new ISelectionChangedListener()
            {
                
                @Override
                public void selectionChanged(SelectionChangedEvent event)
                {
                    setTreeActionsAvailability();
                }
            });
            
            DataModelTreeContentProvider dataModelTreeContentProvider = new DataModelTreeContentProvider();
            dataModelTreeViewer.setContentProvider(dataModelTreeContentProvider);
            dataModelTreeViewer.setLabelProvider(dataModelTreeContentProvider);
            // The data helper tree is rooted at the base data node, two levels deep.
            DataModelNode selectedDataModelNode = mBaseDataModelNode;
            dataModelTreeViewer.setInput(new DataModelInput(selectedDataModelNode));
            dataModelTreeViewer.expandToLevel(2);
            mTreeViewerDataModel = dataModelTreeViewer;
            mTreeViewerDataModel.addDoubleClickListener(new IDoubleClickListener()
            {
                @Override
                public void doubleClick(DoubleClickEvent event)
                {
                    doUseDataModelNode();
                }
            });

            mButtonSourceUse.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    doUseSourceNode();
                }
            });
            
            mButtonDataModelUse.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    doUseDataModelNode();
                }
            });
        }
        
        private void createColumn(Table table, int columnIndex, final String columnLabel)
        {
            // Centered column; widths are set in initializeBounds.
            final TableColumn column = new TableColumn(table, SWT.CENTER);
            column.setText(columnLabel);
        }

        /**
         * Path of the helper-selected data node relative to the base node: when its absolute xpath
         * lies under the base's, "/order/items/item/price" under "/order/items/item" gives
         * "price"; otherwise the relative xpaths of the nodes below the base are joined.
         */
        private String getDataModelXPath()
        {
            DataModelNode selectedDataModelNode = mBaseDataModelNode;
            DataModelNode dataModelNode = getDataModelNode();

            String xpath;
            
            MappingData rootMappingData = getMappingData(selectedDataModelNode);
            MappingData mappingData = getMappingData(dataModelNode);
            
            String rootContextAbsolutePath = rootMappingData.contextAbsolutePath + "/";
            if (mappingData.contextAbsolutePath.startsWith(rootContextAbsolutePath))
            {
                xpath = mappingData.contextAbsolutePath.substring(rootContextAbsolutePath.length());
            }
            else
            {
                xpath = resolveXPathRelation(dataModelNode, selectedDataModelNode);
            }
            
            return xpath;
        }

        /**
         * Stops at null, at the base node or at the tree root, and joins each node's own xpath
         * with "/", so nodes C and D with xpaths "c" and "d" below the base give "c/d".
         */
        private String resolveXPathRelation(DataModelNode currentNode, DataModelNode rootNode)
        {
            if ((currentNode == null) || currentNode.equals(rootNode) || (currentNode.getParentNode() == null))
            {
                return "";
            }

            String path = resolveXPathRelation(currentNode.getParentNode(), rootNode);
            path = path + (((path != null) && (path.length() > 0)) ? "/" : "") +
                   getMappingData(currentNode).xpath;

            return path;
        }

        /**
         * Changes the selected sort and enables OK; no selection does nothing.
         */
        private void modifySortSelect(String select)
        {
            Sort sort = getActiveSort();
            if (sort != null)
            {
                sort.setSelect(select);
                enableOK();
                mTableSortCollection.refresh();
            }
        }

        /**
         * Modifies sort data type.
         * @param dataType Data type to set.
         */
        private void modifySortDataType(DataType dataType)
        {
            Sort sort = getActiveSort();
            if (sort != null)
            {
                sort.setDataType(dataType);
                enableOK();
                mTableSortCollection.refresh();
            }
        }

        /**
         * Gets selected node in Source model tree viewer.
         * @return Instance of SourceModelNode, may be null.
         */
        private SourceModelNode getSourceModelNode()
        {
            // Selected node of the source helper tree, or null.
            SourceModelNode node = (SourceModelNode) SWTUtils.getSelectionNode(mTreeViewerSource);
            return node;
        }

        /**
         * Gets selected node in Data model tree viewer.
         * @return Instance of DataModelNode, may be null.
         */
        private DataModelNode getDataModelNode()
        {
            DataModelNode node = (DataModelNode) SWTUtils.getSelectionNode(mTreeViewerDataModel);
            return node;
        }

        /**
         * Add, remove, down and up tool items.
         */
        protected void createButtonsComposite(Composite parent)
        {
            ToolBar toolBar = new ToolBar(parent, SWT.FLAT);
            toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            createButtonAdd(toolBar);
            createButtonRemove(toolBar);
            createButtonMoveDown(toolBar);
            createButtonMoveUp(toolBar);
        }

        private void createButtonAdd(ToolBar toolBar)
        {
            mButtonAdd = new ToolItem(toolBar, SWT.FLAT);
            mButtonAdd.setImage(DataMappingPlugin.getImage("icons/add.gif"));
            mButtonAdd.setToolTipText(Messages.getString("DataModelPage.ADD"));

            mButtonAdd.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        // Appends a new sort, selects it and opens its select cell for editing.
                        Sort newSort = new Sort();
                        getSortCollection().add(newSort);
                        enableOK();
                        refreshTable();

                        SWTUtils.setSelectionNode(newSort, mTableSortCollection);

                        mTableSortCollection.editElement(newSort, COLUMN_INDEX_SELECT);
                    }
                });
        }

        protected void createButtonRemove(ToolBar toolBar)
        {
            mButtonRemove = new ToolItem(toolBar, SWT.FLAT);
            mButtonRemove.setImage(DataMappingPlugin.getImage("icons/delete.gif"));
            mButtonRemove.setToolTipText(Messages.getString("DataModelPage.REMOVE"));

            mButtonRemove.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        // After removal the same index is selected, the new last one when the last
                        // was removed, or nothing when empty; removing index 1 of 3 selects the
                        // former third.
                        Sort activeSort = getActiveSort();
                        SortCollection sortCollection = getSortCollection();
                        boolean last = sortCollection.isLast(activeSort);
                        int indexOf = sortCollection.indexOf(activeSort);

                        sortCollection.remove(activeSort);
                        enableOK();

                        refreshTable();

                        int index = sortCollection.isEmpty() ? -1 : (last ? sortCollection.size() - 1 : indexOf);
                        if (index >= 0)
                        {
                            Sort sort = sortCollection.get(index);
                            SWTUtils.setSelectionNode(sort, mTableSortCollection);
                        }
                    }
                });
        }

        protected void createButtonMoveDown(ToolBar toolBar)
        {
            mButtonMoveDown = new ToolItem(toolBar, SWT.FLAT);
            mButtonMoveDown.setImage(DataMappingPlugin.getImage("icons/down.gif"));
            mButtonMoveDown.setToolTipText(Messages.getString("DataModelPage.DOWN"));

            mButtonMoveDown.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        Sort activeSort = getActiveSort();
                        // Moves the selected sort one place down and keeps it selected.
                        getSortCollection().moveNext(activeSort);
                        enableOK();
                        refreshTable();
                        SWTUtils.setSelectionNode(activeSort, mTableSortCollection);
                    }
                });
        }

        protected void createButtonMoveUp(ToolBar toolBar)
        {
            mButtonMoveUp = new ToolItem(toolBar, SWT.FLAT);
            mButtonMoveUp.setImage(DataMappingPlugin.getImage("icons/up.gif"));
            mButtonMoveUp.setToolTipText(Messages.getString("DataModelPage.UP"));

            mButtonMoveUp.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        Sort activeSort = getActiveSort();
                        getSortCollection().movePrev(activeSort);
                        enableOK();
                        refreshTable();
                        SWTUtils.setSelectionNode(activeSort, mTableSortCollection);
                    }
                });
        }

        public SortCollection getSortCollection()
        {
            return mSortCollection;
        }

        @Override
        protected void initializeBounds()
        {
            // Size is fixed at 800 by 800 before the base bounds; the input is set only after
            // layout.
            getContents().getParent().setSize(800, 800);
            getContents().getParent().layout();

            super.initializeBounds();
            mTableSortCollection.setInput(mSortCollection);
            if (!mSortCollection.isEmpty())
            {
                Sort sort = mSortCollection.get(0);
                SWTUtils.setSelectionNode(sort, mTableSortCollection);
            }
            setTreeActionsAvailability();
            
            final Table table = mTableSortCollection.getTable();
            int columnsWidthSum = 0;
            // Columns 1 to 3 are packed plus 50 pixels when rows exist, or 120 pixels when empty;
            // the select column takes the remaining client width minus 10.
            for (int i = 1, c = table.getColumnCount(); i < c; i++)
            {
                final TableColumn column = table.getColumn(i);
                if (!mSortCollection.isEmpty())
                {
                    column.pack();
                    column.setWidth(column.getWidth()+50);
                }
                else
                {
                    column.setWidth(120);
                }
                columnsWidthSum += column.getWidth(); 
            }
            final TableColumn columnSelect = table.getColumn(0);
            columnSelect.setWidth(table.getClientArea().width - columnsWidthSum - 10);
            
            EclipseUtils.setLocationToCenterScreen(this);
        }

        /**
         * Returns active sort.
         * @return Instance of Sort, may be null if no selection.
         */
        private Sort getActiveSort()
        {
            Sort selectionNode = (Sort) SWTUtils.getSelectionNode(mTableSortCollection);
            return selectionNode;
        }

        /**
         * Remove and moves need a selected sort and its position; the use buttons also need a
         * selected leaf, and the data one a non-empty relative path.
         */
        private void setTreeActionsAvailability()
        {
            Sort selectionNode = getActiveSort();

            boolean enabledAdd = true,
                    enabledRemove = selectionNode != null,
                    enabledMoveUp = (selectionNode != null) && !getSortCollection().isFirst(selectionNode),
                    enabledMoveDown = (selectionNode != null) && !getSortCollection().isLast(selectionNode);
            
            SourceModelNode sourceModelNode = getSourceModelNode();
            boolean enabledSourceUse = enabledRemove &&
                    (sourceModelNode != null) && (sourceModelNode.getChildLength() == 0);
            
            DataModelNode dataModelNode = getDataModelNode();
            String dataModelXPath = getDataModelXPath();
            boolean enabledDataModelUse = enabledRemove &&
                    (dataModelNode != null) && (dataModelNode.getChildLength() == 0) &&
                        !StringUtilities.isEmpty(dataModelXPath);
            
            mButtonAdd.setEnabled(enabledAdd);
            mButtonRemove.setEnabled(enabledRemove);
            mButtonMoveUp.setEnabled(enabledMoveUp);
            mButtonMoveDown.setEnabled(enabledMoveDown);
            mButtonSourceUse.setEnabled(enabledSourceUse);
            mButtonDataModelUse.setEnabled(enabledDataModelUse);
        }

        private void refreshTable()
        {
            mTableSortCollection.refresh();
        }

        private void enableOK()
        {
            // OK becomes usable after any change.
            getOkButton().setEnabled(true);
        }


        @Override
        protected Control createContents(Composite parent)
        {
            Control result = super.createContents(parent);
            // OK starts disabled, so an unchanged dialog can only be cancelled.
            getOkButton().setEnabled(false);
            return result;
        }

        @Override
        protected void okPressed()
        {
            // Runs backwards so removing blank-select sorts does not shift indexes still to be
            // visited.
            for (int i = mSortCollection.size() - 1; i >= 0; i--)
            {
                if (StringUtilities.isEmptyWithIgnoreWhiteSpace(
                    mSortCollection.get(i).getSelect()))
                {
                    mSortCollection.remove(i);
                }
            }
            super.okPressed();
        }

        private void doUseSourceNode()
        {
            // Checks the button state so double-click obeys the same rules; the path is taken
            // relative to the base source node without a leading slash.
            if (mButtonSourceUse.isEnabled())
            {
                SourceModelNode selectedNode = mBaseSourceNode;
                SourceModelNode node = getSourceModelNode();
                
                String path = node.getPath(selectedNode);
                if (path.startsWith("/"))
                {
                    path = path.substring(1);
                }
                modifySortSelect(path);
            }
        }

        private void doUseDataModelNode()
        {
            // Uses the relative data path and sets NUMBER for number nodes, TEXT otherwise.
            if (mButtonDataModelUse.isEnabled())
            {
                String xpath = getDataModelXPath();
                modifySortSelect(xpath);
                
                DataModelNode dataModelNode = getDataModelNode();
                DataType dataType = (dataModelNode.getDataType() == DataModelNodeDataType.NUMBER) ? 
                    DataType.NUMBER : DataType.TEXT;
                modifySortDataType(dataType);
            }
        }
        
        @Override
        protected Point getInitialLocation(Point initialSize)
        {
            // Default placement.
            return super.getInitialLocation(initialSize);
        }
    }

    /**
     * Called on mapping editor save.
     */
    void onSave()
    {
        // Rules of removed nodes are pruned on save, and the form message is cleared.
        validateRulesDependingOnDataModel();
        
        // Clear the form message when the model is saved.
        mMainForm.setMessage(null, IMessageProvider.NONE);
    }

    /**
     * False for non-JSON sources; creating the data source may throw.
     */
    private boolean isJSONRootElement613Added()
    {
        DataSource dataSource = getDataSource();
        if (dataSource instanceof JSONDataSource)
        {
            JSONDataSource jsonDataSource = (JSONDataSource) dataSource;
            String jsonData = jsonDataSource.getJsonData();
            return isJSONRootElement613Added(jsonData);
        }
        return false;
    }

    /**
     * Decides on the first key only: true when its value is a JSON array, false otherwise; an
     * empty object gives false.
     */
    private boolean isJSONRootElement613Added(String json)
    {
        JSONObject jsonObject = new OrderedJSONObject(json);
        for (Iterator it = jsonObject.keySet().iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            if (jsonObject.get(key) instanceof JSONArray)
            {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Null stays null; a non-blank name without a prefix gives an empty prefix, a blank one gives
     * null.
     */
    private String getNamespacePrefix(String nodeName)
    {
        if (nodeName == null)
        {
            return null;
        }
        String result = DOMUtils.extractNamespacePrefix(nodeName);
        if (result == null && !nodeName.isBlank())
        {
            result = ""; 
        }
        return result;
    }

    /**
     * Returns the source model node related to data model node by xpath.
     * 
     * @param absoluteXPath
     *            Xpath to resolve by.
     * @return Instance of SourceModelNode or null if not found.
     */
    private SourceModelNode resolveSourceNodeByXPath(List<NodeName> absoluteXPath)
    {
        // Null when no source model is loaded.
        SourceModel sourceModel = getSourceModel();
        if (sourceModel != null)
        {
            SourceModelNode sourceModelRoot = sourceModel.getRoot();
            return resolveSourceNodeByXPath(absoluteXPath, sourceModelRoot);
        }
        return null;
    }

    /**
     * Evaluates absolute xpath segments of data model node.
     * 
     * @param node
     *            Data model node to resolve absolute path for.
     * @return Evaluated path segments.
     */
    private List<NodeName> resolveAbsoluteXPathSegments(DataModelNode node)
    {
        // Like resolveAbsoluteXPath but returns namespace-aware segments; null for no rule or an
        // empty xpath.
        if (node == null)
        {
            return null;
        }

        MappingData mappingData = new MappingData();
        findContext(node, mappingData);
        DataMappingRule rule = getRule(node);
        mappingData.xpath = (rule != null) ? rule.getXPath() : "";

        List<NodeName> result;
        if ((rule == null) || StringUtilities.isEmpty(mappingData.xpath))
        {
            result = null;
        }
        else
        {
            DataMappingRule submappingRefRule = rule.getSubmappingRefRule();
            // Prefixes are resolved in the submapping rule's model when the rule has one.
            DataMappingModel model = submappingRefRule != null ? submappingRefRule.getModel() : rule.getModel(); 
            result = convertXPathToNodeNames(mappingData.xpath, model);

            if (!isAbsoluteMappingXPath(mappingData.xpath))
            {
                List<NodeName> contextAbsoluteXPath = resolveAbsoluteXPathSegments(mappingData.context);
                if (contextAbsoluteXPath != null)
                {
                    // A relative xpath gets the context's segments in front; the list from
                    // convertXPathToNodeNames accepts insertion.
                    result.addAll(0, contextAbsoluteXPath);
                }
            }
        }

        DataMappingModel dataMappingModel = getDataMappingModel();
        String sourceRootXPath = dataMappingModel.getSourceRootXPath();
        List<NodeName> sourceRootNodeNames = convertXPathToNodeNames(sourceRootXPath, dataMappingModel);
        if ((sourceRootNodeNames != null) && !sourceRootNodeNames.isEmpty())
        {
            // As in the string version, only absolute xpaths are joined to the source root.
            if (isAbsoluteMappingXPath(mappingData.xpath))
            {    
                result = DataMappingUtils.absolutePath(result, sourceRootNodeNames);
            }
        }
        return result;
    }
    
    /**
     * Turns each non-empty path step into a name with its namespace URI from the model; a missing
     * URI becomes an empty string, and unprefixed names are looked up with an empty prefix.
     */
    private List<NodeName> convertXPathToNodeNames(String xpath, DataMappingModel model)
    {
        PathModelNode pathModelNode = PathModelNode.valueOf(xpath);
        List<NodeName> result = new ArrayList<NodeName>();
        
        PathModelNode pn = pathModelNode;
        while (pn != null)
        {
            String nodeName = pn.getNodeName();
            if (!StringUtilities.isEmpty(nodeName))
            {
                String namespacePrefix = getNamespacePrefix(nodeName);
                String namespaceURI = namespacePrefix != null ? model.getNamespaceURI(namespacePrefix) : "";
                namespaceURI = (namespaceURI != null) ? namespaceURI : "";
                NodeName nodeNameObj = new NodeName(nodeName, namespaceURI);
                result.add(nodeNameObj);
            }

            pn = pn.getChild();
        }
        return result;
    }
    
    /**
     * Returns the source model node related to data model node by xpath.
     * 
     * @param absoluteXPath
     *            Xpath to resolve by.
     * @param sourceModelRoot
     *            Instance of root of source model.
     * @return Instance of SourceModelNode or null if not found.
     */
    private SourceModelNode resolveSourceNodeByXPath(List<NodeName> absoluteXPath, SourceModelNode sourceModelRoot)
    {
        // The first segment must match the root by name and URI, then each further segment must
        // match a child; the first matching child is taken, and any miss returns null.
        if ((sourceModelRoot == null) || (absoluteXPath == null))
        {
            return null;
        }
        
        NodeName sourceRootNodeName = NodeName.valueOf(sourceModelRoot);
        NodeName pathRootNodeName = absoluteXPath.get(0);
        boolean found = sourceRootNodeName.equalsToURI(pathRootNodeName);
        if (found)
        {
            SourceModelNode currentSourceModelNode = sourceModelRoot;
            for (int i = 1, size = absoluteXPath.size(); i < size; i++)
            {
                NodeName nodeName = absoluteXPath.get(i);
                
                List<SourceModelNode> children = currentSourceModelNode.getChildren();
                
                SourceModelNode sourceChild = null;
                for (SourceModelNode ch : children)
                {
                    NodeName sourceNodeName = NodeName.valueOf(ch);
                    if (sourceNodeName.equalsToURI(nodeName))
                    {
                        sourceChild = ch;
                        break;
                    }
                }
                
                if (sourceChild == null)
                {
                    return null;
                }
                
                currentSourceModelNode = sourceChild;
            }
            return currentSourceModelNode;
        }
        else
        {
            return null;
        }
    }
}
