/*
 * Identifies an extension by the pair of id and element name, and serves as the map key type of
 * the extension resolver.
 */
package de.dorrevia.tools.xml.config.ui.extension;

public class XMLConfigurationExtensionKey
{
    private final String mId;
    private final String mElementName;

    public XMLConfigurationExtensionKey(String id,
            String elementName)
    {
        mId = id;
        mElementName = elementName;
    }

    public String getId()
    {
        return mId;
    }

    public String getElementName()
    {
        return mElementName;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The instanceof test lets any subclass instance, such as a full extension, equal a plain
        // key that has the same two values.
        if (!(obj instanceof XMLConfigurationExtensionKey))
        {
            return false;
        }
        XMLConfigurationExtensionKey xmlConfigurationExtensionKey = (XMLConfigurationExtensionKey) obj;
        // Both fields of this instance must be non-null, since equals is called on them. A key
        // built from an element that lacks id or elementName throws NullPointerException here.
        if (mElementName.equals(xmlConfigurationExtensionKey.mElementName) &&
                mId.equals(xmlConfigurationExtensionKey.mId))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // XOR is symmetric, so id "a" with element "b" hashes the same as id "b" with element "a".
        // The equals method still tells them apart.
        int hashcode = mElementName.hashCode() ^ mId.hashCode();
        return hashcode;
    }

    @Override
    public String toString()
    {
        return "Element: " + mElementName + ", ID: " + mId;
    }
}
