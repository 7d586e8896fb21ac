/*
 * Displays the result of applying the edited data mapping to a test data source as a lazily
 * filled, fully expanded tree, and publishes validation warnings as markers on the mapping file.
 * The editor calls refreshTree, which stores the source, model and parameter names, rebuilds the
 * parameter inputs and reloads the tree. reloadData applies the mapping, computes the result
 * together with the project metadata, collects leaf warnings in mValidationErrors keyed by node
 * path, and hands the first result provider to the viewer. showReloadErrors shows or hides the
 * error label and turns the collected warnings into markers. gotoMarker later uses a marker's path
 * and occurrence to select the matching node.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.api.databinding.CSVDataSource;
import de.dorrevia.mtext.api.databinding.DataMapping;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.JSONDataSource;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.databinding.XMLDataSource;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.datamapping.DataMappingModel;
import de.dorrevia.mtext.format.datamapping.DataModelDataMapping;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueFormatter;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderType;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingLoader;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.NamedDataSource;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.format.dataprovider.script.DataNode;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.nature.MTextProjectBuilder;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.util.DataMappingErrorMarkerInfo;
import de.dorrevia.mtext.workbench.common.util.ErrorMarkerInfo;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.ConfigChangedListener;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.DataSourceSelectionComposite;
import de.dorrevia.mtext.workbench.datamapping.editors.databinding.MappingParamsTestUI;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor;
import de.dorrevia.mtext.workbench.datamapping.property.DataMappingProperties;
import de.dorrevia.mtext.workbench.datamapping.util.DataMappingUtils;
import de.dorrevia.mtext.workbench.datamapping.views.DataModelLabelProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.FileEditorInput;
import org.xml.sax.SAXException;

/**
 * Show a tree with the data retrieved from the data source and the data
 * mapping model. This component uses a lazy tree content provider for this.
 */
public class MappingResult extends Composite {
  /**
   * Placed between a node's name and its non-empty value in tree labels, so a node named total
   * with value 5 reads "total : 5".
   */
  private static final String NAME_VALUE_SEPARATOR = " : ";

  /**
   * Prefix for the selection cache of the {@link DataSourceSelectionComposite}.
   */
  private static final String TEST_SOURCE_SELECTION_PREFIX = "DataMappingResult";

  /**
   * Locale used by validateTree and selectNode, read once when the instance is created.
   */
  private Locale mDefaultLocale = DataMappingUtils.getDefaultLocale();

  /**
   * Preference key that keeps the classic compatibility checkbox state across sessions; it is read
   * when the tree area is built and written on each toggle.
   */
  private static final String CLASSIC_COMPATIBILITY_PREFERENCE_KEY = "MappingResult.CLASSIC_COMPATIBILITY";

  private FormToolkit mFormToolkit;

  private Form mMainForm;

  /**
   * Tree for the data which is calculated from the data source and the currently
   * edited mapping. All tree elements are reloaded whenever the input changes.
   */
  private TreeViewer mTreeViewerSourceModel;

  /**
   * Red error line above the tree; empty text counts as no error, and showReloadErrors then hides
   * it and excludes it from the layout.
   */
  private Label mLabelError;
  /**
   * Body of the parameters section; refreshTree disposes and refills its children whenever the
   * model declares parameters.
   */
  private Composite mParametersComposite;

  /**
   * Properties with the selected test parameters.
   */
  private DataMappingProperties mDataMappingProperties;

  /**
   * Hyperlink for applying the test parameters and reloading the resulting tree.
   */
  private ImageHyperlink mHyperlink;

  /**
   * Section holding the data source selection; refreshTree hides its parent when the editor hands
   * in an XML or JSON source.
   */
  private Composite mDataSourceComposite;

  /**
   * UI for selecting the data source used for the test.
   */
  private DataSourceSelectionComposite mDataSourceSelectionComposite;
  /**
   * Model stored by refreshTree; the one-argument reloadData reuses it together with mParamNames,
   * so refreshTree must run before any reload triggered from the UI.
   */
  private DataMappingModel mDataMappingModel;
  /**
   * Parameter names of mDataMappingModel; test values are looked up for each of them on reload.
   */
  private List<String> mParamNames;
  /**
   * Owning editor: it supplies the mapping file for markers and the project for metadata, and is
   * told about data source changes.
   */
  private IDataModelEditor mEditor;
  /**
   * Data source last passed to refreshTree; used as the fallback when the selection composite
   * creates no source.
   */
  private DataSource mDataSource;

