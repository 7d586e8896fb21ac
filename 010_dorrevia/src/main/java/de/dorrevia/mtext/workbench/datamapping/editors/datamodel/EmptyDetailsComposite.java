/*
 * Details panel for nodes that have neither parent nor leaf details. For metadata nodes it shows
 * only a label saying there is nothing to display. For other nodes it lays out a two-column grid
 * with the hidden button and the deprecated field, which doLoad fills and updateControls
 * refreshes.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class EmptyDetailsComposite extends AbstractDataModelNodeDetailsComposite {

	public EmptyDetailsComposite(Composite parent, FormToolkit formToolkit,
			IDataModelEditor editor, TreeViewer treeViewer,
			boolean isSystemNode, boolean isMetadataNode) {
		super(parent, formToolkit, editor, treeViewer, isSystemNode, isMetadataNode);
	}

	@Override
	protected void doLoad() {
		loadHiddenButton();
		loadDeprecatedField();
	}

	@Override
	protected void updateControls(boolean forceReadOnly) {
		updateHiddenButton();
		// The deprecated field is editable only when read-only mode is not forced.
		updateDeprecatedField(!forceReadOnly);
	}

	@Override
	protected void initialize() {		
		super.initialize();		
		if (isMetadataNode() == true) {
			mFormToolkit.createLabel(this, Messages.getString("LabelNoDetailsToDisplay"));
		} else {
			// Relies on the superclass initialize having installed a GridLayout; otherwise the
			// cast fails.
			GridLayout layout = (GridLayout) getLayout();
			layout.numColumns = 2;
			// The hidden button spans both columns of the grid.
			createHiddenButton(this, 2);
			createDeprecatedEditField(this, 1);			
		}
	}
	
	@Override
	public DataModelNodeDetailsType getType() {
		// Lets callers identify this panel as the EMPTY variant.
		return DataModelNodeDetailsType.EMPTY;
	}

}
