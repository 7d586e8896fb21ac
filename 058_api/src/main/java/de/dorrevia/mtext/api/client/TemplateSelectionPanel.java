/*
 * Embeddable template selection panel exposing its UI control, current template and listener
 * registration, with SELECTION_PROPERTY naming the selection property.
 */
package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.DataBindingTemplate;

import java.beans.PropertyChangeListener;

public interface TemplateSelectionPanel 
{
	public static final String SELECTION_PROPERTY = "selection";

	Object getControl ();
	
	void addPropertyChangeListener (PropertyChangeListener l);

	void removePropertyChangeListener (PropertyChangeListener l);
	
	DataBindingTemplate getSelection ();
}
