/*
 * Builds and drives the details panel for a leaf data model node: a tab folder whose first tab
 * edits the node's data type, multiple flag, hidden and deprecated state and description, followed
 * by one tab per script type, each holding a NodeScriptEditorHelper. initialize creates the
 * widgets and fills the two EnumMaps keyed by script type. doLoad copies the node into the
 * controls and hands the node to each script helper. The control listeners pass user edits to
 * mOperations unless mLoading is set, and change notifications and dispose are forwarded to every
 * helper in the map.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNode.DataModelNodeDataType;
import de.dorrevia.mtext.format.datamapping.DataModelNode.ScriptType;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Details panel for leaf nodes: a general tab with the data type, multiple flag, hidden and
 * deprecated controls and the description, and one tab each with the script editor of the node's
 * output format, input format and validation.
 */
public class LeafNodeDetailsComposite extends AbstractDataModelNodeDetailsComposite
{
   /**
    * Order in which doLoad loads the script helpers; each type listed here must have been given a
    * helper by createScriptTab, or doLoad fails on the null lookup.
    */
   private static final ScriptType[] SCRIPT_TYPES = { ScriptType.OUTPUT_FORMAT, ScriptType.INPUT_FORMAT,
      ScriptType.DATANODE_VALIDATION };

   private CTabFolder mTabFolder;

   private Combo mDataType;

   private Button mButtonMultiply;

   private Text mNodeDesc;

   /**
    * Filled by initialize, which runs in the super constructor, so the field has no initializer.
    */
   private Map<ScriptType, NodeScriptEditorHelper> mScriptEditors;

   /**
    * Tab of each script type, so selectScriptEditor can switch to it by type; filled together with
    * mScriptEditors and keyed the same way.
    */
   private Map<ScriptType, CTabItem> mScriptTabs;

   public LeafNodeDetailsComposite(Composite parent, FormToolkit formToolkit, IDataModelEditor editor,
         TreeViewer treeViewer, boolean isSystemNode, boolean isMetadataNode)
   {
      super(parent, formToolkit, editor, treeViewer, isSystemNode, isMetadataNode);
   }

   public DataModelNodeDetailsType getType()
   {
      return DataModelNodeDetailsType.LEAF;
   }

   @Override
   protected void initialize()
   {
      super.initialize();
      mScriptEditors = new EnumMap<ScriptType, NodeScriptEditorHelper>(ScriptType.class);
      mScriptTabs = new EnumMap<ScriptType, CTabItem>(ScriptType.class);

      mTabFolder = new CTabFolder(this, SWT.BOTTOM | SWT.FLAT);
      mTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      mFormToolkit.adapt(mTabFolder);

      CTabItem generalTab = new CTabItem(mTabFolder, SWT.NONE);
      generalTab.setText(Messages.getString(Messages.GENERAL_TAB));
      generalTab.setControl(createGeneralPart(mTabFolder));

      createScriptTab(ScriptType.OUTPUT_FORMAT, Messages.getString(Messages.FORMAT_TAB));
      createScriptTab(ScriptType.INPUT_FORMAT, Messages.getString(Messages.INPUT_TAB));
      createScriptTab(ScriptType.DATANODE_VALIDATION, Messages.getString(Messages.VALIDATION_TAB));

      // Index 0 is the general tab, created before the script tabs.
      mTabFolder.setSelection(0);
   }

