package de.dorrevia.moms.client.ocl.converter;

import de.dorrevia.moms.controljob.model.Set;

/**
 * <p>Interface allows storing global settings for each target, virtual target or set operation (local).</p>
 * 
 *
 */
public interface ParameterContainer {

	/**
	 * Sets the given parameter.
	 * 
	 * @param parameter PJL Set command description containing parameter and value. 
	 * @param overwriteAlreadySetParameters If <code>true</code>, override parameter including its value if already
	 * exists. If <code>false</code>, keep parameter and its value if parameter already exists.
	 */
	public void setParameter(Set parameter, boolean overwriteAlreadySetParameters);
}