  /**
   * List of validation problems of nodes of the generated tree.
   * The key is the path of a data model node. The value is the list of known errors
   * of this node.
   */
  private Map<String, List<ErrorMarkerInfo>> mValidationErrors;

  /**
   * When unchecked, computeAll runs with tonic-compatible equality switched on; when checked, it
   * runs in classic mode.
   */
  private Button mClassicCompatibility;

  public MappingResult (Composite parent, final IDataModelEditor editor, FormToolkit formToolkit,
                        DataMappingProperties dataMappingProperties) {
    super(parent, SWT.NONE);
    mFormToolkit = formToolkit;
    mDataMappingProperties = dataMappingProperties;
    mEditor = editor;

    initialize();
    // Created after initialize; the listeners registered there read this map only once they fire.
    mValidationErrors = new HashMap<String, List<ErrorMarkerInfo>>();

  } // MappingResult

  /**
   * Builds the form and stacks, top to bottom, the data source section, the parameters section,
   * and the error label with the tree.
   */
  private void initialize() {
    GridLayout gridLayout = new GridLayout(1, false);
    SWTUtils.resetMarginsGridLayout(gridLayout);
    setLayout(gridLayout);
    
    createMainForm();
    Composite body = mMainForm.getBody();
    createDataSourceComposite(body); 
    createParametersComposite(body);
    createTreeComposite(body);
  } // initialize

  private void createMainForm() {
    GridLayout gridLayout = new GridLayout();
    SWTUtils.resetMarginsGridLayout(gridLayout);
    // The 5-pixel top margin separates the form title from the border of the composite.
    gridLayout.marginTop = 5;
    mMainForm = mFormToolkit.createForm(this);
    mMainForm.setLayoutData(new GridData(GridData.FILL_BOTH));
    mMainForm.setLayout(gridLayout);
    mMainForm.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
    mMainForm.getBody().setLayout(new GridLayout());
    
    String formTitle = Messages.getString("dataMapping.temoraryViewer.title");
    mMainForm.setText(formTitle);
    Image formImage = DataMappingPlugin.getImage("icons/datamapping.gif");
    mMainForm.setImage(formImage);
    
    FormColors colors = mFormToolkit.getColors();
    Color top = colors.getColor(IFormColors.H_GRADIENT_END);
    Color bot = colors.getColor(IFormColors.H_GRADIENT_START);
    // Draws the title background as a gradient from H_GRADIENT_END to H_GRADIENT_START, reaching
    // the second color at 100 percent, laid out vertically.
    mMainForm.setTextBackground(new Color[] {top, bot}, new int[] {100}, true);
  } // createMainForm

  /**
   * The selection composite offers only the four listed data source definitions and stores its
   * choice in mDataMappingProperties under TEST_SOURCE_SELECTION_PREFIX.
   */
  private Composite createDataSourceComposite(Composite parent) {
    String title = Messages.getString("LABEL_SOURCE_MODEL_FILE");
    GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
    mDataSourceComposite = SWTUtils.createSection(
        parent, mFormToolkit, title, Section.TITLE_BAR, layoutData);
    mDataSourceComposite.setLayout(new GridLayout());
    mDataSourceComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

    mDataSourceSelectionComposite = new DataSourceSelectionComposite(mDataSourceComposite, SWT.NONE,
        mFormToolkit, title + ": ", mDataMappingProperties, TEST_SOURCE_SELECTION_PREFIX,
        new String[] {
            "de.dorrevia.mtext.workbench.datamapping.FileDataSourceDefinition",
            "de.dorrevia.mtext.workbench.datamapping.XSDDataSourceDefinition",
            "de.dorrevia.mtext.workbench.datamapping.JSONDataSourceDefinition",
            "de.dorrevia.mtext.workbench.datamapping.JSONSchemaDataSourceDefinition"
      });
    GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
    mDataSourceSelectionComposite.setLayoutData(gd);
    // On each selection change the tree is reloaded, the error label and markers are updated, and
    // only then is the editor notified, so it sees the new state.
    mDataSourceSelectionComposite.addConfigChangedListener(new ConfigChangedListener() {
      public void configChanged() {
        doDataSourceSelectionChanged();
        showReloadErrors();
        mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
      }
    });
  
    return mDataSourceComposite;
  } // createDataSourceComposite

