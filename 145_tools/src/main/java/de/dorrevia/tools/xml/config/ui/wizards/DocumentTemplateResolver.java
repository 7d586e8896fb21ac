/*
 * Resolves a document template id to the URL of its template, read from contributions to the
 * documentTemplates extension point. Contributions are keyed by their "id" attribute, and
 * createExtensionElement turns each one's "template" attribute into a URL. One shared instance
 * serves all callers through getInstance and the static getURL.
 */
package de.dorrevia.tools.xml.config.ui.wizards;

import de.dorrevia.mtext.workbench.common.util.ExtensionPointUtils;
import de.dorrevia.tools.util.extension.AbstractExtensionResolverWithSimpleKey;

import java.net.URL;

import org.eclipse.core.runtime.IConfigurationElement;

public class DocumentTemplateResolver extends AbstractExtensionResolverWithSimpleKey<URL> {

    public static final String EXTENSION_POINT_ID = "de.dorrevia.tools.xml.config.ui.documentTemplates";

    public static final String ATTRIBUTE_KEY = "id";

    public static final String ATTRIBUTE_VALUE = "template";

    private static final DocumentTemplateResolver instance = new DocumentTemplateResolver();

    public static DocumentTemplateResolver getInstance() {
        return instance;
    }

    /**
     * Static shortcut that looks the id up on the shared instance.
     */
    public static URL getURL(String documentTemplateId) {
        URL url = instance.get(documentTemplateId);
        return url;
    }

    protected String getExtensionPointID() {
        return EXTENSION_POINT_ID;
    }

    @Override
    protected String getAttributeKeyName() {
        return ATTRIBUTE_KEY;
    }

    @Override
    protected URL createExtensionElement(IConfigurationElement configurationElement) {
        URL url = ExtensionPointUtils.getURLByElement(configurationElement, ATTRIBUTE_VALUE);
        return url;
    }
}
