/*
 * Data exception naming the element and script ID whose data node reference could not be resolved,
 * compared by value.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.DataException;

import java.util.Objects;

/**
 * Indicates a reference to a missing data node.
 */
public class MissingDataNodeReferenceException extends DataException
{
    private final Object mElement;

    private final String mScriptID;

    public MissingDataNodeReferenceException(String message, Object element, String scriptID)
    {
        super(message);
        mElement = element;
        mScriptID = scriptID;
    }

    public Object getElement()
    {
        return mElement;
    }

    public String getScriptID()
    {
        return mScriptID;
    }

    @Override
    public int hashCode()
    {
        // Leaves out the message, which stays consistent with equals because equal exceptions
        // always share element and script ID.
        return Objects.hash(mElement, mScriptID);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        MissingDataNodeReferenceException other = (MissingDataNodeReferenceException) obj;
        // Equal only if element, script ID and message all match, so two exceptions differing only
        // in message are unequal.
        return Objects.equals(mElement, other.mElement)
                && Objects.equals(mScriptID, other.mScriptID)
                && Objects.equals(getMessage(), other.getMessage());
    }
}
