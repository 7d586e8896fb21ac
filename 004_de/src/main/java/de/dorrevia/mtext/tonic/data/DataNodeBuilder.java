/*
 * Builds a data-model definition tree and a matching tree of user data nodes from a DataProvider
 * hierarchy. buildUserData makes two passes with one callback. The first pass builds the
 * DataNodeDef tree. The second creates UserNodes and pairs each provider child with the definition
 * child at the same position. The callback decides which nodes get children and which values are
 * read as dates or booleans; values of all other nodes stay text.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.format.dataprovider.AttributeDataProviderFactory;
import de.dorrevia.mtext.format.dataprovider.UserDataProvider;
import de.dorrevia.mtext.tonic.data.format.DataNodeValueSerializer;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Locale;

public class DataNodeBuilder {
    /**
     * Walks the provider tree depth-first, and the callback's type and expansion decisions become
     * part of the definition. For a role or attribute provider, the node name is converted with
     * toDataModelNodeNameWithDot; other providers keep their raw node name.
     */
    private DataNodeDef buildDefinition(DataProvider provider, DataNodeBuilderCallback callback, int depth) {
        DataNodeDef.Builder defBuilder = new DataNodeDef.Builder();
        defBuilder.setDataType(callback.getDataType(provider));
		if (provider instanceof UserDataProvider.RoleNodeDataProvider || provider instanceof AttributeDataProviderFactory.AttributeNodeDataProvider) {
			defBuilder.setName(DataModelNodeNameMatcher.toDataModelNodeNameWithDot(provider.getNodeName()));
		}
		else {
			defBuilder.setName(provider.getNodeName());
		}
		
        // The depth passed here must match the one buildData passes, or the child definition
        // arrays will not line up with the provider children.
        if (callback.appendChildren(provider, depth)) {
            for (int i=0; i<provider.count(); i++) {
                defBuilder.addChild(buildDefinition(provider.get(i), callback, depth+1));
            }
        }
        DataNodeDef def = defBuilder.build();
        return def;
    }

    /**
     * Converts the provider's string value according to the callback's data type. A null or empty
     * value is stored unchanged, with no conversion.
     */
    private UserNode buildData(DataProvider provider, DataNode parent, DataNodeDef definition, DataNodeBuilderCallback callback, int depth) {
        UserNode.Builder builder = callback.getNodeBuilder(parent);
        String providerValue = provider.getValue();
        Object resultValue = providerValue;
        if (providerValue != null && providerValue.length() > 0) {
            switch (callback.getDataType(provider)) {
                case NUMBER:
                    resultValue = DataNodeValueSerializer.deserializeNumber(providerValue);
                    break;
                case DATETIME:
                    // Only the medium-style US-locale pattern is accepted, and the text stays a
                    // String if parsing fails.
                    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
                    try {
                        resultValue = df.parse(providerValue);
                    } catch (ParseException e) {
                        // an unparseable date keeps the raw string value
                    }
                    break;
                case BOOLEAN:
                    // Boolean.valueOf gives true only for "true", ignoring case; for example "yes"
                    // becomes false.
                    resultValue = Boolean.valueOf(providerValue);
                    break;
            }
        }
        builder.setValue(resultValue);
        builder.setDefinition(definition);
        UserNode result = builder.build();
        if (callback.appendChildren(provider, depth)) {
            for (int i=0; i<provider.count(); i++) {
                // Indexing by i relies on buildDefinition having added exactly one child
                // definition per provider child, in the same order, under the same appendChildren
                // decision.
                DataNodeDef[] childDefs = definition.getChildrenArray();
                buildData(provider.get(i), result, childDefs[i], callback, depth + 1);
            }
        }
        return result;
    }

    public DataWithDefinition buildUserData(DataProvider provider) {
        UserDataCallback callback = new UserDataCallback();
        DataNodeDef def = buildDefinition(provider, callback, 0);
        UserNode data = buildData(provider, null, def, callback, 0);
        DataWithDefinition.Builder hostBuilder = DataWithDefinition.builder();
        hostBuilder.setDefinition(def);
        hostBuilder.setData(data);
        return hostBuilder.build();
    }

    public static interface DataNodeBuilderCallback {

        boolean appendChildren(DataProvider current, int depth);

        DataType getDataType(DataProvider current);

        UserNode.Builder getNodeBuilder(Object parent);
    }

    private static class UserDataCallback implements DataNodeBuilderCallback {

        /**
         * Node names checked against provider.getName(), not the node name used for the
         * definition.
         */
        private static HashSet<String>DATE_NODES = new HashSet<>();
        private static HashSet<String>BOOLEAN_NODES = new HashSet<>();


        static {
            DATE_NODES.add("absentFrom");
            DATE_NODES.add("absentTo");
            DATE_NODES.add("validFrom");
            DATE_NODES.add("validTo");
            BOOLEAN_NODES.add("validAlways");
        }

        @Override
        public boolean appendChildren(DataProvider current, int depth) {
            // ReportsTo nodes are not expanded from depth 2 on
            if (depth >= 2) {
                // The check uses depth, not nesting of ReportsTo nodes. A ReportsTo node at depth
                // 0 or 1 keeps its children. One at depth 2 or deeper still gets a node, but with
                // no children.
                if ("ReportsTo".equals(current.getName())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public DataType getDataType(DataProvider current) {
            if (DATE_NODES.contains(current.getName())) {
                return DataType.DATETIME;
            }
            if (BOOLEAN_NODES.contains(current.getName())) {
                return DataType.BOOLEAN;
            }
            return DataType.TEXT;
        }

        public UserNode.Builder getNodeBuilder(Object parent) {
            return UserNode.builder(parent);
        }

    }
}
