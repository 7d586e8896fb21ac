package de.dorrevia.mtext.workbench.afpviewer.actions;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;

import org.eclipse.jface.action.Action;

/**
 * Radio-style action paired with MeasureToolToggle; running it enables the select tool and
 * disables the measuring tool.
 */
public class SelectToolToggle extends Action
{
	@Override
	public int getStyle () {
		return AS_RADIO_BUTTON;
	}

	@Override
	public void run () {
		/* turn off the measuring tool when the select tool is being turned on */
		AFPViewerPlugin.getPreferences().setSelectToolEnabled(true);
		// Both flags are written, so the measuring tool is never left enabled alongside the select
		// tool.
		AFPViewerPlugin.getPreferences().setMeasureToolEnabled(false);
	}
}
