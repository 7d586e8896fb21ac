package de.dorrevia.moms.mdo.configuration.model.tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

/**
 * Namespace context with fixed prefixes for the MDO configuration namespaces.
 */
public class MdoNamespaceContext implements NamespaceContext
{
    /** namespace to prefix mapping, with the namespace at the key side of the map */
    private static Map<String, String> namespacePrefixMapping = new HashMap<String, String>();

    /** prefix to namespace mapping, with the prefix at the key side of the map */
    private static Map<String, String> prefixNamespaceMapping = new HashMap<String, String>();

    static {
        // put contents of the static block to collection
    	namespacePrefixMapping.put("http://www.dorrevia.de/moms.mdo/conf/types", "typ");
        namespacePrefixMapping.put("http://www.dorrevia.de/moms.mdo/conf/initypes", "ini");
        namespacePrefixMapping.put("http://www.dorrevia.de/moms.mdo/conf/masterdata/system", "sys");
        namespacePrefixMapping.put("http://www.dorrevia.de/moms.mdo/conf/masterdata/document", "doc");
        namespacePrefixMapping.put("http://www.dorrevia.de/moms.mdo/conf/masterdata/job", "job");
        // The bare conf URI begins every other URI here, but lookups use exact map keys, so no
        // longer URI ever resolves to mdo.
        namespacePrefixMapping.put("http://www.dorrevia.de/moms.mdo/conf", "mdo");
        namespacePrefixMapping.put("http://www.dorrevia.de/moms.mdo/conf/providers", "pro");
        namespacePrefixMapping.put("http://www.dorrevia.de/moms.mdo/conf/pricelists", "pls");

        // This map must stay the exact inverse of the one above. Every URI has one prefix and
        // every prefix one URI, or lookups in the two directions disagree.
        prefixNamespaceMapping.put("typ", "http://www.dorrevia.de/moms.mdo/conf/types");
        prefixNamespaceMapping.put("ini", "http://www.dorrevia.de/moms.mdo/conf/initypes");
        prefixNamespaceMapping.put("sys", "http://www.dorrevia.de/moms.mdo/conf/masterdata/system");
        prefixNamespaceMapping.put("doc", "http://www.dorrevia.de/moms.mdo/conf/masterdata/document");
        prefixNamespaceMapping.put("job", "http://www.dorrevia.de/moms.mdo/conf/masterdata/job");
        prefixNamespaceMapping.put("mdo", "http://www.dorrevia.de/moms.mdo/conf");
        prefixNamespaceMapping.put("pro", "http://www.dorrevia.de/moms.mdo/conf/providers");
        prefixNamespaceMapping.put("pls", "http://www.dorrevia.de/moms.mdo/conf/pricelists");
    }

    /**
     * Returns the namespace URI to which the given prefix maps in the current
     * scope. See
     * {@link #getPrefix(java.lang.String) getPrefix(java.lang.String)}for more
     * information.
     * 
     * @param prefix
     *            the prefix
     * @return Namespace URI to which the prefix is mapped, or null if the prefix is unknown
     */
    @Override
    public String getNamespaceURI(final String prefix)
    {
        if (prefix == null) {
            throw new IllegalArgumentException("No prefix provided!");
        } else {
            // Both maps are static, filled once when the class loads and not changed afterwards,
            // so every instance resolves the same bindings. Matching is exact and case-sensitive,
            // and an unknown prefix returns null instead of throwing.
            final String namespace = prefixNamespaceMapping.get(prefix);
            return namespace;
        }
    }

    /**
     * Returns the prefix defined for the given namespace URI. For a description
     * of the prefix concept, please see {@link javax.xml.namespace.NamespaceContext}
     * documentation.
     * 
     * @param namespaceURI
     *            the namespace URI that is mapped to the prefix.
     * @return the prefix that is mapped to the namespace URI, or null if the namespace URI is unknown.
     */
    @Override
    public String getPrefix(final String namespaceURI)
    {
        // Null is rejected with an exception rather than looked up, while an unknown URI returns
        // null.
        if (namespaceURI == null) {
            throw new IllegalArgumentException("No namespace URI provided!");
        } else {
            final String prefix = namespacePrefixMapping.get(namespaceURI);
            return prefix;
        }
    }

    /**
     * Retrieving the prefixes bound to a namespace URI is not supported.
     * 
     * @param namespaceURI
     *            the URI of the namespace
     * @return always null
     */
    @Override
    public Iterator<String> getPrefixes(final String namespaceURI)
    {
        // Callers that iterate the result must handle null, since no iterator is built even for a
        // known URI.
        return null;
    }
}
