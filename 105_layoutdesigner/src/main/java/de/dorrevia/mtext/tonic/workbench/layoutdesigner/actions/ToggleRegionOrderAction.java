/*
 * A check-box action that shows or hides the region order list of one graphical editor; run
 * delegates to the editor, and the tooltip follows the checked state.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.LayoutDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerGraphicalEditor;

import org.eclipse.jface.action.Action;

public class ToggleRegionOrderAction extends Action
{
	/**
	 * The editor that run delegates to; it is set once in the constructor.
	 */
	private LayoutDesignerGraphicalEditor mLayoutDesignerGraphicalEditor;
	
	public ToggleRegionOrderAction(LayoutDesignerGraphicalEditor layoutDesignerGraphicalEditor, boolean checked)
	{
		super(Messages.getString("LayoutDesignerGraphicalEditor.ToggleRegionOrderTitle"), AS_CHECK_BOX); //$NON-NLS-1$
		mLayoutDesignerGraphicalEditor = layoutDesignerGraphicalEditor;
		setId(getActionId());
        setImageDescriptor(LayoutDesignerPlugin.getImageDescriptor("icons/listviewer_obj.gif")); //$NON-NLS-1$
        // This goes through the override below, so the initial tooltip matches the initial state.
        setChecked(checked);
        setEnabled(true);
	}

	@Override
	public void setChecked(boolean checked)
	{
		super.setChecked(checked);
		// When checked, the tooltip offers to hide the list; when unchecked, it offers to show it.
		if (checked)
			setToolTipText(Messages.getString("LayoutDesignerGraphicalEditor.HideRegionOrderAction")); //$NON-NLS-1$
		else
			setToolTipText(Messages.getString("LayoutDesignerGraphicalEditor.ShowRegionOrderAction")); //$NON-NLS-1$
	}

	@Override
	public void run()
	{
		// Only the editor's state is toggled here; the checked flag and tooltip are updated
		// through setChecked.
		mLayoutDesignerGraphicalEditor.toggleRegionOrder();
	}
	
	String getActionId()
	{
		// Shares the id of the TOGGLE_REGION_ORDER retarget action.
		return LayoutDesignerActionFactory.TOGGLE_REGION_ORDER.getId();
	}
	
}
