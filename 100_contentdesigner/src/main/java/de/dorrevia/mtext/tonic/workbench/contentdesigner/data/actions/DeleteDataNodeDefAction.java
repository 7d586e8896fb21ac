package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

/**
 * Data view node action that removes the definition of the selected data node.
 */
public class DeleteDataNodeDefAction extends AbstractDataViewNodeAction {

	public DeleteDataNodeDefAction() {
		super(Messages.getString("DeleteDataNodeDefAction.Text"), ContentDesignerPlugin.getImageDescriptor("icons/delete.gif")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public void run() {
		DataNode dataNode = getSelectedDataNode();
		// With no selection nothing is removed. The listener is handed to the provider, which
		// calls it on completion.
		if (dataNode != null) {
			mDataViewProvider.removeDataDef(dataNode, getActionListener());
		}
	}
}
