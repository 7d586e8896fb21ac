package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChange;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeValueChange;
import de.dorrevia.mtext.util.MultiProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class PropertiesToMetadataConverter
{
    private PropertiesToMetadataConverter()
    {
    }

    /**
     * Only String keys starting with '*' are used; "*Author" maps to path ["Metadata",
     * "VariableAuthor"]. Null or empty input gives an empty list. Paths without a node and values
     * that fail parsing are skipped.
     */
    public static List<DataChange> convert(MultiProperties props, Function<String[], DataNode> provider)
    {
        if (props == null || props.isEmpty())
            return Collections.emptyList();

        List<DataChange> result = new ArrayList<>();
        for (Object k : props.keySet()) {
            if (k instanceof String) {
                final String prop = (String) k;
                final int count = props.getPropertyValueCount(prop);
                String[] path = buildDataNodePath(prop);
                if (path != null) {
                    DataNode node = provider.apply(path);
                    if (node != null) {
                        AbstractDataNodeDef definition = node.getDefinition();
                        boolean recorded = false;
                        for (int i = 0; i < count; ++i) {
                            AbstractValueFormat.ParseResult converted = definition.getInputFormat().parse(props.getPropertyValue(prop, i), null);
                            if (converted.isError()) continue;
                            // For a multiple node that already has a non-empty value, the first
                            // value goes into a new sibling node, leaving the existing value in
                            // place.
                            if (i == 0) {
                                // replace node if occur is multiple and node has value
                                if (definition.isMultiple() && !node.isAbsent()) {
                                    Object rawValue = node.getRawValue();
                                    if (rawValue != null && !"".equals(rawValue)) {
                                        // replace with new node, so the old value is kept
                                        node = DataNode.builder(node.getParent()).setDefinition(node.getDefinition()).build();
                                    }
                                }
                            }
                            // Each further value of a multiple node gets its own new sibling.
                            // Otherwise the node's change is recorded once, by the first value
                            // that parses; for a single node, later values overwrite the same
                            // node, so the last parsed value wins.
                            if (i > 0 && definition.isMultiple()) {
                                node = DataNode.builder(node.getParent()).setDefinition(node.getDefinition()).build();
                                result.add(new DataNodeValueChange(node));
                            } else if (!recorded) {
                                result.add(new DataNodeValueChange(node));
                                recorded = true;
                            }
                            // The value is set after the change is recorded. The change refers to
                            // the node itself, so it sees this value.
                            node.setValue(converted.getValue());
                        }
                    }
                }
            }
        }
        return result;
    }

    private static String[] buildDataNodePath(String prop)
    {
        // only properties starting with '*' are mapped to metadata variables
        if (prop.startsWith("*")) {
            return new String[]{"Metadata", "Variable" + prop.substring(1)};
        }
        return null;
    }
}
