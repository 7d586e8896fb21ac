package de.dorrevia.tools.xml.config.ui.editors;

import de.dorrevia.tools.util.extension.AbstractExtensionSingletonObjectFactory;

/**
 * Provides editor configuration objects for the XML multi page editor.
 */
public class XMLEditorConfigurationResolver extends AbstractExtensionSingletonObjectFactory<XMLMultiPageEditorConfiguration>
{
    /**
     * The id of the extension point which should be used to plug in configurations.
     */
    public static final String EXTENSION_POINT_ID = "de.dorrevia.tools.xml.config.ui.xmlEditorConfiguration";

    /**
     * The default configuration which is returned if no specialized configuration exists.
     */
    public static final XMLMultiPageEditorConfiguration DEFAULT = new XMLMultiPageEditorConfiguration();

    /**
     * The singleton for this class.
     */
    private static XMLEditorConfigurationResolver instance = new XMLEditorConfigurationResolver();

    /**
     * Return the  singleton for this factory.
     */
    public static XMLEditorConfigurationResolver getInstance()
    {
        // Created eagerly when the class loads, so every caller shares one factory.
        return instance;
    }

    /**
     * Creates a new factory. This constructor is private to avoid external creation of instances - use the
     * getInstance()  method for retrieving the factory.
     */
    private XMLEditorConfigurationResolver()
    {
    }

    /**
     * Return the name of the extension point.
     *
     * @return The name of the extension point.
     */
    protected String getExtensionPointID()
    {
        return EXTENSION_POINT_ID;
    }

    /**
     * Return the name of the attribute which contains the key/id of an extension.
     */
    public String getAttributeKeyName()
    {
        // Extension contributions must name their key attribute "id"; renaming it stops existing
        // contributions from being found.
        return "id";
    }

    /**
     * Return the name of the attribute which contains the class name of the instance to create.
     */
    public String getAttributeClassName()
    {
        // The class named in "configurationClass" is what gets instantiated, so it must be an
        // XMLMultiPageEditorConfiguration.
        return "configurationClass";
    }

    /**
     * Return the default object. Is returned if no object configuration could be found for a key/id.
     */
    protected XMLMultiPageEditorConfiguration getDefaultObject()
    {
        // The same shared instance is returned for every unmatched key, so it must not hold
        // per-editor state.
        return DEFAULT;
    }
}
