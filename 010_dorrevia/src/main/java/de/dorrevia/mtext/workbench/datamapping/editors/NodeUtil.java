/*
 * Finds, below a root data provider, the n-th data model node instance at a slash-separated path
 * whose value yields a validation error, and validates single instances. The public find resets a
 * 1-based counter kept in a field and starts a recursive walk that matches each path segment to
 * provider names, ignoring case. Because the counter is a field, every nested call continues the
 * same count.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.Locale;

class NodeUtil {

    private int mTempOccurrence;

    public NodeUtil() {
    }

    public DataModelNodeInstance find(DataProvider root, String nodePath,
                                      int occurrence, Locale locale) {
        // The count starts at 1, so occurrence 1 asks for the first matching instance.
        mTempOccurrence = 1;
        return find(root, nodePath, occurrence, 0, locale);
    }

    private DataModelNodeInstance find(DataProvider root, String nodePath,
                                       int occurrence, int startLevel, Locale locale) {
        DataModelNodeInstance result = null;

        // Drops the first character, taken to be the leading slash, then splits the rest:
        // "/order/item/price" gives ["order","item","price"]. The root must match
        // path[startLevel], and its children must match the next segment.
        String[] path = nodePath.substring(1).split(Character.toString('/'));

        if (!(root instanceof DataModelNodeInstance)
                || root.getName().equalsIgnoreCase(path[startLevel]) == false)
            return result;

        startLevel++;

        for (int i = 0; i < root.count(); i++) {
            DataProvider dp = root.get(i);
            if (!(dp instanceof DataModelNodeInstance)
                    || dp.getName().equalsIgnoreCase(path[startLevel]) == false)
                continue;

            // A child at the last segment is a candidate. For "/order/item/price", price children
            // are reached when startLevel is 2 and path.length is 3.
            if (path.length == startLevel + 1) {
                // Das ist letzter Knoten
                String error = validateDataModeNodeInstance(dp, locale);
                // Only candidates whose validation returns a message count toward occurrence. With
                // occurrence 2, the first such price instance raises the counter and the second
                // one is returned.
                if (error != null) {
                    if (mTempOccurrence == occurrence) {
                        result = (DataModelNodeInstance) dp;
                        return result;
                    }
                    mTempOccurrence++;
                }
            } else {
                // Recurses into a matching intermediate child, which continues the shared counter.
                // The first non-null hit ends the whole search; otherwise the next sibling is
                // tried.
                DataModelNodeInstance temp = find(dp, nodePath, occurrence, startLevel, locale);
                if (temp != null) {
                    result = temp;
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Returns null for providers that are not data model node instances. Otherwise it returns what
     * the instance's node reports when checking the instance's serialized value under the given
     * locale, using a provider rooted at the instance's root.
     */
    public static String validateDataModeNodeInstance(DataProvider dataProvider, Locale locale) {
        String error = null;

        if (dataProvider instanceof DataModelNodeInstance) {
            DataModelNodeInstance dmni = (DataModelNodeInstance) dataProvider;
            DataModelNode node = dmni.getNode();
            DataModelNodeInstanceProvider dmnip = new DataModelNodeInstanceProvider(dmni.getRootInstance());
            error = node.validateSerializedValue(dmni.getValue(), dmnip, locale, CommonPlugin.getWorkbenchResourceProvider(), null);
        }

        return error;
    }
}
