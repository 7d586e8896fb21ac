package de.dorrevia.mtext.workbench.datamapping.editors.embeddedobjects;

/**
 * Callback zum Aktualisieren von Inhalten, bspw. für das Anzeigen in einer Liste.
 * 
 */
public interface ItemChangeListener
{
	/**
	 * Aktualisiert ein Objekt in einer Liste.
	 * <p>
	 * 
	 * @param item
	 *            das zu aktualisierende Objekt
	 */
	void itemChanged(Object item);
}
