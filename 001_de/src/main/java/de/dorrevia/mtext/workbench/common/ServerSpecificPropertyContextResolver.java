/*
 * Builds server-specific property contexts from contributions to a workbench extension point,
 * keyed by each configuration element's serverType attribute. It supplies the three hooks
 * AbstractExtensionResolver declares: the extension point id, the key of an element, and the
 * object created from the class named by propertyContextClass.
 */
package de.dorrevia.mtext.workbench.common;

import de.dorrevia.mtext.workbench.common.util.AbstractExtensionResolver;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class ServerSpecificPropertyContextResolver extends AbstractExtensionResolver<String, IServerSpecificPropertyContext> {

    public final static String EXTENSION_POINT_ID = "de.dorrevia.mtext.common.serverSpecificPropertyContext";
    public final static String ATTRIBUTE_SERVER_TYPE = "serverType";
    public final static String ATTRIBUTE_CLASS = "propertyContextClass";

    /**
     * @see AbstractExtensionResolver#createExtensionElement(IConfigurationElement)
     */
    @Override
    protected IServerSpecificPropertyContext createExtensionElement(IConfigurationElement aConfigurationElement) {
        // A contributed class that cannot be loaded or instantiated is logged and yields null
        // instead of a CoreException leaving this method.
        try {
            IServerSpecificPropertyContext context = (IServerSpecificPropertyContext)
                aConfigurationElement.createExecutableExtension(ATTRIBUTE_CLASS);

            return context;
        } catch (CoreException e) {
            CommonPlugin.logError(getClass(), "Unable to create server specific property context", e);
            return null;
        }
    }

    /**
     * @see AbstractExtensionResolver#getExtensionPointID()
     */
    @Override
    protected String getExtensionPointID() {
         return EXTENSION_POINT_ID;
    }

    /**
     * @see AbstractExtensionResolver#getExtensionKey(IConfigurationElement)
     */
    @Override
    protected String getExtensionKey(IConfigurationElement aConfigurationElement) {
        // Null when the element has no serverType attribute.
        return aConfigurationElement.getAttribute(ATTRIBUTE_SERVER_TYPE);
    }

}
