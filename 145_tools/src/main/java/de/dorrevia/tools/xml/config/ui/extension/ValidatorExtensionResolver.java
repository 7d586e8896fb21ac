/*
 * Resolves the extensions contributed to a validator extension point. Each registry configuration
 * element is kept unchanged as the extension value and is keyed by its id attribute. The class
 * fills the generic base resolver's hooks, which are createExtensionElement, getExtensionKey and
 * getExtensionPointID. One shared instance is handed out by getInstance.
 */
package de.dorrevia.tools.xml.config.ui.extension;

import de.dorrevia.mtext.workbench.common.util.AbstractExtensionResolver;

import org.eclipse.core.runtime.IConfigurationElement;

public class ValidatorExtensionResolver extends AbstractExtensionResolver<String, IConfigurationElement>
{

    public static final String EXTENSION_POINT_ID = "de.dorrevia.tools.xml.config.ui.validator";

    public static final String ATTR_ID = "id";

    public static final String ATTR_CLASS = "class";

    public static final String CONTENT_TYPE_ID = "contentTypeId";

    private static final ValidatorExtensionResolver instance = new ValidatorExtensionResolver();

    public static ValidatorExtensionResolver getInstance()
    {
        return instance;
    }

    @Override
    protected IConfigurationElement createExtensionElement(
            IConfigurationElement configurationElement)
    {
        // No conversion takes place, so attributes such as class and contentTypeId can still be
        // read from the returned element.
        return configurationElement;
    }

    @Override
    protected String getExtensionKey(IConfigurationElement configurationElement)
    {
        // An element without an id attribute gets a null key, because getAttribute returns null
        // for an absent attribute.
        return configurationElement.getAttribute(ATTR_ID);
    }

    protected String getExtensionPointID()
    {
        return EXTENSION_POINT_ID;
    }
}