  /**
   * Determine the currently selected data source and reload the tree with it.
   */
  protected void doDataSourceSelectionChanged() {
    // Any exception raised while creating the source or reloading is shown in an error dialog
    // instead of escaping into the SWT listener.
    try {
      DataSource dataSource = null;
      if (mDataSourceSelectionComposite != null) {
        dataSource = mDataSourceSelectionComposite.createDataSource();
      }
      // If the selection composite has no source configured, the source last passed to refreshTree
      // is used; if that is null too, reloadData reports the missing source.
      if (dataSource == null) {
        // Use alternative source if available.
        dataSource = (mDataSource);            
      }
      reloadData(dataSource);
    } catch (Exception e) {
      CommonPlugin.errorMessage(MappingResult.class, null, 
          Messages.getString("Common.ERROR_MESSAGE_TITLE"),
          Messages.format("Common.CREATE_DATA_SOURCE_ERROR", e.getLocalizedMessage()));
    }
  } // doDataSourceSelectionChanged
  
  /**
   * Creates the section empty and returns it; refreshTree fills it and decides whether it is
   * visible.
   */
  private Composite createParametersComposite(Composite parent) {
    String title = Messages.getString(
        "DocumentDataBindingEditor.TestPage.PARAMETERS_TITLE");
    GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
    mParametersComposite = SWTUtils.createSection(
        parent, mFormToolkit, title, Section.TITLE_BAR, layoutData);
    mParametersComposite.setLayout(new GridLayout());
    mParametersComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    return mParametersComposite;
  } // createParametersComposite

