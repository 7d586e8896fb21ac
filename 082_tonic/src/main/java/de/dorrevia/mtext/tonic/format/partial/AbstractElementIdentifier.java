/*
 * Holds a generated element id that is set once; the package-private constructor limits subclasses
 * to this package.
 */
package de.dorrevia.mtext.tonic.format.partial;

public abstract class AbstractElementIdentifier {

	private final String mElementGeneratedId;

	AbstractElementIdentifier ( String elementGeneratedId )
	{
		mElementGeneratedId = elementGeneratedId;
	}

	public String getElementGeneratedId()
	{
		return mElementGeneratedId;
	}
}
