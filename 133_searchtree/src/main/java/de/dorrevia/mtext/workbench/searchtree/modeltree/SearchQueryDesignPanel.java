package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProviderFactory;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyCellEditor;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;
import de.dorrevia.mtext.workbench.searchtree.editor.CommonTreeEditorUndoRedoOperations;
import de.dorrevia.mtext.workbench.searchtree.editor.ISearchTreeEditorOperations;
import de.dorrevia.mtext.workbench.searchtree.editor.TreeNode;
import de.dorrevia.mtext.workbench.searchtree.model.property.MetadataDialogCellEditor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.dnd.SimpleObjectTransfer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Search tree query designer panel.
 * 
 * 
 */
public class SearchQueryDesignPanel extends Composite
{
  // Keys for storing column widths to preferences.
  private static final String VALUE_COLUMN_NAME = "VALUE_COLUMN";
  private static final String VALUE_DESCRIPTION_NAME = "DESCRIPTION_COLUMN";
  private static final String OPERATOR_COLUMN_NAME = "OPERATOR_COLUMN";
  private static final String PROPERTY_COLUMN_NAME = "PROPERTY_COLUMN";
  private static final String NODE_COLUMN_NAME = "NODE_COLUMN";

  /** Empty string array. */
  private static final String[] EMPTY_ARRAY = new String[0];

  /** A query condition on metadata value starts with this prefix. */
  private static final String METADATA_FIELD_PREFIX = "Metadata";

  /** Suffix passed to the data provider proposal provider. */
  private static final String DATA_PROVIDER_GUID_SUFFIX = "guid";

  /** The tree viewer where the queries are displayed/edited. */
  private TreeViewer mTreeViewer;

  /** The editor we are docked to for a inlined document tree. */
  private ISearchTreeEditorOperations mEditor;

  /** Shared undo/redo operations from editor. */
  private final CommonTreeEditorUndoRedoOperations mOperations;

  /** The file of the model file we are editing. */
  private IFile mModelFile;

  /** The root node of the query we are editing. Children of this node should be AND/OR combinations. */
  private ModelTreeQueryRootNode mQueryRoot;

  /** The main model where we are attached to. Root element. */
  private TreeNode mModelDocument;

  /** The resource type we are editing. */
  private final ResourceType mResourceType;

  /** Shows if this is a inlined document tree. */
  private final boolean mIsDocumentTree;

  /**
   * Stores the type of the last edited field for operator editor. Note: We need to store this value outside of our cell editors, because the
   * cell editors are not created again when clicking around in the tree.
   */
  private Boolean mLastFieldMetadata; // TRUE if last field is applied on a field of domain type Metadata

  /**
   * Created only for inlined document trees; null otherwise.
   */
  private ModelTreeNodePropertyTranslationKeyProvider mQueryDescriptionTranslationKeyProvider;

  // cached string array of operator names, created in the OperatorEditingSupport constructor
  private String[] mOperatorNamesArray;

  /**
   * These indexes must match the order in which createTreeViewer adds the columns. The description
   * column (4) exists only in inlined document trees.
   */
  private static final int NODE_TYPE_COLUMN = 0;
  private static final int QUERY_FIELD_COLUMN = 1;
  private static final int QUERY_OPERATOR_COLUMN = 2;
  private static final int QUERY_VALUE_COLUMN = 3;
  private static final int QUERY_DESCRIPTION_COLUMN = 4;
  private final int mColumnCount; // 4 or 5 for inlined document trees

  // Commands currently allowed for query fields.
  private final HashMap<Actions, IAction> mActions = new HashMap<Actions, IAction>();

  private Button mCheckInherit = null;

  private Label mQueryText;

  /**
   * Constructor.
   * 
   * @param parent
   * @param style
   */
  public SearchQueryDesignPanel(Composite parent, int style, CommonTreeEditorUndoRedoOperations operations,
      boolean enableInherit, ResourceType resourceType)
  {
    this(parent, style, operations, enableInherit, resourceType, false, null);
  }

  /**
   * Constructor.
   * 
   * @param parent
   * @param style
   * @param operations
   */
  public SearchQueryDesignPanel(Composite parent, int style, CommonTreeEditorUndoRedoOperations operations, boolean enableInherit,
      ResourceType resourceType, boolean documentTree, ISearchTreeEditorOperations editor)
  {
    super(parent, style);
    mIsDocumentTree = documentTree;
    // Document trees add the description column at index 4.
    mColumnCount = mIsDocumentTree ? 5 : 4;
    mEditor = editor;
    setBackground(parent.getBackground());
    setForeground(parent.getForeground());

    mOperations = operations;
    mResourceType = resourceType;

    GridLayout layout = new GridLayout(2, false);
    setLayout(layout);

    // Order matters. Actions must exist before the toolbar looks them up. The tree viewer must
    // exist before the query text panel, whose updateQueryText reads the viewer input.
    createActions();
    createButtonPanel(this);
    if (enableInherit)
    {
      createOptionPanel(this);
    }
    createTreeViewer(this);
    createQueryTextPanel(this);
  }

