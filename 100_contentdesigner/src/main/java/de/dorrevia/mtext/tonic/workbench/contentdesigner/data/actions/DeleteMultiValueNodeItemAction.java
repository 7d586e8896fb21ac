/*
 * Deletes one instance of a repeatable data node through the data view provider. It is enabled
 * only when a selected object exists, is not a multiple-node parent object, has an editable value,
 * has a definition marked multiple, and has more than one sibling with that definition.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.MultipleDataNodeParentObject;

import java.util.List;

/**
 * Data view node action that deletes one item of a multiple value node, as long as more than one item exists.
 */
public class DeleteMultiValueNodeItemAction extends AbstractDataViewNodeAction {

	public DeleteMultiValueNodeItemAction() {
		super(Messages.getString("DeleteMultiValueNodeItemAction.Text"), ContentDesignerPlugin.getImageDescriptor("icons/delete_instance.gif")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public void run() {
		// Rechecks the rule because the enabled state may be stale when run is called.
		if (calcEnabled()) {
			DataNode node = getSelectedDataNode();
			getDataViewProvider().deleteMultiValueNode(node, getActionListener());
		}
	}
	
	@Override
	protected boolean calcEnabled() {
		AbstractDataNodeObject selectedDataNodeObject = getSelectedDataNodeObject();
		if (selectedDataNodeObject != null && !(selectedDataNodeObject instanceof MultipleDataNodeParentObject) && this.getDataViewProvider().canValueBeEdited(selectedDataNodeObject)) {
			DataNode node = getSelectedDataNode();
			if (node == null) {
				return false;
			}
			AbstractDataNodeDef definition = node.getDefinition();
			
			boolean multiple = definition.isMultiple();
			if (!multiple) {
				return false;
			}
			
			// Siblings sharing the definition are counted under the parent, so with three items 3
			// > 1 enables deletion, while a single remaining item gives false and can never be
			// deleted.
			List<DataNode> children = node.getParent().getChildrenByDef(definition);
			if (children.size() > 1) {
				return true;
			}
		}
		return false;
	}
}
