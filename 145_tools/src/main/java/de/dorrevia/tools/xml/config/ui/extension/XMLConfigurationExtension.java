/*
 * Value object for one contributed XML configuration extension, with all fields final. It adds the
 * namespace, display name, id attribute name, icon and deprecation data to the id and element name
 * it inherits from the key class. Because equals and hashCode are inherited, two instances with
 * the same id and element name compare equal even when these extra fields differ.
 */
package de.dorrevia.tools.xml.config.ui.extension;

import org.eclipse.swt.graphics.Image;

public class XMLConfigurationExtension extends XMLConfigurationExtensionKey
{
    private final String mIdAttributeName;
    private final String mXMLNamespace;
    private final String mDisplayName;
    private final Image mIcon;
    private final boolean mDeprecated;
    private final String mDeprecatedLabel;

    /**
     * The argument order differs from the field order: namespace and displayName come before
     * idAttributeName. Callers must pass them in this order.
     */
    public XMLConfigurationExtension(String id,
            String elementName, String namespace, String displayName,
            String idAttributeName, Image icon, boolean deprecated, String deprecatedLabel)
    {
        super(id, elementName);
        mIdAttributeName = idAttributeName;
        mXMLNamespace = namespace;
        mDisplayName = displayName;
        mIcon = icon;
        mDeprecated = deprecated;
        mDeprecatedLabel = deprecatedLabel;
    }

    public String getXMLNamespace()
    {
        return mXMLNamespace;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }

    public String getIdAttributeName()
    {
        return mIdAttributeName;
    }

    public Image getIcon()
    {
        return mIcon;
    }

    public boolean isDeprecated()
    {
        return mDeprecated;
    }

    public String getDeprecatedLabel()
    {
        return mDeprecatedLabel;
    }
}
