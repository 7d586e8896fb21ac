package de.dorrevia.moms.controljob.model;

import java.io.Serializable;

/**
 * Common base class for all supported control job objects.
 */
public abstract class ControlElement implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * @return the cloned control element
	 */
	public abstract ControlElement cloneElement();
}
