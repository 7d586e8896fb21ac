/*
 * Base selection provider that rebroadcasts any selection it receives as its own; subclasses
 * decide how selection is read and set.
 */
package de.dorrevia.mtext.workbench.common.views;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public abstract class AbstractSelectionProvider implements ISelectionProvider,
		ISelectionChangedListener {
	/**
	 * A plain list: a listener added twice is notified twice, and remove drops one occurrence.
	 */
	private ArrayList mListeners = new ArrayList(5);

	public AbstractSelectionProvider() {
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		mListeners.add(listener);
	}

	public abstract ISelection getSelection();

	public void removeSelectionChangedListener(
			ISelectionChangedListener listener) {
		mListeners.remove(listener);
	}

	public abstract void setSelection(ISelection selection);

	public void selectionChanged(SelectionChangedEvent event) {
		// Each listener gets the same rewrapped event, with this provider as its source instead of
		// the original sender, in the order they were added.
		SelectionChangedEvent wrappedEvent = new SelectionChangedEvent(this, event.getSelection());
		Iterator listeners = mListeners.iterator();
		while (listeners.hasNext()) {
			ISelectionChangedListener listener = (ISelectionChangedListener) listeners
					.next();
			listener.selectionChanged(wrappedEvent);
		}
	}

}
