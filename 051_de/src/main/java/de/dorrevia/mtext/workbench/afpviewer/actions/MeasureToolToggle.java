package de.dorrevia.mtext.workbench.afpviewer.actions;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;

import org.eclipse.jface.action.Action;

/**
 * Radio-style action paired with SelectToolToggle; running it enables the measuring tool and
 * disables the select tool.
 */
public class MeasureToolToggle extends Action
{
	@Override
	public int getStyle () {
		return AS_RADIO_BUTTON;
	}

	@Override
	public void run () {
		/* turn off the select tool when the measuring tool is being turned on */
		AFPViewerPlugin.getPreferences().setMeasureToolEnabled(true);
		// Both flags are written, so the select tool is never left enabled alongside the measuring
		// tool.
		AFPViewerPlugin.getPreferences().setSelectToolEnabled(false);
	}
}
