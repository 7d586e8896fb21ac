package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * A {@link Listener} that catches the scroll events of editor controls.
 * Prevents the scrolling of the control and passes the event further to the viewport.
 * 
 */
public class DenyMouseWhellScrollListener implements Listener {
	@Override
	public void handleEvent(Event e) {
		Composite parent = ((Control) e.widget).getParent();
		// Find the first parent Composite with SWT#V_SCROLL 
		while(parent != null) {
			if((parent.getStyle() & SWT.V_SCROLL) != 0) {
				ScrollBar verticalBar = parent.getVerticalBar();
				if(verticalBar != null && verticalBar.getVisible()) {
					// This is the parent viewport/composite which has a visible vertical scrollbar
					int pos = verticalBar.getSelection();
					// A positive count means wheel up, so the bar moves up one increment; the
					// result is clamped to 0..maximum.
					int dir = e.count > 0 ? -1 : 1;	// direction: up or down
					pos = Math.max(0, Math.min(pos + dir * verticalBar.getIncrement(), verticalBar.getMaximum()));
					verticalBar.setSelection(pos);
					// Trigger the event again...
					Event scroll = new Event();
					scroll.type = SWT.Selection;
					scroll.detail = 0x01000002;
					// setSelection alone notifies no listeners, so a Selection event is sent for
					// the scrolled composite to move its content.
					verticalBar.notifyListeners(SWT.Selection, scroll);
					e.doit = false;	// Do not let the event flow further
					return;
				}
			}
			parent = parent.getParent();
		}
	}
}
