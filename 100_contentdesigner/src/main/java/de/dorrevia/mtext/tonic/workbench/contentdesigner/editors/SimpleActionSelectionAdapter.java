/*
 * Runs the action of a tool item when the item is selected, but only while that action is enabled.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SimpleActionSelectionAdapter extends SelectionAdapter {
	final ContentDesignerPage.SimpleActionToolItem toolItem;

	SimpleActionSelectionAdapter(ContentDesignerPage.SimpleActionToolItem pToolItem) {
		super();
		toolItem = pToolItem;
	}

	public void widgetSelected(SelectionEvent e) {
		// The action is disabled before it runs, so further clicks are ignored; nothing in this
		// class enables it again.
		if (toolItem.action.isEnabled()) {
			toolItem.action.setEnabled(false);
			toolItem.action.run();
		}
	}
}
