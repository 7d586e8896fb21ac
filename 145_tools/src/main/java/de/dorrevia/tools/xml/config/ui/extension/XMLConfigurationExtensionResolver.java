/*
 * Turns the contributions to an XML configuration extension point into XMLConfigurationExtension
 * objects, keyed by id plus element name, and answers lookups over them. createExtensionElement
 * copies each attribute of a registry element into the value object. getExtensionKey builds the
 * matching key from the same id and elementName attributes. The id and namespace queries scan the
 * full list from getExtensions. The element-name queries instead use a map grouped by element
 * name, which is built once on first use and cached in a volatile field. All callers share that
 * cache through the singleton from getInstance.
 */
package de.dorrevia.tools.xml.config.ui.extension;

import de.dorrevia.mtext.workbench.common.util.AbstractExtensionResolver;
import de.dorrevia.mtext.workbench.common.util.ExtensionPointUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.swt.graphics.Image;

public class XMLConfigurationExtensionResolver extends
        AbstractExtensionResolver<XMLConfigurationExtensionKey, XMLConfigurationExtension>
{
    public static final String EXTENSION_POINT_ID = "de.dorrevia.tools.xml.config.ui.extensionConfigurators";

    public static final String ATTR_ID = "id";

    public static final String ATTR_ELEMENT_NAME = "elementName";

    public static final String ATTR_ID_ATTRIBUTE_NAME = "idAttributeName";

    public static final String ATTR_NAMESPACE = "xmlNamespace";

    public static final String ATTR_DISPLAY_NAME = "displayName";

    public static final String ATTR_ICON = "icon";

    public static final String ATTR_DEPRECATED = "deprecated";

    public static final String ATTR_DEPRECATED_LABEL = "deprecatedLabel";

    private static final XMLConfigurationExtensionResolver instance = new XMLConfigurationExtensionResolver();

    /**
     * Null until the first call to getConfigurationExtensionMapWithKeyElementName. After that it
     * is assigned once and never reset, so later results of getExtensions are not reflected in it.
     */
    private volatile Map<String, List<XMLConfigurationExtension>> mConfigurationExtensionMapWithKeyElementName = null;

    public static XMLConfigurationExtensionResolver getInstance()
    {
        return instance;
    }

    @Override
    protected XMLConfigurationExtension createExtensionElement(
            IConfigurationElement configurationElement)
    {
        String id = configurationElement.getAttribute(ATTR_ID);
        String elementName = configurationElement.getAttribute(ATTR_ELEMENT_NAME);
        String idAttributeName = configurationElement.getAttribute(ATTR_ID_ATTRIBUTE_NAME);
        String namespace = configurationElement.getAttribute(ATTR_NAMESPACE);
        String displayName = configurationElement.getAttribute(ATTR_DISPLAY_NAME);
        Image icon = ExtensionPointUtils.getImage(configurationElement, ATTR_ICON);
        // Comparing against Boolean.TRUE counts anything other than a true Boolean, including
        // null, as not deprecated.
        boolean deprecated = Boolean.TRUE.equals(ExtensionPointUtils.getBoolean(configurationElement, ATTR_DEPRECATED));
        String deprecatedLabel = configurationElement.getAttribute(ATTR_DEPRECATED_LABEL);
        XMLConfigurationExtension result = new XMLConfigurationExtension(id, elementName, namespace, displayName, idAttributeName, icon, deprecated, deprecatedLabel);
        return result;
    }

    @Override
    protected XMLConfigurationExtensionKey getExtensionKey(IConfigurationElement configurationElement)
    {
        String id = configurationElement.getAttribute(ATTR_ID);
        String elementName = configurationElement.getAttribute(ATTR_ELEMENT_NAME);
        // This must read the same two attributes as createExtensionElement, so that the key equals
        // the key part of the extension built for the same element.
        XMLConfigurationExtensionKey result = new XMLConfigurationExtensionKey(id, elementName);
        return result;
    }

    protected String getExtensionPointID()
    {
        return EXTENSION_POINT_ID;
    }

    /**
     * Returns the display name of the first extension, in getExtensions order, whose id matches;
     * element name is ignored. If several extensions share one id under different element names,
     * only the first one's display name is returned. Returns null for a null id or when nothing
     * matches.
     */
    public String getDisplayName(String aId)
    {
        if (aId == null)
        {
            return null;
        }
        List<XMLConfigurationExtension> extensions = getExtensions();
        for (XMLConfigurationExtension configurationExtension : extensions)
        {
            String id = configurationExtension.getId();
            if (aId.equals(id))
            {
                String displayName = configurationExtension.getDisplayName();
                return displayName;
            }
        }
        return null;
    }

    /**
     * The namespace argument is passed on, but isEqualElement does not use it. Any extension whose
     * element name equals the local name therefore gives true.
     */
    public boolean isExtensionElement(String aNamespaceName, String aElementLocalName)
    {
        if (aElementLocalName == null)
        {
            return false;
        }
        List<XMLConfigurationExtension> extensions = getExtensions();
        for (XMLConfigurationExtension configurationExtension : extensions)
        {
            boolean equalElement = isEqualElement(configurationExtension, aNamespaceName,
                    aElementLocalName);
            if (equalElement)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the xmlNamespace of every extension registered for the local element name; the
     * namespace argument does not narrow the match. For example, extensions for element "x" with
     * namespaces A, B and A give {A, B}. An extension without a namespace adds null to the set.
     */
    public Set<String> getAvailableExtensionNamespaces(String aNamespaceName,
            String aElementLocalName)
    {
        if (aElementLocalName == null)
        {
            // This path returns an immutable empty set, while the normal path returns a new
            // mutable HashSet.
            return Collections.emptySet();
        }
        Set<String> result = new HashSet<String>();
        List<XMLConfigurationExtension> extensions = getExtensions();
        for (XMLConfigurationExtension configurationExtension : extensions)
        {
            boolean equalElement = isEqualElement(configurationExtension, aNamespaceName,
                    aElementLocalName);
            if (equalElement)
            {
                String namespace = configurationExtension.getXMLNamespace();
                result.add(namespace);
            }
        }
        return result;
    }

    private boolean isEqualElement(
            XMLConfigurationExtension configurationExtension, String aNamespaceName,
            String aElementLocalName)
    {
        String elementName = configurationExtension.getElementName();
        // aElementLocalName is never null here, because both callers return early on null. An
        // extension whose element name is null simply does not match.
        if (aElementLocalName.equals(elementName))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Uses the cached map, so the first call of any element-name query triggers its construction.
     */
    public boolean isConfigurationExtensionElement(String elementName)
    {
        return getConfigurationExtensionMapWithKeyElementName().containsKey(elementName);
    }

    public List<XMLConfigurationExtension> getConfigurationExtensions(
            String elementName)
    {
        // The returned list is the one held in the shared cache, not a copy, so callers must not
        // modify it. Names without extensions get an immutable empty list.
        List<XMLConfigurationExtension> result = getConfigurationExtensionMapWithKeyElementName()
                .get(elementName);
        if (result == null)
        {
            result = Collections.emptyList();
        }
        return result;
    }

    public Map<String, List<XMLConfigurationExtension>> getConfigurationExtensionMapWithKeyElementName()
    {
        // The unsynchronised null test skips all work once the map exists. The volatile field
        // makes a map assigned by another thread visible here.
        if (mConfigurationExtensionMapWithKeyElementName == null)
        {
            syncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    // Locking on the resolver and testing again means that two threads which both
                    // saw null still build the map only once.
                    synchronized (XMLConfigurationExtensionResolver.this)
                    {
                        if (mConfigurationExtensionMapWithKeyElementName == null)
                        {
                            // The map is filled in a local variable and published in one
                            // assignment, so no reader of the field ever sees it half-filled.
                            Map<String, List<XMLConfigurationExtension>> map = new HashMap<String, List<XMLConfigurationExtension>>();
                            List<XMLConfigurationExtension> extensions = getExtensions();
                            for (XMLConfigurationExtension configurationExtension : extensions)
                            {
                                String extElementName = configurationExtension.getElementName();
                                List<XMLConfigurationExtension> configurationExtensionList = map
                                        .get(extElementName);
                                // Groups the extensions by element name, keeping getExtensions
                                // order within each list. For example, A(x), B(y) and C(x) give
                                // {x=[A, C], y=[B]}. A null element name becomes a null key, which
                                // HashMap allows.
                                if (configurationExtensionList == null)
                                {
                                    configurationExtensionList = new ArrayList<XMLConfigurationExtension>();
                                    map.put(
                                            extElementName, configurationExtensionList);
                                }
                                configurationExtensionList.add(configurationExtension);
                            }
                            mConfigurationExtensionMapWithKeyElementName = map;
                        }
                    }
                }
            });
        }
        return mConfigurationExtensionMapWithKeyElementName;
    }
}
