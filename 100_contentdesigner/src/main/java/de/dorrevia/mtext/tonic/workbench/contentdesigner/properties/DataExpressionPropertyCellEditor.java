/*
 * A text cell editor with a dialog button for data expressions. At construction it builds the
 * data-node tree for the model and attaches autocomplete proposals drawn from the definitions of
 * the tree's top-level data nodes. The button opens a selection dialog over the same tree. init
 * runs after mModel is assigned because createTreeInput reads it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.workbench.common.contentassist.DataNodeDialogObjectContentProposalFactory;
import de.dorrevia.mtext.tonic.workbench.common.contentassist.DataNodeDialogObjectContentProposalLabelProvider;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.model.DataNodeDialogObjectFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.IContentProposalProviderFactory;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.property.TextDialogCellEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class DataExpressionPropertyCellEditor extends TextDialogCellEditor {

  private AutoCompleteTextHelper mHelper;
  private AbstractObject mModel;
  private DataNodeDialogObjectContainer mInput;

  public DataExpressionPropertyCellEditor(AbstractObject model, Composite parent) {
    super(parent);
    mModel = model;
    init();
  }

  /**
   * Only direct children that are AbstractDataNodeObject contribute definitions; deeper nodes and
   * other child types are skipped, and a null tree yields an empty proposal list.
   */
  private void init() {
    mInput = createTreeInput();
    Text textControl = getTextControl();
    List<AbstractDataNodeDef> dataNodesList = new ArrayList<AbstractDataNodeDef>();
    if (mInput != null) {
      for (Object child : mInput.getChildren()) {
        if (child instanceof AbstractDataNodeObject) {
          AbstractDataNodeObject abstractDataNodeObject = (AbstractDataNodeObject) child;
          dataNodesList.add(abstractDataNodeObject.getDataNode().getDefinition());
        }
      }
    }
    // The helper is attached to the text control's parent and draws its proposals from the
    // definitions gathered above.
    mHelper = new AutoCompleteTextHelper(textControl.getParent(), textControl, null, true, false,
        null, true, createContentProposalProviderFactory(dataNodesList));
    mHelper.setLabelProvider(new DataNodeDialogObjectContentProposalLabelProvider());
  }

  private DataNodeDialogObjectContainer createTreeInput() {
    return DataNodeDialogObjectFactory.createDialogObjectTree(mModel, false);
  }

  /**
   * Builds a separate dialog-object tree from the definitions instead of reusing mInput, so
   * proposals cover only those top-level definitions.
   */
  private IContentProposalProviderFactory createContentProposalProviderFactory(
      List<AbstractDataNodeDef> dataNodes) {
    DataNodeDialogObjectContainer dataNodeDialogObjects =
        DataNodeDialogObjectUtils.createDialogObjectTreeFromDefinitions(dataNodes);
    return new DataNodeDialogObjectContentProposalFactory(dataNodeDialogObjects, null);
  }

  /**
   * The dialog shares the mInput tree built in init, so the tree is not rebuilt each time the
   * dialog opens.
   */
  protected IResultDialog getCellEditorDialog(Control parent) throws Exception
  {
    return new DataNodeDialogObjectSelectionDialog(parent.getShell(), mModel, mInput);
  }

}
