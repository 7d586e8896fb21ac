package de.dorrevia.mtext.datasplitting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The data splitting model holds all information about a data splitting job.
 *
 */
public class DataSplittingModel {
    /**
     * The document boundary rule, an XPATH expression that results to true if the start element of a new document is
     * encountered.
     */
    private String mDocumentBoundaryRule;

    /**
     * The list of header rules holding objects of type {@link DataSplittingXPathRule}
     */
    private List<DataSplittingXPathRule> mHeaderRuleList = new ArrayList<DataSplittingXPathRule>();

    /**
     * The namespace map, namespace prefixes as keys and namespace URIs as values.
     */
    private Map<String, String> mNamespaceMap = new HashMap<String, String>();
    /**
     * Reverse lookup map from URI to prefix, kept in step only through setNamespace and
     * clearNamespaces. If two prefixes share a URI, the last one set wins. Rebinding a prefix
     * leaves its old URI still mapped to it.
     */
    private Map<String, String> mNamespaceURIMap = new HashMap<String, String>();

    /**
     * The list of filter rules holding objects of type {@link DataSplittingXPathRule}
     */
    private List<DataSplittingXPathRule> mFilters = new ArrayList<DataSplittingXPathRule>();

    /**
     * The group condition, an XPATH expression.
     */
    private String mGroupCondition;

    public String getDocumentBoundaryRule() {
        return mDocumentBoundaryRule;
    }

    public void setDocumentBoundaryRule(final String documentBoundaryRule) {
        mDocumentBoundaryRule = documentBoundaryRule;
    }

    /**
     * Returns the live list. The loader adds rules to it directly, and changes show up in the
     * model.
     */
    public List<DataSplittingXPathRule> getHeaderRules() {
        return mHeaderRuleList;
    }

    /**
     * Returns a String[][] array for all registered namespaces. The first element of the String[][] array is the
     * prefix. The second element is the namespace uri.
     *
     * @return The String[][] array for all registered namespaces. The first element of the String[][] array is the
     * prefix. The second element is the namespace uri.
     */
    public String[][] getNamespacesArray() {
        // Row order follows HashMap iteration, not the order in which namespaces were set.
        String[][] result = toArray(mNamespaceMap);
        return result;
    }

    /**
     * Returns the namespace URI associated with the given prefix or <code>null</code> if the given prefix is unknown.
     *
     * @param prefix The namespace prefix
     *
     * @return The namespace URI associated with the given prefix or <code>null</code> if the given prefix is unknown.
     */
    public String getNamespaceURI(final String prefix) {
        return mNamespaceMap.get(prefix);
    }

    /**
     * Returns the namespace prefix associated with the given namespace URI or <code>null</code> if the given namespace
     * URI is unknown.
     *
     * @param uri The namespace uri
     *
     * @return The namespace prefix associated with the given namespace URI or <code>null</code> if the given namespace
     * URI is unknown.
     */
    public String getNamespacePrefix(final String uri) {
        return mNamespaceURIMap.get(uri);
    }

    /**
     * Adds the given prefix/URI pair to the list of known namespaces.
     *
     * @param prefix The namespace prefix
     * @param uri    The namespace URI
     */
    public void setNamespace(final String prefix, final String uri) {
        mNamespaceMap.put(prefix, uri);
        mNamespaceURIMap.put(uri, prefix);
    }

    /**
     * Removes all registered namespaces.
     */
    public void clearNamespaces() {
        mNamespaceMap.clear();
        mNamespaceURIMap.clear();
    }

    /**
     * Copies all namespaces from the given map into the internal namespace mapping.
     *
     * @param map The map with namespace prefixes as keys and namespace URIs as values.
     */
    public void setNamespaces(final Map<String, String> map) {
        // A null map throws NullPointerException. Entries go through setNamespace so that both
        // maps stay consistent.
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String prefix = entry.getKey();
            String uri = entry.getValue();
            setNamespace(prefix, uri);
        }
    }

    /**
     * Returns null for a null map and a zero-length array for an empty one. For example, a map
     * holding prefix "a" bound to URI "u" gives [["a", "u"]].
     */
    private static String[][] toArray(Map<String, String> map) {
        if (null == map) {
            return null;
        }
        if (map.isEmpty()) {
            return new String[0][0];
        }
        String[][] result = new String[map.size()][2];
        int i = 0;
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = entry.getValue();
            result[i] = new String[] { key, value };
            i++;
        }
        return result;
    }

    /**
     * Returns the live list. Null entries are tolerated by the saver, which skips them.
     */
    public List<DataSplittingXPathRule> getFilters() {
        return mFilters;
    }

    /**
     * A null filter is wrapped as-is. It is dropped on save, but it breaks equals and hashCode on
     * the rule.
     */
    public void addFilter(String filter) {
        mFilters.add(new DataSplittingXPathRule(filter));
    }

    public String getGroupCondition() {
        return mGroupCondition;
    }

    public void setGroupCondition(String groupCondition) {
        mGroupCondition = groupCondition;
    }
}