  /**
   * Creates the panel to hold options for inherit flag and more.
   * 
   * @param parent
   */
  private void createOptionPanel(Composite parent)
  {
    mCheckInherit = new Button(parent, SWT.CHECK);
    mCheckInherit.setBackground(parent.getBackground());
    mCheckInherit.setForeground(parent.getForeground());
    mCheckInherit.setText(Messages.getString("SearchQueryDesignPanel.INHERIT_BUTTON_TITLE"));
    mCheckInherit.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // Pushes the checkbox state through the shared operations with no viewer to refresh.
        mOperations.doSetNodePropertyAction(mModelFile, mModelDocument, mQueryRoot, CommonTreeEditorUndoRedoOperations.NodeProperty.inherit,
            mCheckInherit.getSelection(), null);
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
        widgetSelected(e);
      }
    });

  }

  /**
   * Create the panel below the tree viewer to display the written query.
   * 
   * @param parent
   */
  private void createQueryTextPanel(Composite parent)
  {
    mQueryText = new Label(parent, SWT.WRAP);
    GridData tgd = new GridData(GridData.FILL_BOTH);
    tgd.horizontalSpan = 2;
    mQueryText.setLayoutData(tgd);
    mQueryText.setBackground(parent.getBackground());
    mQueryText.setForeground(parent.getForeground());
    updateQueryText();
    parent.pack();
  }

  /**
   * Update query text from input model tree.
   */
  private void updateQueryText()
  {
    // A null input renders as an empty query after the label text.
    mQueryText.setText(Messages.getString("SearchQueryDesignPanel.QUERY_TEXT") + " " + getNodeAsString((TreeNode) mTreeViewer.getInput()));
  }

  /**
   * Return the string storing all atom condition nodes in that node as a query.
   * 
   * @param node
   * @return
   */
  private String getNodeAsString(TreeNode node)
  {
    // Builds the readable query recursively. AND/OR joins its children and adds parentheses only
    // for two or more children. For example, two conditions under AND render as " ( A  AND  B ) ",
    // where each condition A is " (name op 'value') ".
    String result = "";
    String operator = "";
    if (node != null)
    {
      NodeType nodeType = node.getType();
      int count = node.getChildCount();
      switch (nodeType)
      {
        case modelQuery:
          if (count > 0)
          {
            // A model query renders only its first child.
            return getNodeAsString(node.getChild(0));
          }
          break;
        case query:
        case documentQuery:
          // Add all children as sub conditions
          for (int i = 0; i < count; i++)
          {
            result += getNodeAsString(node.getChild(i));
          }
          break;
        case queryAnd:
        case queryOr:
          operator = nodeType == NodeType.queryAnd ? " AND " : " OR ";
          if (count > 1)
          {
            result += " (";
          }
          // Add all children as sub conditions
          for (int i = 0; i < count; i++)
          {
            result += getNodeAsString(node.getChild(i));
            if (i < count - 1)
            {
              result += operator;
            }
          }
          if (count > 1)
          {
            result += ") ";
          }
          break;
        case queryAtom:
          String atom = "";
          if (node instanceof ModelTreeQueryNode)
          {
            // Create valid query string
            ModelTreeQueryNode queryNode = (ModelTreeQueryNode) node;
            String op = queryNode.getOperator().asOperator();
            atom = queryNode.getName() + " " + op + " " + "'" + queryNode.getValue() + "'";
          }
          else
          {
            atom = node.toString();
          }
          result += " (" + atom + ") ";
          break;
      }
    }

    return result;
  }

  private ImageDescriptor getImageDescriptor(String path)
  {
    return SearchTreePlugin.getDefault().getImageDescriptor(path);
  }

  /**
   * Creates all the actions the panel supports.
   */
  private void createActions()
  {
    // Add AND node
    mActions.put(Actions.ADD_QUERY_AND_ACTION,
        new AddAction(Messages.getString("SearchQueryDesignPanel.ADD_AND"), NodeType.queryAnd, getImageDescriptor("icons/add_andquery.gif")));

    // Add OR node
    mActions.put(Actions.ADD_QUERY_OR_ACTION,
        new AddAction(Messages.getString("SearchQueryDesignPanel.ADD_OR"), NodeType.queryOr, getImageDescriptor("icons/add_orquery.gif")));

    // Add condition
    mActions.put(Actions.ADD_QUERY_FIELD_ACTION, new AddAction(Messages.getString("SearchQueryDesignPanel.ADD_CONDITION"), NodeType.queryAtom,
        getImageDescriptor("icons/add_queryfield.gif")));

    // Delete
    mActions.put(Actions.DELETE_ACTION, new DeleteAction(Messages.getString("SearchQueryDesignPanel.DELETE"), getImageDescriptor("icons/delete.gif")));

    // Move up
    mActions.put(
        Actions.MOVE_UP_ACTION,
        new MoveUpDownAction(Messages.getString("SearchQueryDesignPanel.MOVE_UP"), getImageDescriptor("icons/up.gif"),
            0));

    // Move down
    mActions.put(
        Actions.MOVE_DOWN_ACTION,
        new MoveUpDownAction(Messages.getString("SearchQueryDesignPanel.MOVE_DOWN"), getImageDescriptor("icons/down.gif"),
            1));
  }

  /**
   * Store current preference data to preference store.
   */
  private void storePreferences()
  {
    IPreferenceStore prefs = SearchTreePlugin.getDefault().getPreferenceStore();

    Tree tree = mTreeViewer.getTree();
    // Resize listeners can fire while the widget is torn down, so widths are only read from a live
    // tree.
    if (!tree.isDisposed())
    {
      storePreferredColumnWidth(prefs, NODE_COLUMN_NAME, tree.getColumn(NODE_TYPE_COLUMN).getWidth());
      storePreferredColumnWidth(prefs, PROPERTY_COLUMN_NAME, tree.getColumn(QUERY_FIELD_COLUMN).getWidth());
      storePreferredColumnWidth(prefs, OPERATOR_COLUMN_NAME, tree.getColumn(QUERY_OPERATOR_COLUMN).getWidth());
      storePreferredColumnWidth(prefs, VALUE_COLUMN_NAME, tree.getColumn(QUERY_VALUE_COLUMN).getWidth());
      // The description column exists only when there are five columns.
      if (tree.getColumnCount() > QUERY_DESCRIPTION_COLUMN)
      {
        storePreferredColumnWidth(prefs, VALUE_DESCRIPTION_NAME, tree.getColumn(QUERY_DESCRIPTION_COLUMN).getWidth());
      }
    }
  }

  /**
   * Update all actions states for the current tree selection.
   */
  private void updateActions()
  {
    TreeNode selected = getSelectedNode();

    // Check if we have a valid selection
    boolean canAdd = selected != null && !NodeType.queryAtom.equals(selected.getType());

    // Add is possible if :
    // - we have a valid selection or
    // - the root does not have a query yet
    ModelTreeQueryRootNode input = (ModelTreeQueryRootNode) mTreeViewer.getInput();
    boolean canAddAndOr = canAdd || (input != null && !input.hasQuery());
    // Adding a condition is enabled on the same terms as AND/OR. With nothing selected, AddAction
    // creates the AND parent itself.
    canAdd = canAddAndOr;

    enableAction(Actions.ADD_QUERY_AND_ACTION, canAddAndOr);
    enableAction(Actions.ADD_QUERY_OR_ACTION, canAddAndOr);
    enableAction(Actions.ADD_QUERY_FIELD_ACTION, canAdd);

    // Delete node is not possible at first level
    boolean canDelete = selected != null && selected.getParentNode() != mModelDocument;
    enableAction(Actions.DELETE_ACTION, canDelete);

    // Move up is possible if we can get a previous node
    boolean canMoveUp = selected != null && mOperations.getPreviousSameNode(selected) != null;
    enableAction(Actions.MOVE_UP_ACTION, canMoveUp);

    // Move down is possible if we can get a next node
    boolean canMoveDown = selected != null && mOperations.getNextSameNode(selected) != null;
    enableAction(Actions.MOVE_DOWN_ACTION, canMoveDown);

    if (mCheckInherit != null)
    {
      // Inherit is always only when we have a document
      mCheckInherit.setEnabled(mModelDocument != null);
    }
    // Update query text
    updateQueryText();
  }

  /**
   * Enables/disables the given toolbar action.
   * 
   * @param a
   *          action to be handled
   * @param enable
   *          TRUE if the action should be enabled, FALSE to disable.
   */
  private void enableAction(Actions a, boolean enable)
  {
    IAction action = mActions.get(a);
    // Every Actions constant must have been put into mActions in createActions, otherwise this
    // dereferences null.
    action.setEnabled(enable);
  }

  /**
   * Create the button panel to create/delete/move nodes.
   * 
   * @param parent
   */
  private void createButtonPanel(Composite parent)
  {
    final ToolBar panel = new ToolBar(parent, SWT.FLAT);
    panel.setBackground(parent.getBackground());
    panel.setForeground(parent.getForeground());

    // Add field
    createDropDownButton(panel, getAddItemDropDown(), mActions.get(Actions.ADD_QUERY_FIELD_ACTION));

    // Delete field
    createButton(panel, mActions.get(Actions.DELETE_ACTION));

    // Separator
    new ToolItem(panel, SWT.SEPARATOR);

    // Move down
    createButton(panel, mActions.get(Actions.MOVE_DOWN_ACTION));

    // Move up
    createButton(panel, mActions.get(Actions.MOVE_UP_ACTION));

  }

  /**
   * Returns a menu which opens when the dropdown arrow of the add button is pressed.
   * 
   * @return
   */
  private IMenuCreator getAddItemDropDown()
  {
    return new IMenuCreator() {

      private Menu mMenu;

      public Menu getMenu(Menu parent)
      {
        // No cascading version of this menu is offered.
        return null;
      }

      public Menu getMenu(Control parent)
      {
        // The menu is built once and reused; it is disposed together with the drop-down tool item.
        if (mMenu == null)
        {
          // Create the drop down items
          mMenu = new Menu(parent);

          // Add field item
          createMenuItem(mMenu, mActions.get(Actions.ADD_QUERY_FIELD_ACTION));
          // Add AND/OR items
          createMenuItem(mMenu, mActions.get(Actions.ADD_QUERY_AND_ACTION));
          createMenuItem(mMenu, mActions.get(Actions.ADD_QUERY_OR_ACTION));

        }
        return mMenu;
      }

      public void dispose()
      {
        if (mMenu != null)
        {
          mMenu.dispose();
        }
      }

      private void createMenuItem(Menu parent, final IAction action)
      {
        final MenuItem button = new MenuItem(parent, SWT.PUSH);
        button.setText(action.getText());
        // ImageRegistry.get returns null for an unknown key, so an image only shows if one is
        // registered under the descriptor's string form.
        button.setImage(SearchTreePlugin.getDefault().getImageRegistry().get(action.getImageDescriptor().toString()));
        // Keeps the menu item's enablement in step with its action.
        action.addPropertyChangeListener(new IPropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent event)
          {
            if (IAction.ENABLED.equals(event.getProperty()))
            {
              button.setEnabled(action.isEnabled());
            }
          }
        });
        button.addSelectionListener(new SelectionListener() {

          public void widgetSelected(SelectionEvent e)
          {
            action.run();
          }

          public void widgetDefaultSelected(SelectionEvent e)
          {
            widgetSelected(e);
          }

        });
      }
    };
  }

  /**
   * Creates a drop down button for adding a new condition/query node. The arrow opens the given drop down menu, while pressing the button
   * itself runs the given action.
   * 
   * @param parent
   * @param menu
   * @param action
   */
  private void createDropDownButton(ToolBar parent, final IMenuCreator menu, final IAction action)
  {
    final ToolItem button = createButton(parent, action, SWT.DROP_DOWN);
    button.addDisposeListener(new DisposeListener() {

      @Override
      public void widgetDisposed(DisposeEvent e)
      {
        menu.dispose();
      }
    });
    button.addSelectionListener(new SelectionListener() {

      public void widgetSelected(SelectionEvent e)
      {
        // SWT.ARROW in detail means the arrow part of the drop-down item was clicked; a plain
        // click runs the action.
        if ((e.detail & SWT.ARROW) != 0)
        {
          Menu popup = menu.getMenu(button.getParent());
          Rectangle b = button.getBounds();
          // Item bounds are relative to the toolbar, so they are converted to display coordinates
          // to open the menu just below the button.
          Point p = button.getParent().toDisplay(new Point(b.x, (b.y + b.height)));
          popup.setLocation(p.x, p.y);
          popup.setVisible(true);
        }
        else
        {
          // User has selected the default button
          action.run();
        }
      }

      public void widgetDefaultSelected(SelectionEvent e)
      {
      }
    });
    // The initial state is copied because the listener only reacts to later enablement changes.
    button.setEnabled(action.isEnabled());
  }

  /**
   * Creates one button of the button panel for the given action.
   * 
   * @param parent
   * @param action
   */
  private void createButton(ToolBar parent, final IAction action)
  {
    final ToolItem button = createButton(parent, action, SWT.PUSH);
    button.addSelectionListener(new SelectionListener() {

      public void widgetSelected(SelectionEvent e)
      {
        action.run();
      }

      public void widgetDefaultSelected(SelectionEvent e)
      {
      }
    });
  }

  /**
   * Helper method to create a tool item in a tool bar.
   * 
   * @param action
   * @param style
   * @return
   */
  private ToolItem createButton(ToolBar parent, final IAction action, int style)
  {
    final ToolItem button = new ToolItem(parent, style);
    button.setToolTipText(action.getText());
    button.setImage(SearchTreePlugin.getDefault().getImageRegistry().get(action.getImageDescriptor().toString()));
    action.addPropertyChangeListener(new IPropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent event)
      {
        if (IAction.ENABLED.equals(event.getProperty()))
        {
          button.setEnabled(action.isEnabled());
        }
      }
    });
    return button;
  }

  /**
   * Return the width to be used for a specific column.
   * 
   * @param prefs
   *          preferences to be used
   * @param columnName
   *          name of column
   * @param defaultValue
   *          the value to be used (in pixel) if no preference is stored.
   * @return
   */
  private int getPreferredColumnWidth(IPreferenceStore prefs, String columnName, int defaultValue)
  {
    // An int preference that was never stored reads as 0, so 0 means "use the default". A column
    // saved with width 0 also falls back to the default.
    int result = prefs.getInt(getColumnPreferenceKey(columnName));
    return result == 0 ? defaultValue : result;
  }

  /**
   * Creates the column key for storing preferences.
   * 
   * @param columnName
   * @return key
   */
  public String getColumnPreferenceKey(String columnName)
  {
    // The key is built from the runtime class name, for example "<class name>_VALUE_COLUMN_width".
    // A subclass therefore gets its own set of widths.
    return this.getClass().getName() + "_" + columnName + "_width";
  }

  /**
   * Store the column width of the given column/name.
   * 
   * @param prefs
   *          preference store to be updated
   * @param columnName
   *          name of column
   * @param value
   *          value
   */
  private void storePreferredColumnWidth(IPreferenceStore prefs, String columnName, int value)
  {
    prefs.setValue(getColumnPreferenceKey(columnName), value);
  }

  private void createTreeViewer(Composite parent)
  {
    //
    // The tree viewer
    //
    mTreeViewer = new TreeViewer(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
    // This modifier serves every column. Node type, field and description edit through the classic
    // cell editors, while operator and value go through their EditingSupport, which delegates back
    // here with the column property string.
    mTreeViewer.setCellModifier(new QuerySyntaxCellModifier());
    initDnD(mTreeViewer);

    Tree tree = mTreeViewer.getTree();
    GridData tgd = new GridData(GridData.FILL_BOTH);
    tgd.horizontalSpan = 2;
    tgd.grabExcessVerticalSpace = true;
    tgd.grabExcessHorizontalSpace = true;
    tree.setLayoutData(tgd);

    IPreferenceStore prefs = SearchTreePlugin.getDefault().getPreferenceStore();

    // Column modification listener to save preferences to preference store
    ControlListener columnUpdateListener = new ControlListener() {
      public void controlResized(ControlEvent e)
      {
        storePreferences();
      }

      public void controlMoved(ControlEvent e)
      {
      }
    };

    // The node type
    TreeColumn nodeType = new TreeColumn(tree, SWT.NONE);
    nodeType.setText(Messages.getString("SearchQueryDesignPanel.NODE_COLUMN_TITLE"));
    nodeType.setWidth(getPreferredColumnWidth(prefs, NODE_COLUMN_NAME, 150));
    nodeType.addControlListener(columnUpdateListener);

    // The field name (property name, LHS (left hand side))
    TreeColumn fieldName = new TreeColumn(tree, SWT.NONE);
    fieldName.setText(Messages.getString("SearchQueryDesignPanel.PROPERTY_COLUMN_TITLE"));
    fieldName.setWidth(getPreferredColumnWidth(prefs, PROPERTY_COLUMN_NAME, 250));
    fieldName.addControlListener(columnUpdateListener);

    // The operator
    TreeColumn op = new TreeColumn(tree, SWT.NONE);
    TreeViewerColumn operatorColumn = new TreeViewerColumn(mTreeViewer, op);
    op.setText(Messages.getString("SearchQueryDesignPanel.OPERATOR_COLUMN_TITLE"));
    op.setWidth(getPreferredColumnWidth(prefs, OPERATOR_COLUMN_NAME, 50));
    op.addControlListener(columnUpdateListener);
    operatorColumn.setEditingSupport(new OperatorEditingSupport(mTreeViewer));

    // The field value (RHS (right hand side))
    TreeViewerColumn col = new TreeViewerColumn(mTreeViewer, SWT.NONE);
    TreeColumn fieldValue = col.getColumn();
    fieldValue.setText(Messages.getString("SearchQueryDesignPanel.VALUE_COLUMN_TITLE"));
    fieldValue.setWidth(getPreferredColumnWidth(prefs, VALUE_COLUMN_NAME, 200));
    fieldValue.addControlListener(columnUpdateListener);
    col.setEditingSupport(new ValueEditingSupport(mTreeViewer));

    // The field value description
    if (mIsDocumentTree)
    {
      TreeColumn fieldDescription = new TreeColumn(tree, SWT.NONE);
      fieldDescription.setText(Messages.getString("SearchQueryDesignPanel.VALUE_DESCRIPTION_TITLE"));
      fieldDescription.setWidth(getPreferredColumnWidth(prefs, VALUE_DESCRIPTION_NAME, 200));
      fieldDescription.addControlListener(columnUpdateListener);
    }

    tree.setHeaderVisible(true);

    // Content provider for the query tree
    mTreeViewer.setContentProvider(new QuerySyntaxContentProvider());

    // Label provider...
    mTreeViewer.setLabelProvider(new QuerySyntaxLabelProvider());

    // Editing
    CellEditor[] cellEditors = new CellEditor[mColumnCount];
    // Item order matters: index 0 is AND and 1 is OR, as read in getValue and written in modify.
    ComboBoxCellEditor typeCombo = new ComboBoxCellEditor(tree, new String[]
    { Messages.getString("SearchQueryDesignPanel.AND_VALUE"), // $NON-NLS-1$
        Messages.getString("SearchQueryDesignPanel.OR_VALUE") // $NON-NLS-1$
        }, SWT.DROP_DOWN | SWT.READ_ONLY);
    cellEditors[NODE_TYPE_COLUMN] = typeCombo;
    cellEditors[QUERY_FIELD_COLUMN] = new MetadataDialogCellEditor(tree, mResourceType, mIsDocumentTree);
    if (mIsDocumentTree)
    {
      this.mQueryDescriptionTranslationKeyProvider = new ModelTreeNodePropertyTranslationKeyProvider(mEditor, null,
          CommonTreeEditorUndoRedoOperations.NodeProperty.description);
      // For document trees the editor must be non-null, because its document name and the key
      // provider depend on it.
      cellEditors[QUERY_DESCRIPTION_COLUMN] = new ResourceBundleStringPropertyCellEditor(tree, mEditor.getDocumentName(), this.mQueryDescriptionTranslationKeyProvider);
    }
    mTreeViewer.setCellEditors(cellEditors);

    // Column properties are the column indexes as strings, for example "3" for the value column.
    // canModify, getValue and modify parse them back with Integer.valueOf, so they must stay
    // numeric.
    String[] cols = new String[mColumnCount];
    for (int i = 0; i < cols.length; i++)
    {
      cols[i] = String.valueOf(i);
    }
    mTreeViewer.setColumnProperties(cols);

    // Update actions on selection change...
    mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event)
      {
        updateActions();
      }
    });
  }

  /**
   * Set input for the dialog.
   * 
   * @param file
   *          The file we are editing
   * @param input
   *          The input operation list to be edited.
   */
  public void setInput(IFile file, ModelTreeQueryRootNode input)
  {
    MetadataDialogCellEditor cellEditor = (MetadataDialogCellEditor) mTreeViewer.getCellEditors()[QUERY_FIELD_COLUMN];

    // Set selected modelProject for the MetadataDialogCellEditor
    mModelFile = file;
    // The project is only handed to the field editor for model trees; document trees pass null.
    cellEditor.setProject(mModelFile != null && !this.mIsDocumentTree ? mModelFile.getProject() : null);

    mQueryRoot = input;
    if (input != null)
    {
      mModelDocument = mQueryRoot.getParentNode();
      mTreeViewer.setInput(input);
      mTreeViewer.expandAll();
      if (mCheckInherit != null)
      {
        // Update setting of inherit from the input
        Boolean inherit = input.getInherit();
        // A missing inherit value shows as unchecked.
        mCheckInherit.setSelection(inherit == null ? false : inherit.booleanValue());
      }
    }
    else
    {
      mTreeViewer.setInput(null);
    }
    updateActions();
  }

  /**
   * Handle result of last action.
   * 
   * @param status
   */
  private void handleActionResult(IStatus status)
  {
    // Only ERROR severity is logged and shown; null, OK and CANCEL results are ignored.
    if (status != null && status.matches(IStatus.ERROR))
    {
      SearchTreePlugin.logError(this.getClass(), status.getMessage(), status.getException());
      CommonPlugin.errorMessage(this.getClass(), getShell(), Messages.getString("SearchQueryDesignPanel.ERROR_MESSAGE_TITLE"), status.getMessage(),
          status);
    }
  }

  /**
   * Return the currently selected node.
   * 
   * @return the selected node or null if nothing is selected
   */
  private TreeNode getSelectedNode()
  {
    IStructuredSelection selection = (IStructuredSelection) mTreeViewer.getSelection();
    // The tree is created with SWT.SINGLE, so the first element is the whole selection.
    TreeNode selectedNode = (TreeNode) selection.getFirstElement();
    return selectedNode;
  }

  /**
   * Adds drag and drop support for moving nodes within the tree.
   * 
   * @param treeViewer
   */
  private void initDnD(TreeViewer treeViewer)
  {
    Transfer[] treeDragTransferTypes = new Transfer[]
    { TreeNodeTransfer.getInstance() };
    treeViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, treeDragTransferTypes, new QueryDropListener(treeViewer));
    treeViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, treeDragTransferTypes, new QueryDragListener());
  }

  /**
   * A simple class to pass around a TreeNode. Enables us to specify a different identity for the drag between different trees/uses.
   */
  private static class TreeNodeTransfer extends SimpleObjectTransfer
  {
    // Singleton single instance.
    private static final TreeNodeTransfer INSTANCE = new TreeNodeTransfer();

    // Type name used for SWT drag/drop stuff.
    private static final String TYPE_NAME = "Search Query Tree Transfer" + System.currentTimeMillis() + ":" + INSTANCE.hashCode();

    // Singleton GUI drag type.
    private static final int TYPE_ID = registerType(TYPE_NAME);

    /**
     * Return the singleton instance.
     * 
     * @return
     */
    static TreeNodeTransfer getInstance()
    {
      return INSTANCE;
    }

    /**
     * Return list of supported drag transfer types.
     * 
     * @return
     */
    protected int[] getTypeIds()
    {
      return new int[]
      { TYPE_ID };
    }

    /**
     * Return names of drag types.
     * 
     * @return
     */
    protected String[] getTypeNames()
    {
      return new String[]
      { TYPE_NAME };
    }

    /**
     * Validates the data to be dragged. Only tree items can be transferred.
     */
    @Override
    protected boolean validate(Object object)
    {
      if (object instanceof TreeItem)
      {
        return true;
      }
      return false;
    }
  }

  /**
   * Drop listener for the query nodes.
   */
  private class QueryDropListener extends ViewerDropAdapter implements DropTargetListener
  {
    /** Drop point in tree. */
    private TreeNode mAnchorNode;
    /** Drop operation: 1 ON, 2 BEFORE, 4 AFTER. */
    private int mOperation;

    /** TRUE if we move a node (MOVE), else FALSE for LINK operation. */
    private boolean mMove;
    /** Dragged node. */
    private TreeNode mSourceNode;

    /**
     * Constructor.
     * 
     * @param tree
     */
    public QueryDropListener(TreeViewer tree)
    {
      super(tree);
    }

    /**
     * Perform the drop operation.
     */
    @Override
    public boolean performDrop(Object data)
    {
      // Only a move reaches the model, using the anchor and operation code captured in
      // validateDrop; the method reports the drop as handled in every case.
      if (this.mMove)
      {
        mOperations.doMoveFolderAction(mModelFile, mModelDocument, this.mSourceNode, this.mAnchorNode, this.mOperation, mTreeViewer);
      }
      return true;
    }

    @Override
    public void dropAccept(DropTargetEvent event)
    {
    }

    @Override
    public boolean validateDrop(Object target, int operation, TransferData transferType)
    {
      if (!TreeNodeTransfer.getInstance().isSupportedType(transferType))
      {
        return false;
      }
      if (target != null)
      {
        // validateDrop runs repeatedly during drag-over. The source, anchor, operation and move
        // flag stored here are what the following performDrop uses.
        int feedback = this.getCurrentEvent().feedback;

        TreeNode targetNode = (TreeNode) target;

        // The transferred object is the TreeItem[] selection set in dragSetData. The tree is
        // single-selection, so the first item is the dragged node.
        TreeItem[] sel = (TreeItem[]) TreeNodeTransfer.getInstance().nativeToJava(transferType);
        this.mSourceNode = (TreeNode) sel[0].getData();
        mAnchorNode = targetNode;

        // Determine operation (ON/BEFORE/AFTER)
        if ((feedback & DND.FEEDBACK_INSERT_AFTER) > 0 || (feedback & DND.FEEDBACK_INSERT_BEFORE) > 0)
        {
          targetNode = targetNode.getParentNode();
          mOperation = (feedback & DND.FEEDBACK_INSERT_BEFORE) > 0 ? 2 : 4;
        }
        else
        {
          mOperation = 1;
        }

        // Rejects dropping a node onto itself, or beside one of its own children.
        if (this.mSourceNode == targetNode)
        {
          // The drop target parent is the drag source. This is no drop
          return false;
        }
        if (targetNode instanceof ModelTreeQueryNode)
        {
          // You cannot drop to a leaf nodes (of type ModelTreeQueryNode)
          return false;
        }
        this.mMove = (operation & DND.DROP_MOVE) > 0;
        // A node may not be moved into its own subtree, which would create a cycle.
        if ((operation & DND.DROP_MOVE) > 0 && this.mSourceNode.containsChild(targetNode))
        {
          // Dragging parent to a child is not possible...
          return false;
        }
        return true;
      }
      return false; // Dropping nothing not allowed
    }
  }

  /**
   * Mainly used to pass the drag data to the drag & drop transfer.
   */
  private class QueryDragListener implements DragSourceListener
  {
    public void dragStart(DragSourceEvent event)
    {
    }

    /**
     * Drag: Set data object for drag operation.
     */
    public void dragSetData(DragSourceEvent event)
    {
      DragSource source = (DragSource) event.getSource();
      // The payload is the Tree's TreeItem selection, not the TreeNode; the drop side unwraps it
      // with getData().
      event.data = ((Tree) source.getControl()).getSelection();
    }

    public void dragFinished(DragSourceEvent event)
    {
    }
  }

  /**
   * Provides the cell editor on the value column.
   */
  private class ValueEditingSupport extends EditingSupport
  {
    private ValueComboBoxCellEditor mComboBoxEditor;

    private TextCellEditor mTextCellEditor;

    private DataProviderCellEditor mDataProviderEditor;

    public ValueEditingSupport(ColumnViewer viewer)
    {
      super(viewer);
      Tree tree = ((TreeViewer) viewer).getTree();
      this.mTextCellEditor = new TextCellEditor(tree);
      this.mComboBoxEditor = new ValueComboBoxCellEditor(tree, EMPTY_ARRAY, SWT.NONE);
      this.mDataProviderEditor = new DataProviderCellEditor(viewer);
    }

    @Override
    protected CellEditor getCellEditor(Object element)
    {
      // Metadata fields get a combo when the metadata defines a list of values, otherwise plain
      // text. All other fields get the data provider editor with auto completion.
      if (element instanceof ModelTreeQueryNode)
      {
        ModelTreeQueryNode node = (ModelTreeQueryNode) element;

        if (node.getName().startsWith(METADATA_FIELD_PREFIX))
        {
          // The metadata name is the text after the first dot. For example "Metadata.a.b" gives
          // "a.b"; a name without a dot comes back whole, because indexOf returns -1.
          String metadataName = getMetadataNameFromField(node.getName());
          String[] list = getPredefinedListMetadataValues(metadataName);
          if (list == null || list.length == 0)
          {
            return this.mTextCellEditor;
          }
          else
          {
            // The one combo instance is shared across rows, so its items are replaced on every
            // activation.
            this.mComboBoxEditor.setItems(list);
            return this.mComboBoxEditor;
          }
        }
        else
        {
          return this.mDataProviderEditor;
        }
      }
      return null;
    }

    @Override
    protected boolean canEdit(Object element)
    {
      // IS NULL and IS NOT NULL comparisons take no value, so the value cell is locked for them.
      if (element instanceof ModelTreeQueryNode)
      {
        ListFilterComparison operator = ((ModelTreeQueryNode) element).getOperator();
        // No value can be edited for IS (NULL) or IS NOT (NULL) comparisons
        return !operator.isNullComparisonType();
      }
      return false;
    }

    @Override
    protected Object getValue(Object element)
    {
      return getCellModifier().getValue(element, (String) getColumnProperties()[QUERY_VALUE_COLUMN]);
    }

    @Override
    protected void setValue(Object element, Object value)
    {
      getCellModifier().modify(element, (String) getColumnProperties()[QUERY_VALUE_COLUMN], value);
    }

    private ICellModifier getCellModifier()
    {
      return mTreeViewer.getCellModifier();
    }

    private Object[] getColumnProperties()
    {
      return mTreeViewer.getColumnProperties();
    }

  }

  private class OperatorEditingSupport extends EditingSupport
  {
    ComboBoxCellEditor mCellEditor;

    /**
     * Constructor.
     * 
     * @param viewer
     */
    public OperatorEditingSupport(TreeViewer viewer)
    {
      super(viewer);
      ListFilterComparison[] ops = ListFilterComparison.values();
      // The names are filled in ordinal order, so a combo index always equals a
      // ListFilterComparison ordinal. getValue hands out the ordinal and modify turns the index
      // back with values()[index]; reordering this array breaks both.
      SearchQueryDesignPanel.this.mOperatorNamesArray = new String[ops.length];
      for (int i = 0; i < SearchQueryDesignPanel.this.mOperatorNamesArray.length; i++)
      {
        SearchQueryDesignPanel.this.mOperatorNamesArray[i] = ops[i].asOperator();
      }
      mCellEditor = new ComboBoxCellEditor(viewer.getTree(), SearchQueryDesignPanel.this.mOperatorNamesArray, SWT.DROP_DOWN | SWT.READ_ONLY);
    }

    @Override
    protected CellEditor getCellEditor(Object element)
    {
      if (element instanceof ModelTreeQueryNode)
      {
        // A single combo is shared by all rows, so its items are only reset when the field kind
        // differs from the one recorded for the previous activation.
        if (checkFieldType((ModelTreeQueryNode) element))
        {
          updateOperatorCellEditor(mLastFieldMetadata);
        }
        return mCellEditor;
      }
      return null;
    }

    @Override
    protected boolean canEdit(Object element)
    {
      if (element instanceof ModelTreeQueryNode)
      {
        return true;
      }
      return false;
    }

    @Override
    protected Object getValue(Object element)
    {
      return getCellModifier().getValue(element, (String) getColumnProperties()[QUERY_OPERATOR_COLUMN]);
    }

    @Override
    protected void setValue(Object element, Object value)
    {
      getCellModifier().modify(element, (String) getColumnProperties()[QUERY_OPERATOR_COLUMN], value);
    }

    private ICellModifier getCellModifier()
    {
      return mTreeViewer.getCellModifier();
    }

    private Object[] getColumnProperties()
    {
      return mTreeViewer.getColumnProperties();
    }

    private void updateOperatorCellEditor(boolean isMetadataValue)
    {
      // Metadata fields offer all operators, other fields only the first two
      mCellEditor.setItems(isMetadataValue ? SearchQueryDesignPanel.this.mOperatorNamesArray : Arrays.copyOf(
          SearchQueryDesignPanel.this.mOperatorNamesArray, 2));
    }
  }

  /**
   * Action for adding a query node to the tree.
   */
  private class AddAction extends Action
  {
    private final NodeType mNodeType;

    public AddAction(String string, NodeType nodeType, ImageDescriptor image)
    {
      super(string, image);
      this.mNodeType = nodeType;
    }

    @Override
    public void run()
    {
      IStatus status;
      // With nothing selected, new nodes go under the query root.
      TreeNode parentNode = getSelectedNode();
      if (parentNode == null)
      {
        parentNode = mQueryRoot;
        if (NodeType.queryAtom.equals(this.mNodeType))
        {
          // There must be always an AND node as the very top parent node of a condition
          status = mOperations.doCreateQueryNodeAction(mModelDocument, mModelFile, parentNode, null, NodeType.queryAnd, mTreeViewer);
          // Only a CreationStatus carries the new node; any other status is treated as a failure
          // and stops the action.
          if (status instanceof CommonTreeEditorUndoRedoOperations.CreationStatus)
          {
            // Use newly created node as the parent for the new atom below.
            parentNode = ((CommonTreeEditorUndoRedoOperations.CreationStatus) status).getNewNode();
          }
          else
          {
            // We have an error result. Handle and abort...
            handleActionResult(status);
            // Abort...
            return;
          }
        }
      }
      status = mOperations.doCreateQueryNodeAction(mModelDocument, mModelFile, parentNode, null, this.mNodeType, mTreeViewer);
      handleActionResult(status);
    }
  }

  /**
   * Action for removing the selected node.
   */
  private class DeleteAction extends Action
  {
    public DeleteAction(String string, ImageDescriptor image)
    {
      super(string, image);
    }

    /*
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run()
    {
      IStatus status = mOperations.doRemoveFolderNodeAction(mModelFile, mModelDocument, getSelectedNode(), mTreeViewer);
      handleActionResult(status);
      // Action states are recomputed after removal.
      updateActions();
    }
  }

  /**
   * Text cell editor with an auto complete popup which lists the data providers for selection.
   */
  private class DataProviderCellEditor extends TextCellEditor
  {
    private AutoCompleteTextHelper mValueTextHelper;

    /**
     * Constructor.
     * 
     * @param viewer
     */
    public DataProviderCellEditor(ColumnViewer viewer)
    {
      super((Composite) viewer.getControl());
    }

    /*
     * @see org.eclipse.jface.viewers.CellEditor#createControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createControl(Composite parent)
    {
      Control ctrl = super.createControl(parent);
      mValueTextHelper = new AutoCompleteTextHelper(text.getParent(), text, null, true, false, null, true,
          new SyntaxElementContentProposalProviderFactory());
      SyntaxElementContentProposalProvider proposalProvider = (SyntaxElementContentProposalProvider) mValueTextHelper.getProposalProvider();
      // The proposal provider is connected once, when the control is created, with the model file
      // field as it is at that moment. Proposals list data providers, with the "guid" suffix
      // passed along.
      proposalProvider.connect(null, SearchQueryDesignPanel.this.mModelFile,
          SyntaxElementContentProposalProvider.DATA_PROVIDERS, false,
          DATA_PROVIDER_GUID_SUFFIX);
      return ctrl;
    }

    /*
     * @see org.eclipse.jface.viewers.CellEditor#focusLost()
     */
    @Override
    protected void focusLost()
    {
      // The editor stays active while the auto-complete popup is open. Otherwise moving focus into
      // the popup would end the edit before a proposal is applied.
      if (!mValueTextHelper.isProposalPopupOpened())
      {
        super.focusLost();
      }
    }

    /*
     * @see org.eclipse.jface.viewers.CellEditor#dependsOnExternalFocusListener()
     */
    @Override
    protected boolean dependsOnExternalFocusListener()
    {
      // Returning false stops the viewer from adding its own focus listener, so deactivation goes
      // only through focusLost above.
      return false;
    }

  }

  /**
   * Action for moving a node one position up or down the tree.
   */
  private class MoveUpDownAction extends Action
  {
    private final int mDirection;

    /**
     * Constructor.
     * 
     * @param string
     * @param image
     * @param direction
     *          direction (0=up, 1= down) to move
     */
    public MoveUpDownAction(String string, ImageDescriptor image, int direction)
    {
      super(string, image);
      // Direction 0 moves up and 1 moves down; it is passed straight to doMoveFolderAction.
      mDirection = direction;
    }

    @Override
    public void run()
    {
      IStatus status = null;

      status = mOperations.doMoveFolderAction(mModelFile, mModelDocument, getSelectedNode(), mDirection, mTreeViewer);
      handleActionResult(status);
    }
  }

  /**
   * Cell modifier for all columns of the query tree.
   */
  private class QuerySyntaxCellModifier implements ICellModifier
  {

    /*
     * @see org.eclipse.jface.viewers.ICellModifier#canModify(java.lang.Object, java.lang.String)
     */
    public boolean canModify(Object element, final String property)
    {
      // Columns after the first are editable only on condition nodes. The node type column is
      // editable only on AND and OR nodes.
      if (Integer.valueOf(property) > NODE_TYPE_COLUMN)
      {
        return element instanceof ModelTreeQueryNode;
      }
      NodeType type = ((TreeNode) element).getType();
      if (!NodeType.queryAnd.equals(type) && !NodeType.queryOr.equals(type))
      {
        return false;
      }
      return true;
    }

    /*
     * @see org.eclipse.jface.viewers.ICellModifier#getValue(java.lang.Object, java.lang.String)
     */
    @Override
    public Object getValue(Object element, final String property)
    {
      int idx = Integer.valueOf(property);
      if (element instanceof ModelTreeQueryNode)
      {
        ModelTreeQueryNode node = (ModelTreeQueryNode) element;
        switch (idx)
        {
          case QUERY_FIELD_COLUMN:
            return node.getName();
          case QUERY_OPERATOR_COLUMN:
            return node.getOperator().ordinal();
          case QUERY_VALUE_COLUMN:
          {
            String value = node.getValue();
            return value == null ? "" : value;
          }
          case QUERY_DESCRIPTION_COLUMN:
          {
            // Need to update current node for the mapping provider. It will
            // provide the next translation string for the new node.
            SearchQueryDesignPanel.this.mQueryDescriptionTranslationKeyProvider.setCurrentNode(node);
            String dsc = node.getDescription();
            return dsc == null ? "" : dsc;
          }
        }
      }
      else if (idx == NODE_TYPE_COLUMN)
      {
        // 0 for AND, anything else 1, matching the combo item order.
        return NodeType.queryAnd.equals(((TreeNode) element).getType()) ? 0 : 1;
      }

      return null;
    }

    /*
     * @see org.eclipse.jface.viewers.ICellModifier#modify(java.lang.Object, java.lang.String, java.lang.Object)
     */
    @Override
    public void modify(Object element, final String property, final Object value)
    {
      // A cell modifier can receive the TreeItem instead of the model element, so it is unwrapped
      // first.
      if (element instanceof TreeItem)
      {
        element = ((TreeItem) element).getData();
      }

      if (element instanceof TreeNode)
      {
        TreeNode node = (TreeNode) element;

        int idx = Integer.valueOf(property);
        // Starts as CANCEL_STATUS so that a column without a case ends in a status
        // handleActionResult ignores.
        IStatus status = Status.CANCEL_STATUS;
        switch (idx)
        {
          case QUERY_FIELD_COLUMN:
            String val = value.toString();
            if (val.startsWith(METADATA_FIELD_PREFIX))
            {
              // Set field name and take old operator
              status = mOperations.doSetNodePropertyAction(mModelFile, mModelDocument, node, CommonTreeEditorUndoRedoOperations.NodeProperty.name,
                  value.toString(), mTreeViewer);
            }
            else
            {
              // Switch to NonMetadata field. If the old operator is not EQUAL/NOT_EQUAL
              // set it to equal, else the old operator remains valid...
              ListFilterComparison operator = ((ModelTreeQueryNode) node).getOperator();
              // When switching to a non-metadata field, EQUAL and NOT_EQUAL are kept. Any other
              // operator is replaced by EQUAL together with the name in one combined call, with
              // props and vals paired by position.
              if (ListFilterComparison.EQUAL.equals(operator) || ListFilterComparison.NOT_EQUAL.equals(operator))
              {
                // Set field name and take old operator
                status = mOperations.doSetNodePropertyAction(mModelFile, mModelDocument, node, CommonTreeEditorUndoRedoOperations.NodeProperty.name,
                    value.toString(), mTreeViewer);
              }
              else
              {
                // Set name and operator at once
                CommonTreeEditorUndoRedoOperations.NodeProperty[] props = new CommonTreeEditorUndoRedoOperations.NodeProperty[]
                { CommonTreeEditorUndoRedoOperations.NodeProperty.operator, CommonTreeEditorUndoRedoOperations.NodeProperty.name };
                Object[] vals = new Object[]
                { ListFilterComparison.EQUAL, value.toString() };
                status = mOperations.doSetNodePropertiesAction(mModelFile, mModelDocument, node, props, vals, mTreeViewer);
              }
            }
            break;
          case QUERY_OPERATOR_COLUMN:
            int op = ((Integer) value).intValue();
            status = mOperations.doSetNodePropertyAction(mModelFile, mModelDocument, node, CommonTreeEditorUndoRedoOperations.NodeProperty.operator,
                ListFilterComparison.values()[op], mTreeViewer);
            break;
          case QUERY_VALUE_COLUMN:
            status = mOperations.doSetNodePropertyAction(mModelFile, mModelDocument, node, CommonTreeEditorUndoRedoOperations.NodeProperty.value,
                value.toString(), mTreeViewer);
            break;
          case QUERY_DESCRIPTION_COLUMN:
            status = mOperations.doSetNodePropertyAction(mModelFile, mModelDocument, node, CommonTreeEditorUndoRedoOperations.NodeProperty.description,
                value == null ? null : value.toString(), mTreeViewer);
            break;
          case NODE_TYPE_COLUMN:
            NodeType type = (Integer) value == 0 ? NodeType.queryAnd : NodeType.queryOr;
            status = mOperations.doSetNodePropertyAction(mModelFile, mModelDocument, node, CommonTreeEditorUndoRedoOperations.NodeProperty.nodetype, type, mTreeViewer);
            break;
        }

        // Handle errors
        handleActionResult(status);
      }
    }
  }

  /**
   * Content provider for the nodes in the query tree.
   */
  private static class QuerySyntaxContentProvider implements ITreeContentProvider
  {

    public void dispose()
    {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
    }

    /*
     * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
     */
    public Object[] getElements(Object inputElement)
    {
      TreeNode node = (TreeNode) inputElement;
      ArrayList<TreeNode> result = new ArrayList<TreeNode>();
      // At top level only AND/OR children of the root are shown; other children of the root do not
      // appear.
      for (int i = 0; i < node.getChildCount(); i++)
      {
        TreeNode e = node.getChild(i);
        // Only and/or combinations are shown at the top level
        if (NodeType.queryAnd.equals(e.getType()) || NodeType.queryOr.equals(e.getType()))
        {
          result.add(e);
        }
      }
      return result.toArray();
    }

    /*
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
     */
    public Object[] getChildren(Object parentElement)
    {
      TreeNode node = (TreeNode) parentElement;
      return node.getChildren().toArray();
    }

    /*
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
     */
    public Object getParent(Object element)
    {
      TreeNode node = (TreeNode) element;
      return node.getParentNode();
    }

    /*
     * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
     */
    public boolean hasChildren(Object element)
    {
      TreeNode node = (TreeNode) element;
      return node.hasChildren();
    }
  }

  /**
   * A label provider for the query tree.
   */
  private static class QuerySyntaxLabelProvider extends BaseLabelProvider implements ITableLabelProvider
  {

    // Image cache
    private final HashMap<NodeType, Image> mImages = new HashMap<NodeType, Image>();

    /*
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
     */
    public Image getColumnImage(Object element, int columnIndex)
    {
      if (columnIndex == 0)
      {
        TreeNode node = (TreeNode) element;
        // Images are cached per node type and freed in dispose. Types without an icon return null
        // and are not cached.
        Image result = this.mImages.get(node.getType());
        if (result != null)
        {
          return result;
        }
        String path = null;
        switch (node.getType())
        {
          case queryAtom:
            path = "icons/queryField.gif";
            break;
          case queryAnd:
            path = "icons/queryAnd.gif";
            break;
          case queryOr:
            path = "icons/queryOr.gif";
            break;
        }
        if (path != null)
        {
          ImageDescriptor desc = Messages.getImageDescriptor(path);
          result = desc.createImage();
          mImages.put(node.getType(), result);
        }
        return result;
      }
      return null;
    }

    @Override
    public void dispose()
    {
      super.dispose();
      // Clean up images
      for (Image image : this.mImages.values())
      {
        if (image != null)
        {
          image.dispose();
        }
      }
      this.mImages.clear();
    }

    /*
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
     */
    @Override
    public String getColumnText(Object element, int columnIndex)
    {
      TreeNode node = (TreeNode) element;
      switch (node.getType())
      {
        case queryAtom:
        // Show query row
        {
          switch (columnIndex)
          {
            case QUERY_VALUE_COLUMN:
              // Null comparisons show no value. An empty or null value shows "?", anything else is
              // shown quoted.
              if (((ModelTreeQueryNode) node).getOperator().isNullComparisonType())
              {
                // Value is not applicable if we have a null comparison....
                return "";
              }
              String value = ((ModelTreeQueryNode) node).getValue();
              return value == null || value.length() == 0 ? "?" : "'" + value + "'";
            case QUERY_OPERATOR_COLUMN:
              return ((ModelTreeQueryNode) node).getOperator().asOperator();
            case QUERY_FIELD_COLUMN:
              return node.getName();
            case NODE_TYPE_COLUMN:
              // We are a condition node..
              return Messages.getString("SearchQueryDesignPanel.CONDITION_VALUE");
            case QUERY_DESCRIPTION_COLUMN:
              // The cast needs the node to implement IDescriptionTreeNode; this column exists only
              // in document trees.
              return ((TreeNode.IDescriptionTreeNode) node).getDescription();
            default:
              return "";
          }
        }
        case queryAnd:
          if (columnIndex == 0)
          {
            // We are an And node..
            return Messages.getString("SearchQueryDesignPanel.AND_VALUE");
          }
          break;
        case queryOr:
          if (columnIndex == 0)
          {
            // We are an Or node..
            return Messages.getString("SearchQueryDesignPanel.OR_VALUE");
          }
          break;
      }
      return "";
    }
  }

  private class ValueComboBoxCellEditor extends ComboBoxCellEditor
  {

    /**
     * Constructor.
     * 
     * @param parent
     * @param items
     * @param style
     */
    public ValueComboBoxCellEditor(Composite parent, String[] items, int style)
    {
      super(parent, items, style);
    }

    /*
     * @see org.eclipse.jface.viewers.ComboBoxCellEditor#doGetValue()
     */
    @Override
    protected Object doGetValue()
    {
      // Returns the item text rather than the index, so the value column always stores a string.
      // When nothing is selected, the typed text of the CCombo is returned instead.
      Object value = super.doGetValue();
      int selection = -1;
      if (value instanceof Integer)
      {
        selection = (Integer) value;
      }
      if (selection >= 0)
      {
        return getItems()[selection];
      }
      if (getControl() instanceof CCombo)
      {
        return ((CCombo) getControl()).getText();
      }
      return null;
    }

    /*
     * @see org.eclipse.jface.viewers.CellEditor#doSetValue(java.lang.Object)
     */
    @Override
    protected void doSetValue(Object value)
    {
      // An Integer selects by index. A String is written as combo text, so a stored value outside
      // the list still shows.
      if (value instanceof Integer)
      {
        super.doSetValue(value);
      }
      else if (value instanceof String)
      {
        if (getControl() instanceof CCombo)
        {
          ((CCombo) getControl()).setText((String) value);
        }
      }
    }

  }

  /**
   * @param fieldValue
   * @return
   */
  private String getMetadataNameFromField(String fieldValue)
  {
    int indexOfDot = fieldValue.indexOf(".");
    String metadataName = fieldValue.substring(indexOfDot + 1, fieldValue.length());
    return metadataName;
  }

  /**
   * @param metadataName
   * @return
   */
  private String[] getPredefinedListMetadataValues(String metadataName)
  {
    // Get project only for model editor. On all other places use actual metadata from document
    IProject project = mModelFile != null && !mIsDocumentTree ? mModelFile.getProject() : null;
    MetadataLoader metadataLoader = CommonPlugin.getInstance().getMetadataLoader();

    try
    {
      // Model resources with a project use the project hierarchy metadata; everything else uses
      // all metadata.
      MetadataNodeInstance metadata = ResourceType.MODEL.equals(this.mResourceType) && project != null ? metadataLoader
          .getProjectHierarchyMetadata(project) : metadataLoader.getAllMetadata();
      if (metadata != null)
      {
        MetadataNodeInstance metadataInstance = (MetadataNodeInstance) metadata.get(metadataName, 0);
        if (metadataInstance != null)
        {
          DataModelNodeValidation validation = metadataInstance.getNode().getValidation();
          DataModelNodeValidation.ValidationType validationType = validation.getValidationType();
          // Only LIST validation yields predefined values; each value is cast to String.
          if (validationType == DataModelNodeValidation.ValidationType.LIST)
          {
            DataModelNodeValidation.ValidationValue[] validationValues = validation.getValues();
            String[] values = new String[validationValues.length];
            for (int i = 0; i < validationValues.length; i++)
            {
              values[i] = (String) validationValues[i].getValue();
            }
            return values;
          }
        }
      }
    }
    catch (IOException e)
    {
      // $JL-EXC$ not nice here
    }
    catch (ProviderException e)
    {
      // $JL-EXC$ not nice here
    }
    catch (IndexOutOfBoundsException e)
    {
      // not very nice but works here
    }
    // Null on any load failure, missing entry or non-list validation. The caller then falls back
    // to the text editor.
    return null;
  }

  /**
   * @param element
   * @return
   */
  private boolean checkFieldType(ModelTreeQueryNode element)
  {
    // Check if we must update last value.
    if (element.getName().startsWith(METADATA_FIELD_PREFIX))
    {
      // Returns true when no kind has been recorded yet or the kind changed. The first call always
      // returns true, so the combo gets its items before first use.
      if (mLastFieldMetadata == null || !mLastFieldMetadata.booleanValue())
      {
        mLastFieldMetadata = true;
        return true;
      }
    }
    else
    {
      if (mLastFieldMetadata == null || mLastFieldMetadata == true)
      {
        mLastFieldMetadata = false;
        return true;
      }
    }
    return false;
  }

  enum Actions
  {
    // Value 0
    ADD_QUERY_AND_ACTION,
    // Value 1
    ADD_QUERY_OR_ACTION,
    // Value 2
    ADD_QUERY_FIELD_ACTION,
    // Value 3
    DELETE_ACTION,
    // Value 4
    MOVE_UP_ACTION,
    // Value 5
    MOVE_DOWN_ACTION;
  }
}
