/*
 * Lets a GEF scrolling viewer act as a post-selection provider. Post-selection listeners are
 * simply added as ordinary selection listeners, so they are told of every selection change at
 * once.
 */
package de.dorrevia.mtext.workbench.common.editor;

import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;

/**
 * ScrollingGraphicalViewerPatch
 *
 *
 */
public class ScrollingGraphicalViewerPatch extends ScrollingGraphicalViewer implements IPostSelectionProvider {

	public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
		addSelectionChangedListener(listener);
	}

	public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
		removeSelectionChangedListener(listener);
	}
}
