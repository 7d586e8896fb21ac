/*
 * Holds an extension class together with the configuration DOM element it was parsed from. Both
 * are fixed at construction and only read afterwards.
 */
package de.dorrevia.extension;

import org.w3c.dom.Element;

public class ExtensionConfiguration
{

    private Class mExtensionClass;

    private Element mConfiguration;

    public ExtensionConfiguration(Class aExtensionClass, Element aConfiguration)
    {
        mExtensionClass = aExtensionClass;
        mConfiguration = aConfiguration;
    }

    public Class getExtensionClass()
    {
        return mExtensionClass;
    }

    public Element getConfiguration()
    {
        return mConfiguration;
    }
}
