/*
 * Lets callers reach a holder's control elements, for example those of a Page, through a single
 * list.
 */
package de.dorrevia.moms.controljob.model;

import java.util.List;

public interface ControlElementsContainer
{
	List<ControlElement> getControlElements();
}
