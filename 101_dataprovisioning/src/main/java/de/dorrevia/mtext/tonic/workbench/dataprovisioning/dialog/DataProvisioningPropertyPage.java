/*
 * Project property page that lists the definition children of the project's dataprovisioning XML
 * node in a two-column table and lets the user add, edit and remove them. createContents builds a
 * two-column grid with the table on the left and the Add, Remove and Remove All buttons on the
 * right. Selecting a row rebuilds an edit area below them, holding node editors bound to that
 * definition's name and path children. All changes go through mHelper, and editor changes refresh
 * the table so its rows follow the XML.
 */
package de.dorrevia.mtext.tonic.workbench.dataprovisioning.dialog;

import de.dorrevia.mtext.tonic.workbench.dataprovisioning.Messages;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.dialog.AbstractMTextPropertyPage;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.ValueChangeListenerAdapter;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataProvisioningPropertyPage extends AbstractMTextPropertyPage {

  private static final String DATAPROVISIONINNG_NODE = "dataprovisioning";

  private static final String DEFINITION_NODE = "definition";

  private static final String NAME = "name";

  private static final String PATH = "path";

  private Button mRemoveButton;

  private Button mRemoveAllButton;

  private TableViewer mTableViewer;

  private Table mTable;

  /**
   * Replaced each time addEditArea rebuilds the edit area, so these always refer to the current
   * selection's name and path nodes; the Add handler relies on this right after it changes the
   * selection.
   */
  INodeEditorValueProvider mNameEditor;

  INodeEditorValueProvider mPathEditor;

  /**
   * Kept so the selection listener can rebuild the edit area inside the top-level grid.
   */
  private Composite mComposite;

  private Composite mEditComp;

  @Override
  protected Control createContents(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    HelpIds.setHelpContextId(composite, "ID_ApplicationDataProvisioningPropertyPage");
    GridLayout layout = new GridLayout(2, false);
    composite.setLayout(layout);
    GridData data = new GridData(GridData.FILL_BOTH);
    composite.setLayoutData(data);

    // initHelper runs here, before any mHelper call below.
    initialize();

    mHelper.getDataProvisioningNode();

    // The table is built before the buttons because addButtons reads mTable's row count to set the
    // initial state of Remove All.
    addTable(composite);

    addButtons(composite);

    mComposite = composite;

    return composite;
  }

  private void initialize() {
    initHelper();
  }

  /**
   * Disposes the previous edit area first so at most one exists, then appends a new one that spans
   * both grid columns below the table and buttons. With a null node the area stays empty, which is
   * how a cleared selection hides the editors.
   */
  private void addEditArea(Composite parent, Node selectedNode) {
    if (mEditComp != null) {
      mEditComp.dispose();
    }

    mEditComp = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(3, false);
    mEditComp.setLayout(layout);

    GridData data = new GridData();
    data.verticalAlignment = SWT.FILL;
    data.horizontalAlignment = SWT.FILL;
    data.grabExcessHorizontalSpace = true;
    data.horizontalSpan = 2;

    mEditComp.setLayoutData(data);

    if (selectedNode != null) {
      Label label = new Label(mEditComp, SWT.WRAP);
      GridData lData = new GridData();
      lData.verticalAlignment = SWT.FILL;
      lData.horizontalAlignment = SWT.FILL;
      lData.grabExcessHorizontalSpace = true;
      lData.horizontalSpan = 3;

      label.setLayoutData(lData);
      label.setText(Messages.getString("DataProvisioningPropertyPage.DATAPROVISIONING_DEFINITION_HINT"));

      Node nameNode = DOMUtils.getChildElement(selectedNode, NAME);
      Node pathNode = DOMUtils.getChildElement(selectedNode, PATH);

      // Each editor's change listener refreshes the viewer, so the row shows the edited name or
      // path at once.
      mNameEditor = mHelper.createNodeEditor(mEditComp, nameNode);
      mNameEditor.addValueChangeListener(new ValueChangeListenerAdapter() {

        @Override
        public void valueChange(PropertyChangeEvent event) {
          mTableViewer.refresh();
        }

      });

      mPathEditor = mHelper.createNodeEditor(mEditComp, pathNode);

      mPathEditor.addValueChangeListener(new ValueChangeListenerAdapter() {

        @Override
        public void valueChange(PropertyChangeEvent event) {
          mTableViewer.refresh();
        }

      });
    }

    // The composite was created after the parent was last laid out, so without this relayout the
    // new area would have no size.
    parent.layout();
  }

  private void addTable(Composite parent) {
    Composite tableComp = createDefaultComposite(parent);
    GridData d = (GridData) tableComp.getLayoutData();
    d.grabExcessVerticalSpace = true;
    mTableViewer = new TableViewer(tableComp, SWT.FULL_SELECTION | SWT.BORDER);
    Table table = mTableViewer.getTable();
    // The column widths set below, 150 and 250, add up to this 400-pixel width.
    table.setSize(400, 300);
    GridData tgd = new GridData(GridData.FILL_BOTH);
    table.setLayoutData(tgd);

    // define the columns
    TableColumn nameColumn = new TableColumn(table, SWT.NONE);
    nameColumn.setText(Messages.getString("DataProvisioningPropertyPage.NAME_COLUMN_TITLE"));
    nameColumn.setWidth(150);

    TableColumn pathColumn = new TableColumn(table, SWT.NONE);
    pathColumn.setText(Messages.getString("DataProvisioningPropertyPage.PATH_COLUMN_TITLE"));
    pathColumn.setWidth(250);

    // define the data layout within the table
    table.setHeaderVisible(true);
    table.setLinesVisible(true);

    table.getHorizontalBar().dispose();
    mTable = table;
    initTableViewer(mTableViewer);
  }

  private Composite createDefaultComposite(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    composite.setLayout(layout);

    GridData data = new GridData();
    data.verticalAlignment = SWT.FILL;
    data.horizontalAlignment = SWT.FILL;
    data.grabExcessHorizontalSpace = true;
    composite.setLayoutData(data);

    return composite;
  }

  private void initTableViewer(TableViewer viewer) {
    viewer.setContentProvider(new DataProvisioningXMLContentProvider());
    viewer.setLabelProvider(new DataProvisioningXMLLabelProvider());
    // The viewer input is the dataprovisioning node itself; the content provider expands it into
    // its definition children.
    viewer.setInput(mHelper.getDataProvisioningNode());

    viewer.addSelectionChangedListener(new ISelectionChangedListener() {

      @Override
      public void selectionChanged(final SelectionChangedEvent event) {
        // An empty selection disables Remove and replaces the edit area with an empty one;
        // otherwise the first selected definition node is edited.
        if (event.getSelection().isEmpty()) {
          mRemoveButton.setEnabled(false);

          addEditArea(mComposite, null);

        } else {
          mRemoveButton.setEnabled(true);

          IStructuredSelection selection = (IStructuredSelection) event.getSelection();
          Node node = (Node) selection.getFirstElement();
          addEditArea(mComposite, node);
        }
      }
    });
  }

  private void addButtons(Composite parent) {
    // pane for the action buttons
    Composite buttonComp = createDefaultComposite(parent);
    buttonComp.setLayoutData(new GridData(GridData.FILL_VERTICAL));
    buttonComp.setLayout(new GridLayout(1, false));

    Button addButton = createButton(buttonComp);
    addButton.setText(Messages.getString("DataProvisioningPropertyPage.ADD_DEFINITION_BUTTON"));
    addButton.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // The order matters. Setting the input (again, after Remove All cleared it) makes the new
        // node a row, and setSelection fires the selection listener, which rebuilds the edit area
        // and rebinds mNameEditor to the new node. Only then does setValue apply to the right
        // definition.
        Node newNode = mHelper.addDataProvisioningDefinitionNode();
        mTableViewer.setInput(mHelper.getDataProvisioningNode());
        mRemoveAllButton.setEnabled(true);
        mTableViewer.setSelection(new StructuredSelection(newNode));
        mNameEditor.setValue("new");
        // Selecting the placeholder text and focusing the editor lets the user type the real name
        // straight over it.
        mNameEditor.getNodeEditor().selectAll();
        mNameEditor.getNodeEditor().setFocus();
      }
    });

    mRemoveButton = createButton(buttonComp);
    mRemoveButton.setText(Messages.getString("DataProvisioningPropertyPage.REMOVE_DEFINITION_BUTTON"));
    mRemoveButton.setEnabled(false);
    mRemoveButton.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // The index is captured before removal because refresh drops the row. The next selection
        // keeps the same position, or moves to the previous row when the last one was removed:
        // with three rows, removing index 2 leaves maxIndex 1, so row 1 is selected, while
        // removing index 0 selects the row that moved into index 0. Each setSelection fires the
        // selection listener, which rebuilds the edit area.
        IStructuredSelection selection = (IStructuredSelection) mTableViewer.getSelection();
        int index = mTable.getSelectionIndex();
        Node node = (Node) selection.getFirstElement();
        mHelper.removeNode(node);
        mTableViewer.refresh();
        int maxIndex = mTable.getItemCount() - 1;
        // With no rows left, the empty selection disables Remove and clears the edit area before
        // the input is dropped.
        if (maxIndex < 0) {
          mTableViewer.setSelection(StructuredSelection.EMPTY);
          mTableViewer.setInput(null);
        } else {
          if (index > maxIndex) {
            mTableViewer.setSelection(new StructuredSelection(mTable.getItem(index - 1).getData()));
          } else {
            StructuredSelection itemSelection = new StructuredSelection(mTable.getItem(index).getData());
            mTableViewer.setSelection(itemSelection);
          }
        }
      }
    });

    mRemoveAllButton = createButton(buttonComp);
    mRemoveAllButton.setText(Messages.getString("DataProvisioningPropertyPage.REMOVE_ALL_BUTTON"));
    // Reflects the row count when the page is created; the Add handler enables it again later.
    mRemoveAllButton.setEnabled((mTable.getItemCount() > 0));
    mRemoveAllButton.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // The whole dataprovisioning node is removed, so the viewer input is cleared as well; Add
        // later sets the input again from getDataProvisioningNode.
        mHelper.removeDataProvisioningNode();

        mTableViewer.setInput(null);

        mRemoveAllButton.setEnabled(false);

        mTableViewer.refresh();
      }
    });
  }

  private Button createButton(Composite buttonComp) {
    Button result = new Button(buttonComp, SWT.PUSH);
    result.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    return result;
  }

  class DataProvisioningXMLContentProvider implements IStructuredContentProvider {

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public Object[] getElements(Object inputElement) {
      // Returns the definition children only when the input is the dataprovisioning node, whose
      // name is matched case-insensitively. Children named definition are matched
      // case-sensitively, and other child nodes, such as whitespace text, are skipped. Any other
      // input yields null.
      Node rootNode = (Node) inputElement;
      if (rootNode.getNodeName().equalsIgnoreCase(DATAPROVISIONINNG_NODE)) {
        ArrayList<Node> nodes = new ArrayList<Node>();
        for (Node child = rootNode.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child.getNodeName().equals(DEFINITION_NODE)) {
            nodes.add(child);
          }
        }
        return nodes.toArray();
      }

      return null;
    }
  }

  class DataProvisioningXMLLabelProvider extends BaseLabelProvider implements ITableLabelProvider {

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
      return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
      // Column 0 shows the name child and column 1 the path child, with a placeholder passed as
      // the third argument of getElementValue. Rows that are not elements, and any other column
      // index, get the unknown placeholder instead.
      if (element instanceof Element) {
        Element node = (Element) element;
        String elementName = null;
        switch (columnIndex) {
          case 0:
            elementName = NAME;
            break;
          case 1:
            elementName = PATH;
            break;
          default:
            return "---unknown name---";
        }

        return DOMUtils.getElementValue(node, elementName, "---missing name---");
      }
      return "---unknown name---";
    }

  }

}
