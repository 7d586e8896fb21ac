/*
 * Details panel for nodes of details type PARENT. It lets the user toggle the node's multiple flag
 * and edit its description, alongside the hidden and deprecated controls that the base class
 * creates. initialize builds a three-column grid, doLoad copies the node's state into the widgets,
 * and updateControls enables them. Widget listeners check mLoading so that values written by
 * doLoad are not sent back as edits; user edits go through mOperations.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ParentNodeDetailsComposite extends AbstractDataModelNodeDetailsComposite
{
   
   private Button mButtonMultiply;
   
   private Text mNodeDesc;
   
   public ParentNodeDetailsComposite(Composite parent, FormToolkit formToolkit,
         IDataModelEditor editor,TreeViewer treeViewer,boolean isSystemNode,boolean isMetadataNode)
   {
      super(parent, formToolkit, editor, treeViewer,isSystemNode,isMetadataNode);
   }
   
   @Override
   protected void doLoad()
   {
      // With no node selected the widgets keep whatever they showed before.
      if (mDataModelNode != null)
      {
         mButtonMultiply.setSelection(mDataModelNode.isMultiple());
         String nodeDesc = mDataModelNode.getDescription();
         loadDeprecatedField();
         // A null description is shown as empty text.
         mNodeDesc.setText(nodeDesc == null ? "" : nodeDesc);
         loadHiddenButton();
      }
   }
   
   @Override
   protected void updateControls(boolean disable)
   {
      DataModelNode parentNode = mDataModelNode != null ? mDataModelNode.getParentNode() : null;
      // Editable only when the node's parent is an owned root tree and the caller did not ask to
      // disable; a node with no parent is always read-only here.
      boolean enable = parentNode != null && parentNode.isOwnedRootTree() && !disable;
      mButtonMultiply.setEnabled(enable);
      updateDeprecatedField(enable);
      mNodeDesc.setEnabled(enable);
	  // The hidden button does its own enablement and ignores the enable flag.
	  updateHiddenButton();
   }
   
   public DataModelNodeDetailsType getType()
   {
      return DataModelNodeDetailsType.PARENT;
   }
   
   @Override
   protected void initialize()
   {
      super.initialize();
      Composite composite = new Composite(this, SWT.NULL);
      GridLayout layout = new GridLayout(3, false);
      layout.verticalSpacing = 10;
      layout.marginHeight = 10;
      layout.horizontalSpacing = 10;
      layout.marginWidth = 10;
      composite.setLayout(layout);
      GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
      composite.setLayoutData(gd);
      Label label = mFormToolkit.createLabel(composite, Messages.getString("LeafNodeDetailsComposite.LABEL_NODE_TYPE"));
      gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
      label.setLayoutData(gd);
      mButtonMultiply = mFormToolkit.createButton(composite, "", SWT.CHECK);
      mButtonMultiply.setText(Messages.getString("DataModelPage.MULTIPLY"));
      gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
      gd.horizontalSpan = 1;
      mButtonMultiply.setLayoutData(gd);
      mButtonMultiply.addSelectionListener(new SelectionAdapter()
      {
         
         public void widgetSelected(SelectionEvent e)
         {
            // Ignores the selection that doLoad sets programmatically, so loading does not
            // register a change.
            if (!mLoading)
            {
               mOperations.changeMultiply(mTreeViewer, mDataModelNode);
            }
         }
      });
      createHiddenButton(composite, 1);
      createDeprecatedEditField(composite, 2);
      label = mFormToolkit.createLabel(composite, Messages.getString("LeafNodeDetailsComposite.LABEL_NODE_DESCRIPTION"));
      gd = new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false);
      label.setLayoutData(gd);
      // Multi-line description field that wraps and scrolls vertically.
      mNodeDesc = mFormToolkit.createText(composite, "", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
      gd = new GridData(SWT.FILL, SWT.FILL, true, true);
      // Spanning two columns next to its label fills the three-column row.
      gd.horizontalSpan = 2;
      mNodeDesc.setLayoutData(gd);
      // This GridData object is already attached to the text, so setting the height hint
      // afterwards still takes effect at the next layout.
      gd.heightHint = 40;
      mNodeDesc.addTraverseListener(createTraverseListener());
      mNodeDesc.addModifyListener(new ModifyListener()
      {
         public void modifyText(ModifyEvent e)
         {
            if (!mLoading)
            {
               // Fires on every text modification, so each keystroke passes the full current text
               // to changeDescription.
               mOperations.changeDescription(mDataModelNode, mNodeDesc.getText());
            }
         }
      });
      
   }
   
}