  /**
   * Lays out a two-column grid: the tree fills column one across two rows, the expand and collapse
   * buttons sit in column two, and the compatibility checkbox sits below.
   */
  private void createTreeComposite(Composite parent) {
    mLabelError = mFormToolkit.createLabel(parent, "", SWT.NONE);
    mLabelError.setForeground(SystemColor.RED);
    mLabelError.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
  
    Composite treeParent = mFormToolkit.createComposite(parent);
    GridData treeParentGD = new GridData(GridData.FILL_BOTH);
    treeParentGD.verticalIndent = 5;
    treeParent.setLayoutData(treeParentGD);
    
    GridLayout gridLayout = new GridLayout(2, false);
    SWTUtils.resetMarginsGridLayout(gridLayout);
    treeParent.setLayout(gridLayout);
    
    // SWT.VIRTUAL is required by the lazy content provider, which creates tree items only when the
    // viewer asks for a given index.
    Tree tree = mFormToolkit.createTree(treeParent, SWT.VIRTUAL | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
    
    // Replaces the viewer's default input handling: with redraw off it drops all items, attaches
    // the new root and starts lazy loading, then expands every level; redraw is restored in
    // finally so a failure cannot leave the tree frozen.
    mTreeViewerSourceModel = new TreeViewer(tree) {
      @Override
      protected void inputChanged(Object input, Object oldInput) {
        Control treeControl = getControl();
        treeControl.setRedraw(false);
        try {
          removeAll(treeControl);
          
          // Attach the root to the tree control.
          treeControl.setData(getRoot());
          internalInitializeTree(treeControl);
          
          // Expand all levels
          expandAll();
        } finally {
          treeControl.setRedraw(true);
        }
      }
    }; // mTreeViewerSourceModel
    
    createTreeButtons(treeParent);
    // Hash lookup lets the viewer find an element's item directly, which the lazy replace,
    // setChildCount and setSelection calls with data elements depend on.
    mTreeViewerSourceModel.setUseHashlookup(true);
    // Expand all children.
    mTreeViewerSourceModel.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
    
    // One object serves as both content and label provider so both share mInput, the pseudo root
    // they compare by identity.
    DataProviderTreeContentProvider provider = new DataProviderTreeContentProvider();
    mTreeViewerSourceModel.setContentProvider(provider);
    mTreeViewerSourceModel.setLabelProvider(provider);
    GridData gridDataTree = new GridData(GridData.FILL_BOTH);
    gridDataTree.verticalSpan = 2;
    mTreeViewerSourceModel.getTree().setLayoutData(gridDataTree);
    
    // Restores the checkbox from the stored preference; the stored value defaults to false, which
    // leaves the box unchecked.
    boolean classicCompatibility =
        DataMappingPlugin.getDefault().getPreferenceStore().getBoolean(CLASSIC_COMPATIBILITY_PREFERENCE_KEY);
    mClassicCompatibility = mFormToolkit.createButton(treeParent, Messages.getString(
        "MappingResult.CLASSIC_COMPATIBILITY"), SWT.CHECK);
    if (classicCompatibility) {
      mClassicCompatibility.setSelection(true);
    }
    // Toggling rebuilds the tree in the new equality mode, refreshes label and markers, and then
    // stores the choice as the new preference value.
    mClassicCompatibility.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        doDataSourceSelectionChanged();
        showReloadErrors();
        DataMappingPlugin.getDefault().getPreferenceStore().
            setValue(CLASSIC_COMPATIBILITY_PREFERENCE_KEY, mClassicCompatibility.getSelection());
      }
    });
    GridData displayToneGD = new GridData(SWT.LEFT, SWT.BOTTOM, false, false);
    mClassicCompatibility.setLayoutData(displayToneGD);
    
    // Gives the toolkit-created controls in the parent their flat form borders before the first
    // layout pass.
    mFormToolkit.paintBordersFor(parent);
    parent.layout();
  } // createTreeComposite

  private void createTreeButtons(Composite parent) {
    createButtonExpandAll(parent);
    createButtonCollapseAll(parent);
  } // createTreeButtons

  private void createButtonExpandAll(Composite composite) {
    Button button = mFormToolkit.createButton(composite, "", SWT.FLAT);
    button.setImage(DataMappingPlugin.getImage("icons/expand_all.gif"));
    button.setToolTipText(Messages.getString("DataModelPage.EXPAND_ALL_NODES"));
    button.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // In a virtual tree, expanding all levels makes the content provider deliver every element
        // of the result.
        mTreeViewerSourceModel.expandAll();
      }
    });
  } // createButtonExpandAll

  private void createButtonCollapseAll(Composite composite) {
    Button button = mFormToolkit.createButton(composite, "", SWT.FLAT);
    button.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
    button.setImage(DataMappingPlugin.getImage("icons/collapse_all.gif"));
    button.setToolTipText(Messages.getString("DataModelPage.COLLAPSE_ALL_NODES"));
    button.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        mTreeViewerSourceModel.collapseAll();
      }
    });
  } // createButtonCollapseAll

  /**
   * Entry point for the editor. An XML or JSON source hides the data source section and is used
   * directly; any other source, or null, shows the section and goes through the selection
   * composite. The finally block updates the label and markers even when an unchecked exception
   * leaves the method.
   */
  public void refreshTree (DataSource dataSource, DataMappingModel dataMappingModel) {
    // Clears the previous message so the label reflects only this refresh.
    mLabelError.setText("");

    try {
      mDataSource = dataSource;
      // CSV is not included here, unlike in the one-argument reloadData, so a CSV source keeps the
      // selection section visible and is used only as the fallback in
      // doDataSourceSelectionChanged.
      boolean dataSourceValid = dataSource instanceof XMLDataSource || dataSource instanceof JSONDataSource;
      Composite parametersSection = mDataSourceComposite.getParent();
      parametersSection.setVisible(!dataSourceValid);
      ((GridData) parametersSection.getLayoutData()).exclude = dataSourceValid;
      
      List<String> paramNames = dataMappingModel.getParamNames();
      if (!paramNames.isEmpty()) {
        // Show the UI for the parameters.
        Composite parametersCompositeParent = mParametersComposite.getParent();
        parametersCompositeParent.setVisible(true);
        ((GridData) parametersCompositeParent.getLayoutData()).exclude = false;
        
        // Old parameter controls are disposed first so that repeated refreshes do not stack
        // duplicate inputs and links.
        for (Control child: mParametersComposite.getChildren()) {
          child.dispose();
        } // for
        MappingParamsTestUI mappingParamsTestUI = new MappingParamsTestUI(mFormToolkit);
        mappingParamsTestUI.fillParametersComposite(mParametersComposite, paramNames,
            new MappingParamsTestUI.ParameterValues() {
              public void put(String paramName, String value) {
                // Edited values go straight into the test properties, where reloadData reads them
                // back by parameter name.
                mDataMappingProperties.setTestParameter(paramName, value);
              }
  
              public String get(String paramName) {
                return mDataMappingProperties.getTestParameter(paramName);
              }
            });
  
        mHyperlink = mFormToolkit.createImageHyperlink(mParametersComposite, SWT.NONE);
        mHyperlink.
            setText(Messages.getString("MappingResult.APPLY_PARAMETERS"));
        mHyperlink.setImage(DataMappingPlugin.getImage(
            "icons/run.gif"));
        mHyperlink.setLayout(new GridLayout());
        GridData layoutData = new GridData(SWT.FILL, GridData.END, true, false);
        layoutData.verticalIndent = 5;
        layoutData.horizontalSpan = 2;
        mHyperlink.setLayoutData(layoutData);
        mHyperlink.addHyperlinkListener(new IHyperlinkListener() {
          public void linkExited(HyperlinkEvent e) {
            // Do nothing.
          }
  
          public void linkEntered(HyperlinkEvent e) {
            // Do nothing.
          }
  
          // Clicking the link reloads with whatever parameter values are currently stored, then
          // updates the label and markers.
          public void linkActivated(HyperlinkEvent e) {
            doDataSourceSelectionChanged();
            showReloadErrors();
          }
        });
      } else {
        mParametersComposite.getParent().setVisible(false);
        ((GridData) mParametersComposite.getParent().getLayoutData()).exclude = true;
      }
      // Relayout is needed because sections were shown, hidden or excluded above.
      layout();
      // Stored before reloading because doDataSourceSelectionChanged reaches the one-argument
      // reloadData, which reads these two fields.
      mDataMappingModel = dataMappingModel;
      mParamNames = paramNames;
      
      if (dataSource != null && dataSourceValid) {
        reloadData(dataSource, mDataMappingModel, paramNames);
      } else {
        doDataSourceSelectionChanged();
      }
    } finally {
      showReloadErrors();
    }
  } // refreshTree

  /**
   * Runs as one workspace operation so that removing old markers and creating new ones form a
   * single resource change. Each collected warning becomes one marker on the mapping file, and the
   * map is emptied afterwards so a later call does not publish the same warnings again.
   */
  private void publicValidateErrors() {
    try {
      // Requires the editor input to be a FileEditorInput; the cast fails for any other input.
      final IFile mappingFile = ((FileEditorInput) mEditor.getEditorInput()).getFile();
      ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
        public void run(IProgressMonitor monitor) throws CoreException {
          MappingResult.this.clearProblems(mappingFile);
  
          Iterator<List<ErrorMarkerInfo>> errors = mValidationErrors.values().iterator();
          while (errors.hasNext()) {
            Iterator<ErrorMarkerInfo> error = errors.next().iterator();
            while (error.hasNext()) {
              ErrorMarkerInfo record = error.next();
              record.createErrorMarker(mappingFile, "de.dorrevia.mtext.workbench.common.MTextSyntaxError");
            } // while
          } // while
  
          mValidationErrors.clear();
        }
      }, new NullProgressMonitor());
    } catch (CoreException e) {
      this.handleMappingException(e);
    }
  } // publicValidateErrors

  /**
   * Show the error label only while it has text, lay out the form and publish the markers.
   */
  private void showReloadErrors() {
    // Visibility and layout exclusion are switched together so a hidden label leaves no empty row.
    boolean hasError = mLabelError.getText().length() > 0;
    mLabelError.setVisible(hasError);
    ((GridData) mLabelError.getLayoutData()).exclude = !hasError;
    // Relayouts the whole form, including nested children, because label visibility and section
    // exclusion may have changed.
    mMainForm.layout(true, true);
    publicValidateErrors();
  } // showReloadErrors

  /**
   * Reload the data for the given <tt>dataSource</tt>. If it is <code>null</code> or of an
   * unsupported type, an error message is shown.
   * @param dataSource Current data source or <code>null</code>.
   */
  protected void reloadData(DataSource dataSource) {
    // XML, CSV and JSON sources are accepted. For null or any other type only the message is set,
    // and the tree keeps showing the previous result.
    boolean dataSourceValid = dataSource instanceof XMLDataSource || dataSource instanceof CSVDataSource ||
        dataSource instanceof JSONDataSource;
    if (dataSource != null && dataSourceValid) {
      reloadData(dataSource, mDataMappingModel, mParamNames);
    } else {
      mLabelError.setText(
          Messages.getString("temporaryDataMappingViewer.dataSourceOrMappingIsMissingError"));
      // Leave the old tree in the tree viewer.
    }
    // Update the layout of the form.
    mMainForm.layout();
  } // reloadData
  
  /**
   * This class is used instead of the root data provider as input for the tree viewer.
   */
  private static class DataProviderTreeInput {
    
    private final DataProvider mRootElement;

    /**
     * Get the provider root element.
     * @return Root element.
     */
    public DataProvider getRootElement() {
      return mRootElement;
    }

    /**
     * Constructor
     * @param rootElement Root element of the data.
     */
    public DataProviderTreeInput(DataProvider rootElement) {
      mRootElement = rootElement;
    } // DataProviderTreeInput
    
  } // DataProviderTreeInput
  
  /**
   * Applies the mapping to the source and shows the result. Checked failures end in
   * handleMappingException; an empty result leaves tree and label unchanged; unchecked exceptions
   * propagate to the caller.
   */
  protected void reloadData(DataSource dataSource, DataMappingModel dataMappingModel, List<String> paramNames) {
    try {
      String dataModelFilename = dataMappingModel.getDataModelFilename();
      // The root name is the file name without directory or extension, with only a backslash
      // counted as separator: "models\order.dmd" gives startIndex 6 and endIndex 12, so
      // substring(7, 12) yields "order".
      int startIndex = dataModelFilename.lastIndexOf("\\");
      int endIndex = dataModelFilename.lastIndexOf(".");
      // A name without a dot keeps everything after the last backslash, so "order" stays "order".
      if (endIndex < 0) {
        endIndex = dataModelFilename.length();
      }
      String rootName = dataModelFilename.substring(startIndex >= 0 ? startIndex + 1: 0, endIndex);
      DataModelDataMapping mapping =
          new DataModelDataMapping(rootName, CommonPlugin.getWorkbenchResourceProvider(),
              dataMappingModel);
      for (String paramName : paramNames) {
        String value = mDataMappingProperties.getTestParameter (paramName);
        // Parameters with no stored test value are not set on the mapping at all.
        if (value != null) {
          mapping.setParameter (paramName, value);
        }
      }
      
      DataProviderType type =
          new DataProviderType(dataModelFilename, dataMappingModel.getDataModelPath());
      // Wraps the loaded data model node and the source under the root name so that applyMappings
      // can produce providers shaped by that model.
      NamedDataSource namedDataSource = new NamedDataSource(
          rootName, new DataModelNode[] { type.load(null, CommonPlugin.getWorkbenchResourceProvider()) },
          dataSource);

      // Shows the wait cursor during the mapping run; the outer finally restores the previous
      // cursor even on failure.
      Cursor original = SWTUtils.setShellWaitCursor(this);
      try {
        // Scripts run by applyMappings and computeAll resolve resources through the workbench
        // provider; the finally block clears it again so it does not leak beyond this reload.
        DataModelScriptManager.getInstance().
            setCurrentResourceProvider(CommonPlugin.getWorkbenchResourceProvider());
        try {
          DataProvider []dataProviders = namedDataSource.applyMappings(new DataMapping[]{ mapping });
          // If not NULL: Display data structure.
          if (dataProviders != null && dataProviders.length > 0) {
            // The list holds the mapping results plus the project metadata so that computeAll
            // evaluates them together.
            ArrayList<DataProvider> list = new ArrayList<DataProvider>();
            list.addAll(Arrays.asList(dataProviders));
            // Load the metadata of the project.
            MetadataLoader metadataLoader = CommonPlugin.getInstance().getMetadataLoader();
            MetadataNodeInstance projectMetadata = null;
            try {
              // A metadata load failure does not stop the reload: it is logged and computation
              // continues with empty metadata.
              projectMetadata = metadataLoader.getProjectHierarchyMetadata(mEditor.getEditedFile().getProject());
            } catch (IOException | ProviderException | RuntimeException e) {
              // Fall back to empty metadata.
              projectMetadata = MetadataBuilder.createEmptyMetadata();
              CommonPlugin.logError(MappingResult.class, "Failed to load project metadata: " + e.getMessage());
            }
            if (projectMetadata != null) {
              list.add(projectMetadata);
            }
            // Unless classic compatibility is selected, compute with tonic compatible equality.
            if (!mClassicCompatibility.getSelection()) {
              // The equality mode is a static switch on DataNode; it is reset in finally so later
              // computations elsewhere run with the default.
              DataNode.setEqualsTonicCompatible (true);
            }
            try {
              DocumentDataBindingLoader.computeAll(CommonPlugin.getInstance().getDocumentUserInformationProvider(),
                  list, CommonPlugin.getWorkbenchResourceProvider(), null);
            } finally {
              DataNode.setEqualsTonicCompatible (false);
            }

            // Only the first provider is shown and validated; any further results are used only in
            // computeAll.
            DataProvider dataProvider = dataProviders [0];
            // Cleared before validation so the map holds only the warnings of the tree that is
            // about to be shown.
            mValidationErrors.clear();
            validateTree(dataProvider, mDefaultLocale);
            mTreeViewerSourceModel.setInput(new DataProviderTreeInput(dataProvider));
            
            // Clears any earlier failure text once a tree has been built successfully.
            mLabelError.setText("");
          }
        } finally {
          DataModelScriptManager.getInstance().clearCurrentResourceProvider();
        }
      } finally {
        SWTUtils.setShellCursor (this, original);
      }
    } catch (ParserConfigurationException ex) {
      handleMappingException(ex);
    } catch (ProviderException ex) {
      handleMappingException(ex);
    } catch (IOException ex) {
      handleMappingException(ex);
    } catch (SAXException ex) {
      handleMappingException(ex);
    } catch (ScriptEvalException e) {
      handleMappingException(e);
    }
  } // reloadData

  /**
   * Handle an mapping exception.
   * @param ex Given exception.
   */
  private void handleMappingException(Exception ex) {
    CommonPlugin.logError(getClass(), ex.getMessage(), ex);
    mLabelError.setText(
        Messages.getString("MappingResult.TRANSFORMATION_ERROR"));
  } // handleMappingException

  /**
   * Lazy content and label provider for the data provider tree.
   */
  private static class DataProviderTreeContentProvider 
    implements ILazyTreeContentProvider, ILabelProvider {

    /**
     * Reference on the instanciated tree. 
     */
    private TreeViewer mTreeViewer;
    /**
     * Pseudo root set by inputChanged; it is recognized by identity in every method below.
     */
    private DataProviderTreeInput mInput;

    /**
     * Provides the images of the data model nodes.
     */
    private final DataModelLabelProvider mImageProvider = new DataModelLabelProvider();

    /**
     * Default language which is determined from the global settings.
     */
    private Locale mDefaultLocale = UI.getInstance().getGlobalSettings(null).getDefaultLocale();

    public void dispose() {
    }

    /**
     * Called by the viewer on setInput; the cached viewer receives the setChildCount and replace
     * calls made during lazy updates.
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      mTreeViewer = (TreeViewer) viewer;
      mInput = (DataProviderTreeInput) newInput;
    } // inputChanged

    @Override
    public Image getImage(Object element) {
      
      // The pseudo root gets a folder icon and is never validated.
      if (element == mInput) {
        return DataMappingPlugin.getImage("icons/folder_open.gif");
      }
      DataProvider dataProvider = (DataProvider) element;
      // Add a warning for every invalid occurrence.
      String error = NodeUtil.validateDataModeNodeInstance(dataProvider, mDefaultLocale);
      if (error != null) {
        return DataMappingPlugin.getImage("icons/public_warn.gif");
      }
      
      return mImageProvider.getImage(element);
    } // getImage

    @Override
    public String getText(Object element) {
      DataProvider dataProvider;
      // The pseudo root is labelled like the root provider, so a root named order with an empty
      // value reads "order".
      if (element == mInput) {
        dataProvider = mInput.getRootElement();
      } else {
        dataProvider = (DataProvider) element;
      }
  
      String value = dataProvider.getValue();
      if (!StringUtilities.isEmpty(value)) {
        String formattedValue;
        // Values of data model node instances are formatted according to their node and the
        // default locale; values of other providers are shown unchanged.
        if (dataProvider instanceof DataModelNodeInstance) {
          formattedValue = DataModelNodeValueFormatter.format((DataModelNodeInstance) dataProvider, value,
              mDefaultLocale);
        } else {
          formattedValue = value;
        }
        return dataProvider.getName() + MappingResult.NAME_VALUE_SEPARATOR + formattedValue;
      }
  
      return dataProvider.getName();
    } // getText

    public void addListener(ILabelProviderListener listener) {
    }

    public boolean isLabelProperty(Object element, String property) {
      return false;
    }

    public void removeListener(ILabelProviderListener listener) {
    }

    /**
     * Top-level instances report the pseudo root as parent, so the viewer can build the item path
     * when revealing a selection; non-instance elements return null.
     */
    public Object getParent(Object element) {
      if (element instanceof DataModelNodeInstance) {
        DataModelNodeInstance parent = ((DataModelNodeInstance) element).getParent();
        if (parent == null) {
          // The parent will be the pseudo view root element...
          return mInput;
        } else {
          return parent;
        }
      }
      return null;
    } // getParent

    /**
     * The viewer asks for the child at an index. If the index is at or past the current count,
     * only the count is corrected; otherwise the item is replaced and given its own child count,
     * so it can be expanded lazily later.
     */
    public void updateElement(Object parent, int index) {
      int count = getChildCount(parent);
      DataProvider childProvider = getChild(parent, index);
      if (count <= index) {
        mTreeViewer.setChildCount(parent, count);
      } else {
        mTreeViewer.replace(parent, index, childProvider);
        mTreeViewer.setChildCount(childProvider, childProvider.count());
      }
    } // updateElement

    /**
     * setChildCount is called only when the count differs, which avoids needless item updates.
     */
    public void updateChildCount(Object element, int currentChildCount) {
      int count = getChildCount(element);
      if (count != currentChildCount) {
        mTreeViewer.setChildCount(element, count);
      }
    } // updateChildCount

    /**
     * The pseudo root's only child is the root provider, whatever index is asked for.
     */
    private DataProvider getChild(Object parent, int index) {
      DataProvider childProvider;
      if (parent == mInput) {
        childProvider = mInput.getRootElement();
      } else {
        DataProvider parentProvider = (DataProvider) parent;
        childProvider = parentProvider.get(index);
      }
      return childProvider;
    } // getChild

    private int getChildCount(Object element) {
      int count;
      if (element == mInput) {
        // Exactly one child for the pseudo root, matching getChild.
        count = 1;
      } else {
        count = ((DataProvider) element).count();
      }
      return count;
    } // getChildCount

  } // DataProviderTreeContentProvider
  
  /**
   * Walks the tree depth first: each data model node instance that has no children is validated,
   * and any instance with children is descended into. The root itself and non-instance children
   * are never validated, and non-instance children are not descended into.
   */
  private void validateTree(DataProvider dataProvider, Locale defaultLocale) {
    if (!(dataProvider instanceof DataModelNodeInstance)) {
      // Only data model node instances are validated.
      return;
    }
    
    for (int i = 0; i < dataProvider.count(); i++) {
      DataProvider dp = dataProvider.get(i);
      if (!(dp instanceof DataModelNodeInstance)) {
        // Not a data model node instance.
        continue;
      }
      if (dp.count() == 0) {
        String error = NodeUtil.validateDataModeNodeInstance(dp, defaultLocale);
        if (error != null) {
          String path = ((DataModelNodeInstance) dp).getNode().getPath();
          List<ErrorMarkerInfo> list = mValidationErrors.get(path);
          if (list == null) {
            list = new ArrayList<ErrorMarkerInfo>();
            mValidationErrors.put(path, list);
          }
          // Occurrences are numbered from 1 per path in traversal order: three invalid instances
          // of one path get 1, 2 and 3, which gotoMarker later passes to selectNode.
          int occurrence = list.size() + 1;
          list.add(new DataMappingErrorMarkerInfo(path, occurrence, error, MTextProjectBuilder.SEVERITY_WARNING));
        } 
      } else {
        // Validate child recursivly.
        validateTree(dp, defaultLocale);
      } 
    } // for
  } // validateTree
  
  /**
   * Removes markers of this type and its subtypes from the file and its descendants; failures are
   * only logged, so stale markers can remain.
   */
  public void clearProblems(IFile ifile) {
    try {
      ifile.deleteMarkers("de.dorrevia.mtext.workbench.common.MTextSyntaxError", true, IResource.DEPTH_INFINITE);
    } catch (CoreException e) {
      CommonPlugin.logError(getClass(), "Error by selecting marker.", e);
    }

  } // clearProblems  
  
  /**
   * Both NODE_PATH and OCCURRENCE must be set on the marker; a missing OCCURRENCE fails when it is
   * unboxed to int.
   */
  public void gotoMarker(IMarker marker) {
    try {
      Map<String, Object> attributes = marker.getAttributes();
      String path = (String) attributes.get("NODE_PATH");
      int occurence = (Integer) attributes.get("OCCURRENCE");
      selectNode(path, occurence);
    } catch (CoreException e) {
      CommonPlugin.logError(getClass(), "Error by selecting marker.", e);
    }
  } // gotoMarker

  /**
   * Select a node which is identified by it's complete <tt>nodePath</tt>. 
   * If <tt>nodePath</tt> is NULL or if the model was not loaded nothing is done.
   * 
   * @param nodePath Path of the node which should become selected or NULL.
   */
  private void selectNode(String nodePath, int occurence) {
    // A null path means nothing is selected.
    if (nodePath == null) {
      return;
    }
    
    DataProviderTreeInput input = (DataProviderTreeInput) mTreeViewerSourceModel.getInput();
    if (input != null) {
      // Assumes the root provider is a data model node instance.
      DataModelNodeInstance root = (DataModelNodeInstance) input.getRootElement();
      
    if (root != null) {
      DataModelNode node = root.getNode();
      // A root without a model node has no paths to search, so nothing is selected.
      if (node == null) {
        return;
      }
      NodeUtil nodeUtil = new NodeUtil();
      // Searches from the root for the instance that matches the path and occurrence, using the
      // outer class's locale.
      DataModelNodeInstance foundNode = nodeUtil.find(root, nodePath, occurence, mDefaultLocale);
      if (foundNode != null) {
        // Select the found instance in the tree.
        StructuredSelection selection = new StructuredSelection(new Object [] { foundNode });
        // Passing true reveals the node, expanding and scrolling the tree as needed.
        mTreeViewerSourceModel.setSelection(selection, true);
       }
      }
    }
  } // selectNode
  
} // MappingResult
