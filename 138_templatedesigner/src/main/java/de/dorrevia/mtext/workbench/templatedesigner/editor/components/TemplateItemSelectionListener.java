package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Interface for listeners who want to be informed about changes of the selected item in the master/detail form.
 */
public interface TemplateItemSelectionListener {
	/**
	 * Receives the viewer's event each time the selected item changes.
	 */
	void templateItemSelectionChanged(SelectionChangedEvent event);
}
