package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataView;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Data view action that works on the currently selected data node object.
 * The enabled state is recalculated whenever the selection changes.
 */
public abstract class AbstractDataViewNodeAction extends AbstractDataViewAction implements DataView.IDataViewChangeListener {
	
	/**
	 * Null when nothing is selected. getSelectedDataNode and the calcEnabled overrides rely on
	 * this to mean "no selection".
	 */
	private AbstractDataNodeObject mSelectedDataNodeObject;
	
	public AbstractDataViewNodeAction(String text, ImageDescriptor imageDescriptor) {
		super(text, imageDescriptor);
	}
	
	public AbstractDataViewNodeAction(String text, int style) {
		super(text, style);
	}
	
	/**
	 * Returns the selected data node object associated with the action.
	 * @return node selection object associated with the action.
	 */
	public AbstractDataNodeObject getSelectedDataNodeObject() {
		return mSelectedDataNodeObject;
	}
	
	/**
	 * Sets the selected data node object associated with the action and updates the enabled state.
	 * @param selectedDataNodeObject node selection object associated with the action to be set.
	 */
	public void setSelectedDataNodeObject(AbstractDataNodeObject selectedDataNodeObject) {
		mSelectedDataNodeObject = selectedDataNodeObject;
		// The selection is stored before calcEnabled runs, because overrides read it through
		// getSelectedDataNodeObject. setEnabled is called only when the computed state differs
		// from the current one.
		boolean calcEnabled = calcEnabled();
		if (calcEnabled != isEnabled()) {
			setEnabled(calcEnabled);
		}
	}
	
	/**
	 * Data node of the selected data node object.
	 * @return data node associated with the action, or <code>null</code> if nothing is selected.
	 */
	public DataNode getSelectedDataNode() {
		return mSelectedDataNodeObject != null ? mSelectedDataNodeObject.getDataNode() : null;
	}
	
	@Override
	public void selectionChanged(AbstractDataNodeObject selectedDataNodeObject) {
		setSelectedDataNodeObject(selectedDataNodeObject);
	}
	
	/**
	 * Calculates whether the action is enabled for the current selection.
	 * @return flag indicating if the action is enabled.
	 */
	protected boolean calcEnabled() {
		// By default the current state is returned unchanged. A subclass that does not override
		// this is never enabled or disabled by selection changes.
		return isEnabled();
	}
	
	@Override
	public void providerChange(DataViewProvider provider) {
		// Follows the data view when it switches providers, so later runs act on the new provider.
		setDataViewProvider(provider);
	}
}
