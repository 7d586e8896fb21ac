/*
 * Shows the subtype names of a DataNodeSubtypes model as rows of a one-column table, under a
 * toolbar with add, remove and rename buttons. Each button runs the matching action, and the
 * action passes the model, the selected name where needed, and this composite to the editor's
 * operations object, which makes the actual change. Selection changes, whether from a table click
 * or from changeSelection, go through fireSelectionChanged. It tells the listener the selected
 * name, or null when nothing is selected, and turns the remove and rename buttons on only while a
 * row is selected. The button listeners read the action fields only when clicked, so the buttons
 * can exist before createActions fills those fields.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.subtypes;

import de.dorrevia.mtext.format.datamapping.DataNodeSubtype;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtypes;
import de.dorrevia.mtext.workbench.common.actions.AbstractAction;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Widget displaying the list of sub-types of a data mapping model.
 * <p>
 * It allows adding, removing and renaming sub-types and selecting a sub-type.
 * </p>
 * 
 */
public class DataNodeSubtypesListComposite extends Composite {

  private FormToolkit mFormToolkit;
  private Composite mCompositeButtons;
  private ToolItem mButtonRemove, mButtonRename, mButtonAdd;
  private SubtypesList mSubtypesList;
  private DataNodeSubtypes mSubtypes;
  /**
   * Holds the handler of each of the three actions, added through registerHandler in
   * createActions.
   */
  private ArrayList<ActionHandler> mHandlers = new ArrayList<>();
  private DataNodeSubtypesEditorOperations mOperations;
  private SubtypeChangedListener mSubtypeChangedListener;
  private AbstractAction mActionAdd;
  private AbstractAction mActionRemove;
  private AbstractAction mActionRename;

  /** Notified on selection changes. */
  public interface SubtypeChangedListener {
    /**
     * Receives null when no row is selected, because the value comes from getSelectedSubtype.
     */
    void selectionChanged(String subtypeName);
  }

  /**
   * The editor supplies the operations object used by all three actions. The listener may be null,
   * which fireSelectionChanged checks.
   */
  public DataNodeSubtypesListComposite(DataNodeSubtypes subtypes, Composite parent, FormToolkit formToolkit,
      DataNodeSubtypesEditor editor, SubtypeChangedListener subtypeChangedListener) {
    super(parent, SWT.NONE);
    mOperations = editor.getOperations();
    mFormToolkit = formToolkit;
    mSubtypes = subtypes;
    mSubtypeChangedListener = subtypeChangedListener;
    initialize();
  }

  /**
   * createButtons must run before the first enableOrDisableActions call, which sets the enabled
   * state of the remove and rename buttons. Creating the buttons before the list puts the toolbar
   * above the table in the one-column grid.
   */
  private void initialize() {
    GridLayout gridLayout = new GridLayout(1, false);
    SWTUtils.resetMarginsGridLayout(gridLayout);
    setLayout(gridLayout);
    createButtons();
    createList();
    mFormToolkit.adapt(this);
    createActions();
    updateListContent();
    enableOrDisableActions();
  }

  /* Updates the list content according to the data mapping model's content */
  public void updateListContent() {
    // Rebuilds the table from scratch: it clears every row and then adds one row per subtype, in
    // model order. A null list leaves the table empty. Nothing here calls fireSelectionChanged, so
    // the buttons keep their current state until the next selection change.
    List<DataNodeSubtype> subtypes = mSubtypes.getSubtypes();
    mSubtypesList.removeAll();
    if (subtypes != null)
      subtypes.forEach(s -> mSubtypesList.add(s.getName()));
  }

