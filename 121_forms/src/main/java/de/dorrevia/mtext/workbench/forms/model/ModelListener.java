/*
 * Receives ModelEvents, such as property, bounds or structure changes.
 */
package de.dorrevia.mtext.workbench.forms.model;

public interface ModelListener {

	public void modelChanged(ModelEvent event);

}