   private Composite createGeneralPart(Composite parent)
   {
      Composite composite = mFormToolkit.createComposite(parent);
      // Three columns: the data type label, combo and multiple check box share the first row, and
      // the description text spans the two columns to the right of its label.
      GridLayout layout = new GridLayout(3, false);
      layout.verticalSpacing = 10;
      layout.marginHeight = 10;
      layout.horizontalSpacing = 10;
      layout.marginWidth = 10;
      composite.setLayout(layout);

      Label label = mFormToolkit.createLabel(composite, Messages.getString(Messages.LABEL_NODE_TYPE));
      label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
      mDataType = new Combo(composite, SWT.READ_ONLY);
      mFormToolkit.adapt(mDataType);
      // Items are added in the enum's declaration order, so a combo index equals the constant's
      // ordinal; the selection listener and doLoad both rely on this mapping.
      for (DataModelNodeDataType type : DataModelNodeDataType.values())
      {
         mDataType.add(type.name());
      }
      mDataType.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
      mDataType.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            // Index -1 means no item is selected; the mLoading check keeps a selection made while
            // it is set from being sent to mOperations as a user change.
            if (!mLoading && mDataType.getSelectionIndex() >= 0)
            {
               mOperations.changeDataType(mDataModelNode, DataModelNodeDataType.values()[mDataType.getSelectionIndex()]);
            }
         }
      });

      mButtonMultiply = mFormToolkit.createButton(composite, Messages.getString("DataModelPage.MULTIPLY"), SWT.CHECK);
      mButtonMultiply.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
      mButtonMultiply.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            if (!mLoading)
            {
               mOperations.changeMultiply(mTreeViewer, mDataModelNode);
            }
         }
      });

      createHiddenButton(composite, 3);
      createDeprecatedEditField(composite, 2);

      label = mFormToolkit.createLabel(composite, Messages.getString(Messages.LABEL_NODE_DESCRIPTION));
      label.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
      mNodeDesc = mFormToolkit.createText(composite, "", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
      GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
      gd.horizontalSpan = 2;
      gd.heightHint = 40;
      mNodeDesc.setLayoutData(gd);
      mNodeDesc.addTraverseListener(createTraverseListener());
      mNodeDesc.addModifyListener(new ModifyListener()
      {
         public void modifyText(ModifyEvent e)
         {
            // setText in doLoad also fires this listener, so edits are passed on only while
            // mLoading is false.
            if (!mLoading)
            {
               mOperations.changeDescription(mDataModelNode, mNodeDesc.getText());
            }
         }
      });
      return composite;
   }

   private void createScriptTab(ScriptType scriptType, String title)
   {
      CTabItem tab = new CTabItem(mTabFolder, SWT.NONE);
      tab.setText(title);
      Composite composite = mFormToolkit.createComposite(mTabFolder);
      GridLayout layout = new GridLayout();
      layout.marginHeight = 5;
      layout.marginWidth = 5;
      composite.setLayout(layout);
      tab.setControl(composite);
      // Both maps get an entry for the same type here, so a type with a tab always has a helper
      // and the reverse.
      mScriptTabs.put(scriptType, tab);
      mScriptEditors.put(scriptType, new NodeScriptEditorHelper(mEditor, composite, scriptType));
   }

   @Override
   protected void doLoad()
   {
      if (mDataModelNode != null)
      {
         DataModelNodeDataType dataType = mDataModelNode.getDataType();
         // The ordinal is used as the combo index; a null data type passes -1 instead of an index.
         mDataType.select(dataType == null ? -1 : dataType.ordinal());
         mButtonMultiply.setSelection(mDataModelNode.isMultiple());
         String nodeDesc = mDataModelNode.getDescription();
         mNodeDesc.setText(nodeDesc == null ? "" : nodeDesc);
         loadDeprecatedField();
         loadHiddenButton();
      }
      // The script helpers are loaded even when there is no node, in which case they receive null.
      for (ScriptType scriptType : SCRIPT_TYPES)
      {
         mScriptEditors.get(scriptType).doLoad(mDataModelNode);
      }
   }

   @Override
   protected void updateControls(boolean disable)
   {
      // No node, or a node without a parent, leaves parentNode null, which disables the data type,
      // multiple, deprecated and description controls.
      DataModelNode parentNode = mDataModelNode != null ? mDataModelNode.getParentNode() : null;
      // As for parent nodes: editable only inside an owned root tree.
      boolean enable = parentNode != null && parentNode.isOwnedRootTree() && !disable;
      mDataType.setEnabled(enable);
      mButtonMultiply.setEnabled(enable);
      updateDeprecatedField(enable);
      mNodeDesc.setEnabled(enable);
      // The hidden button gets no flag, so neither enable nor disable reaches it from here.
      updateHiddenButton();
   }

   /**
    * Shows the tab of the script editor for the script type.
    */
   public void selectScriptEditor(ScriptType scriptType)
   {
      CTabItem tab = mScriptTabs.get(scriptType);
      // A type that was given no tab in initialize yields null, and the current tab stays
      // selected.
      if (tab != null)
      {
         mTabFolder.setSelection(tab);
      }
   }

   /**
    * Shows the tab of the script editor for the script type, as a script of the node's output
    * (a format or validation script) is to be shown.
    */
   public void selectOutputScript(ScriptType scriptType)
   {
      // Delegates unchanged, so an output script type without a tab is ignored the same way.
      selectScriptEditor(scriptType);
   }

   /**
    * @return the script editor for the script type, null for the node script (in the section
    *         below the details)
    */
   public NodeScriptEditorHelper getNodeScriptEditor(ScriptType scriptType)
   {
      return mScriptEditors.get(scriptType);
   }

   @Override
   protected void dataModelStructureChanged()
   {
      // The EnumMap is iterated in ScriptType declaration order, so helpers are notified in a
      // fixed order.
      for (NodeScriptEditorHelper helper : mScriptEditors.values())
      {
         helper.dataModelStructureChanged();
      }
   }

   @Override
   public void nodeDescriptionChanged(IDataModelNodeHolder node)
   {
      for (NodeScriptEditorHelper helper : mScriptEditors.values())
      {
         helper.dataModelNodeDescriptionChanged();
      }
   }

   @Override
   public void dispose()
   {
      // Helpers are disposed and the map cleared before super.dispose; after this the forwarding
      // methods find no helpers and do nothing.
      for (NodeScriptEditorHelper helper : mScriptEditors.values())
      {
         helper.dispose();
      }
      mScriptEditors.clear();
      super.dispose();
   }
}