  private void createList() {
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    gridData.widthHint = 400;
    // SWT.SINGLE allows at most one selected row, so getSelectedSubtype can read only the first
    // entry of the selection.
    mSubtypesList = new SubtypesList(this, SWT.SINGLE | SWT.NO_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
    mSubtypesList.setLayoutData(gridData);
    mSubtypesList.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        fireSelectionChanged();
      }
    });

  }

  /* Called when a sub-type has been selected */
  public void fireSelectionChanged() {
    // Both the listener and the button update run on every call, including when no row is
    // selected.
    if (mSubtypeChangedListener != null) {
      mSubtypeChangedListener.selectionChanged(getSelectedSubtype());
    }
    enableOrDisableActions();
  }

  public void changeSelection(String newlySelectedSubtype) {
    // Finds the row by its displayed text, and the first match wins when names repeat. If the name
    // is not found, the old selection stays and the listener is still notified. For example, if
    // row 2 is selected and an unknown name is passed, the listener receives row 2's name.
    int i = Arrays.asList(mSubtypesList.getStringItems()).indexOf(newlySelectedSubtype);
    if (i != -1)
      mSubtypesList.select(i);
    fireSelectionChanged();
  }

  private void createButtons() {
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    SWTUtils.resetMarginsGridLayout(gridLayout);
    // The toolbar composite keeps its natural size and sits at the top left instead of stretching
    // with the table.
    GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
    mCompositeButtons = mFormToolkit.createComposite(this, SWT.NONE);
    mCompositeButtons.setLayoutData(gridData);
    mCompositeButtons.setLayout(gridLayout);

    ToolBar toolBar = new ToolBar(mCompositeButtons, SWT.FLAT);
    toolBar.setLayoutData(new GridData(GridData.FILL_BOTH));

    createButtonAdd(toolBar);
    createButtonRemove(toolBar);
    createButtonRename(toolBar);

    // trailing separator
    new ToolItem(toolBar, SWT.SEPARATOR | SWT.FLAT);

  }

  /* Creates the 'delete' button */
  private void createButtonRemove(ToolBar toolBar) {
    mButtonRemove = new ToolItem(toolBar, SWT.FLAT);
    mButtonRemove.setImage(DataMappingPlugin.getImage("icons/delete.gif"));
    mButtonRemove.setToolTipText(Messages.getString("DataNodeSubtypesListComposite.RemoveButtonTooltip"));
    mButtonRemove.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // The button runs the same action that is registered as a command handler, so both paths
        // share one code path.
        mActionRemove.run();
      }
    });
  }

  /* Create the 'rename' button */
  private void createButtonRename(ToolBar toolBar) {
    mButtonRename = new ToolItem(toolBar, SWT.FLAT);
    mButtonRename.setImage(DataMappingPlugin.getImage("icons/rename.gif"));
    mButtonRename.setToolTipText(Messages.getString("DataNodeSubtypesListComposite.RenameButtonTooltip"));
    mButtonRename.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        mActionRename.run();
      }
    });
  }

  /* Creates the 'add' button */
  private void createButtonAdd(ToolBar toolBar) {
    mButtonAdd = new ToolItem(toolBar, SWT.FLAT);
    mButtonAdd.setImage(DataMappingPlugin.getImage("icons/add.gif"));
    mButtonAdd.setToolTipText(Messages.getString("DataNodeSubtypesListComposite.AddButtonTooltip"));
    mButtonAdd.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        mActionAdd.run();
      }
    });
  }

  /* Creates the 'add', 'delete' and 'rename' actions */
  private void createActions() {
    mActionAdd = new AddAction(Messages.getString("DataNodeSubtypesListComposite.AddButtonTooltip"));
    // This definition id links the action to its workbench command through the handler registered
    // below.
    mActionAdd.setActionDefinitionId("de.dorrevia.mtext.workbench.datanodesubtypeseditor.add");
    mActionAdd.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/add.gif"));
    registerHandler(mActionAdd.getActionHandler());

    mActionRemove = new DeleteAction(Messages.getString("DataNodeSubtypesListComposite.RemoveButtonTooltip"));
    mActionRemove.setActionDefinitionId("de.dorrevia.mtext.workbench.datanodesubtypeseditor.remove");
    mActionRemove.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/delete.gif"));
    registerHandler(mActionRemove.getActionHandler());

    mActionRename = new RenameAction(Messages.getString("DataNodeSubtypesListComposite.RenameButtonTooltip"));
    mActionRename.setActionDefinitionId("de.dorrevia.mtext.workbench.datanodesubtypeseditor.rename");
    mActionRename.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/rename.gif"));
    registerHandler(mActionRename.getActionHandler());
  }

  private class AddAction extends AbstractAction {
    public AddAction(String text) {
      super(text);
    }

    public void run() {
      // Needs no selection. It hands over this composite so the operations object can update the
      // list afterwards.
      mOperations.doCreateNewSubtype(mSubtypes, DataNodeSubtypesListComposite.this);
    }
  }

  private class DeleteAction extends AbstractAction {
    public DeleteAction(String text) {
      super(text);
    }

    public void run() {
      String selectedSubtype = getSelectedSubtype();
      // This guard is needed because enableOrDisableActions disables only the buttons, not the
      // actions. The action can still run through its command handler when nothing is selected.
      if (selectedSubtype != null) {
        mOperations.doRemoveSubtype(mSubtypes, selectedSubtype, DataNodeSubtypesListComposite.this);
      }
    }
  }

  private class RenameAction extends AbstractAction {
    public RenameAction(String text) {
      super(text);
    }

    public void run() {
      String selectedSubtypeName = getSelectedSubtype();
      if (selectedSubtypeName != null) {
        mOperations.doRenameSubtype(mSubtypes, selectedSubtypeName, DataNodeSubtypesListComposite.this);
      }
    }
  }

  /**
   * Returns the text of the first selected row, or null when the selection is empty.
   */
  private String getSelectedSubtype() {
    TableItem[] selection = mSubtypesList.getSelection();
    if (selection.length > 0) {
      return selection[0].getText();
    } else {
      return null;
    }
  }

  protected void registerHandler(ActionHandler handler) {
    mHandlers.add(handler);
  }

  protected void unregisterHandler(ActionHandler handler) {
    mHandlers.remove(handler);
  }

  /* Rename the selected sub-type with the specified new name. */
  public void renameSelectedSubtype(String newName) {
    // getSelectionIndex returns -1 when nothing is selected, and then nothing changes. Only the
    // table row text is updated here, not the model.
    int selected = mSubtypesList.getSelectionIndex();
    if (selected >= 0) {
      mSubtypesList.setItem(selected, newName);
    }
  }

  private void enableOrDisableActions() {
    // The add button is not touched and stays enabled whether or not a row is selected.
    boolean enabled = getSelectedSubtype() != null;
    mButtonRemove.setEnabled(enabled);
    mButtonRename.setEnabled(enabled);
  }

  /**
   * Wrapper class around the SWT table showing the sub-type names.
   */
  private static class SubtypesList {
    /**
     * SubtypesList is not a widget itself, so every layout and selection call is passed on to this
     * table.
     */
    private Table mTable;

    public SubtypesList(Composite parent, int style) {
      TableLayout layout = new TableLayout();
      // The single column is a fixed 800 pixels and not resizable, which is wider than the 400
      // pixel width hint set in createList.
      layout.addColumnData(new ColumnPixelData(800, false));
      this.mTable = new Table(parent, style);
      this.mTable.setLayout(layout);
      // The one explicit column is what add writes into at index 0.
      new TableColumn(this.mTable, SWT.CENTER);
    }

    public int getSelectionIndex() {
      return this.mTable.getSelectionIndex();
    }

    public TableItem[] getSelection() {
      return this.mTable.getSelection();
    }

    public void select(int i) {
      this.mTable.select(i);
    }

    public void addSelectionListener(SelectionAdapter selectionAdapter) {
      this.mTable.addSelectionListener(selectionAdapter);
    }

    public void setLayoutData(GridData gridData) {
      this.mTable.setLayoutData(gridData);
    }

    public void removeAll() {
      this.mTable.removeAll();
    }

    public void setItem(int i, String newName) {
      // Callers pass the index from getSelectionIndex only after checking that it is not negative.
      TableItem item = mTable.getItem(i);
      if (item != null) {
        item.setText(newName);
      }
    }

    public void add(String item) {
      TableItem tItem = new TableItem(this.mTable, SWT.NONE);
      tItem.setText(item);
      tItem.setText(0, item);
      // Every row gets the same subtype icon, looked up through the plugin on each add.
      Image image = DataMappingPlugin.getImage("icons/subtype.gif");
      tItem.setImage(image);
    }

    public String[] getStringItems() {
      List<String> result = new ArrayList<>();
      // The result keeps table row order, so an index into it is the row index that
      // changeSelection passes to select.
      for (TableItem it : this.mTable.getItems()) {
        result.add(it.getText());
      }
      return result.toArray(new String[0]);
    }

  }
}
