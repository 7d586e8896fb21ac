package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

/**
 * A reference to an object by its id.
 */
public interface IdRef
{
	/**
	 * @return the id of the referenced object
	 */
	String getId();
}
