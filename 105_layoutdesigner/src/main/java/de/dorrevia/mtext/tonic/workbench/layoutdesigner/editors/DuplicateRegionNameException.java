package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import de.dorrevia.mtext.tonic.exception.UncategorizedException;

/**
 * Indicates that a region with that name already exists.
 */
public class DuplicateRegionNameException extends UncategorizedException
{

	/**
	 * @see UncategorizedException#UncategorizedException(String)
	 */
	public DuplicateRegionNameException( String message )
	{
		// Carries only the message; the region name is not stored separately.
		super( message );
	}

}
