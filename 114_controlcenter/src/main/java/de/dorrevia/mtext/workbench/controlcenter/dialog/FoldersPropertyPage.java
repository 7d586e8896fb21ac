/*
 * Property page that lists the folder entries of a folders XML node held by the page helper and
 * lets the user add, remove or clear them. createContents first initializes the helper, then
 * builds a two-column layout with the table on the left and a column of buttons on the right. The
 * table must exist before the buttons, because Remove All reads its item count for its initial
 * state. The viewer takes the folders node as input, a content provider picks its folder children,
 * and a label provider shows each child's expression attribute. Every button changes the DOM
 * through the helper and then refreshes or resets the viewer input.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.InputDialog;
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
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FoldersPropertyPage extends AbstractMTextPropertyPage
{
    private static final String FOLDER_NODE                  = "folder";     //$NON-NLS-1$

   private static final String FOLDERS_NODE                 = "folders"; //$NON-NLS-1$
    
   private static final String EXPRESSION_ATTR = "expression"; //$NON-NLS-1$
   
   /**
    * Assigned in addButtons after the table listener that uses it is registered; that listener
    * only fires on later selections, when both exist.
    */
   private Button              removeButton;
   private Button              removeAllButton;
   private TableViewer         tableViewer;
   private Table               folderTable;

   private void addTable(Composite parent)
   {
      Composite tableComp = createDefaultComposite(parent);
      GridData d = ((GridData) tableComp.getLayoutData());
      // Lets the table column take the page's spare height; the default composite only grabs
      // width.
      d.grabExcessVerticalSpace = true;

      tableViewer = new TableViewer(tableComp, SWT.FULL_SELECTION
            | SWT.BORDER);
      folderTable = tableViewer.getTable();
      GridData tgd = new GridData(GridData.HORIZONTAL_ALIGN_FILL
            | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
            | GridData.GRAB_VERTICAL);
      folderTable.setLayoutData(tgd);

      initTableViewer(tableViewer);
   }

   private void initTableViewer(TableViewer viewer)
   {
      viewer.setContentProvider(new FolderXMLContentProvider());
      viewer.setLabelProvider(new FolderXMLLabelProvider());
      viewer.setInput(mHelper.getFoldersNode());

      // Listen to changes in folder selection
      viewer.addSelectionChangedListener(new ISelectionChangedListener() {
         public void selectionChanged(SelectionChangedEvent event)
         {
            // Remove is usable only while a row is selected; setSelection calls from the remove
            // handler also pass through here, so an empty selection disables it again.
            if (event.getSelection().isEmpty())
            {
               removeButton.setEnabled(false);
            }
            else
            {
               removeButton.setEnabled(true);
            }
         }
      });
   }

   class FolderXMLContentProvider implements IStructuredContentProvider
   {
      public Object[] getElements(Object inputElement)
      {

         // The input must be a DOM Node; the root name is matched ignoring case but child names
         // must be exactly folder, so text nodes between elements and other children are skipped.
         Node rootNode = (Node) inputElement;
         if (rootNode.getNodeName().equalsIgnoreCase(FOLDERS_NODE))
         {
            ArrayList<Node> nodes = new java.util.ArrayList<Node>();
            Node nodeChild = rootNode.getFirstChild();
            while (nodeChild != null)
            {
               if (nodeChild.getNodeName().equals(FOLDER_NODE))
               {
                  nodes.add(nodeChild);
               }
               nodeChild = nodeChild.getNextSibling();
            }
            return nodes.toArray();
         }

         // A root with any other name yields null rather than an empty array.
         return null;

      }

      public void dispose()
      {
      }

      public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
      {
        
      }
   }

   class FolderXMLLabelProvider extends BaseLabelProvider implements
         ITableLabelProvider
   {
      public Image getColumnImage(Object element, int columnIndex)
      {
          return null;
      }

      public String getColumnText(Object element, int columnIndex)
      {
          // Rows are DOM nodes from the content provider; an Element shows its expression
          // attribute, read through DOMUtils with a placeholder text as the third argument, and
          // any other object shows a fixed placeholder.
          if (element instanceof Element)
          {
            Element node = (Element) element;
            return DOMUtils.getAttributeValue(node, EXPRESSION_ATTR, "---missing name---"); //$NON-NLS-1$
          }
          return "---unknown name---"; //$NON-NLS-1$         
      }
   }

   private Button createButton(Composite buttonComp)
   {
      // Each push button fills the width of the one-column button grid, so all three end up the
      // same width.
      Button result = new Button(buttonComp, SWT.PUSH);
      result.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      return result;
   }

   private void addButtons(Composite parent)
   {
      Composite buttonComp = createDefaultComposite(parent);
      // Replaces the default composite's layout data so the button column fills the height without
      // grabbing width from the table.
      buttonComp.setLayoutData(new GridData(GridData.FILL_VERTICAL));
      buttonComp.setLayout(new GridLayout(1, false));

      Button addButton = createButton(buttonComp);
      addButton.setText(Messages
            .getString("FoldersPropertyPage.ADD_FOLDER_BUTTON")); //$NON-NLS-1$

      addButton.addListener(SWT.Selection, new Listener() {
         public void handleEvent(Event event)
         {
            // No parent shell, initial value or validator is given, so any text, including an
            // empty one, is accepted on OK.
            InputDialog inputDialog = new InputDialog(null, Messages
                  .getString("FoldersPropertyPage.ADD_FOLDER"), //$NON-NLS-1$
                  Messages.getString("FoldersPropertyPage.ENTER_FOLDER_NAME"), //$NON-NLS-1$
                  null, null);
            if (inputDialog.open() == InputDialog.OK)
            {
               String newFolder = new String(inputDialog.getValue());
               mHelper.addFolderNode(newFolder);
               // The input is set to null after the last row or all rows are removed, so it is
               // fetched again from the helper before refreshing.
               if (tableViewer.getInput() == null)
               {
                  tableViewer.setInput(mHelper.getFoldersNode());
               }
               tableViewer.refresh();
               // Remove All is enabled after every add; only its own handler disables it again.
               removeAllButton.setEnabled(true);
            }
         }
      });

      removeButton = createButton(buttonComp);
      removeButton.setText(Messages
            .getString("FoldersPropertyPage.REMOMVE_FOLDER_BUTTON")); //$NON-NLS-1$
      removeButton.setEnabled(false);

      removeButton.addListener(SWT.Selection, new Listener() {
         public void handleEvent(Event event)
         {
            // The button is only enabled while a row is selected, so this index points at a real
            // row; the folder is removed by its displayed text.
            int selectedItemIndex = folderTable.getSelectionIndex();
            TableItem oldFolder = folderTable.getItem(selectedItemIndex);
            mHelper.removeFolderNode(oldFolder.getText());
            tableViewer.refresh();
            // Picks the row to select next: with three rows, removing index 2 leaves maxIndex 1,
            // so index 1 is selected; removing index 0 selects the row that moved into index 0;
            // removing the only row clears both selection and input.
            int maxIndex = folderTable.getItemCount() - 1;

            if (maxIndex < 0)
            {
               // No more items -> clear table viewer
               tableViewer.setSelection(StructuredSelection.EMPTY);
               tableViewer.setInput(null);
            }
            else if (selectedItemIndex > maxIndex)
            {
               tableViewer.setSelection(new StructuredSelection(folderTable
                     .getItem(selectedItemIndex - 1).getData()));
            }
            else
            {
               IStructuredSelection selection = new StructuredSelection(
                     folderTable.getItem(selectedItemIndex).getData());
               tableViewer.setSelection(selection);
            }
         }
      });

      removeAllButton = createButton(buttonComp);
      removeAllButton.setText(Messages
            .getString("FoldersPropertyPage.REMOVE_ALL_BUTTON")); //$NON-NLS-1$
      // Reads the table, so addTable must already have run; the button starts disabled when the
      // table shows no folders.
      removeAllButton.setEnabled(folderTable.getItemCount() > 0);

      removeAllButton.addListener(SWT.Selection, new Listener() {
         public void handleEvent(Event event)
         {
            // Drops the whole folders node through the helper, then detaches the viewer so it no
            // longer shows the removed nodes; Add attaches it again.
            mHelper.removeFoldersNode();
            tableViewer.setInput(null);
            removeAllButton.setEnabled(false);
            tableViewer.refresh();
         }
      });

   }

   protected Control createContents(Composite parent)
   {
        Composite composite = new Composite(parent, SWT.NONE);
        HelpIds.setHelpContextId(composite, "ID_ApplicationFoldersPropertyPage");  //$NON-NLS-1$
        GridLayout layout = new GridLayout(2, false);
        composite.setLayout(layout);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
                | GridData.GRAB_VERTICAL);
        composite.setLayoutData(data);

        // The helper must be initialized before addTable, which reads the folders node from it.
        initialize();
        mHelper.getFoldersNode();

        addTable(composite);
        addButtons(composite);

        return composite;
   }

   private void initialize()
   {
       initHelper();
   }

   private Composite createDefaultComposite(Composite parent)
   {
      Composite composite = new Composite(parent, SWT.NULL);

      GridLayout layout = new GridLayout();
      composite.setLayout(layout);

      // Fills its cell both ways but grabs only horizontal space; addTable and addButtons adjust
      // this afterwards.
      GridData data = new GridData();
      data.verticalAlignment = GridData.FILL;
      data.horizontalAlignment = GridData.FILL;
      data.grabExcessHorizontalSpace = true;
      composite.setLayoutData(data);

      return composite;
   }
}
