/*
 * A data exception that carries the element involved and the script id alongside the message.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.DataException;

import java.util.Objects;

public class MissingDataNodeReferenceException extends DataException
{
    private final Object mElement;

    private final String mScriptID;

    public MissingDataNodeReferenceException(String message, Object element, String scriptID)
    {
	super(message);
	this.mElement = element;
	this.mScriptID = scriptID;
    }

    public Object getElement()
    {
	return mElement;
    }

    public String getScriptID()
    {
	return mScriptID;
    }

    /**
     * Hashes the element and the script id but not the message. Two exceptions that are equal also
     * match on those two values, so equal objects still get the same hash.
     */
    @Override
    public int hashCode()
    {
	return Objects.hash(mElement, mScriptID);
    }

    @Override
    public boolean equals(Object obj)
    {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	// Compares exact runtime classes, so an instance of a subclass is never equal to an instance
	// of this class.
	if (getClass() != obj.getClass())
	    return false;
	MissingDataNodeReferenceException other = (MissingDataNodeReferenceException) obj;
	if (!Objects.equals(mElement, other.mElement) || !Objects.equals(mScriptID, other.mScriptID)
		|| !Objects.equals(getMessage(), other.getMessage()))
	    return false;
	return true;
    }

}
