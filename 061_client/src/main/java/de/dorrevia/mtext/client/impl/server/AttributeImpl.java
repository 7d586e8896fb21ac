package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.Attribute;

/**
 * Implementation of an attribute object.
 */
public class AttributeImpl implements Attribute
{
    /** The fully qualified name of the attribute. */
    private final String mFullName;
    
    /** The value of the attribute. */
    private final Object mValue;
    
    /**
     * Standard constructor.
     */
    public AttributeImpl(String fullName, Object value)
    {
        // Strips the first nine characters plus one separator: "Attribute.Customer.Name" becomes
        // "Customer.Name". Input that is exactly "Attribute" throws
        // StringIndexOutOfBoundsException.
        if (fullName.startsWith("Attribute"))
        {
            // Strip the "Attribute" prefix together with the following separator
            fullName = fullName.substring("Attribute".length() + 1);
        }
        
        mFullName = fullName;
        mValue = value;
    }
    
    /**
     * Returns the part of the full name after the last '.'.
     */
    public String getName()
    {
        // "Customer.Name" gives "Name"; a name without '.' is returned whole.
        int idx = mFullName.lastIndexOf('.');
        return idx > -1 ? mFullName.substring(idx + 1) : mFullName;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.api.Attribute#getFullName()
     */
    @Override
    public String getFullName()
    {
        return mFullName;
    }

    /**
     * @see de.dorrevia.mtext.api.Attribute#getValue()
     */
    @Override
    public Object getValue()
    {
        return mValue;
    }

    @Override
    public String toString()
    {
        return "Attribute: '" + mFullName + "'='" + mValue + "'";
    }

}
