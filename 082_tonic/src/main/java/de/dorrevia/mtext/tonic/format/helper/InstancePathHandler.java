package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

/**
 * Defines the methods of an object which can get and set the current part instance path.
 */
public interface InstancePathHandler {

	/**
	 * Implementations hold the part instance path that formatting currently uses.
	 */
	public PartInstancePath getCurrentInstancePath();

	public void setCurrentInstancePath(PartInstancePath path);
}
