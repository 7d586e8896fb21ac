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

public class PropertiesToMetadataConverter {

	private PropertiesToMetadataConverter() {	}

	public static List<DataChange> convert(MultiProperties props, Function<String[], DataNode> provider) {
		// Null or empty properties yield an empty, unmodifiable list.
		if (props == null || props.isEmpty()) {
			return Collections.emptyList();
		}

		List<DataChange> result = new ArrayList<>();

		for (Object key : props.keySet()) {
			// Non-String keys are skipped.
			if (!(key instanceof final String prop)) {
				continue;
			}
			int count = props.getPropertyValueCount(prop);
			String[] path = buildDataNodePath(prop);
			// Only keys starting with "*" map to a node. For example, "*Name" becomes {"Metadata",
			// "VariableName"}.
			if (path == null) {
				continue;
			}

			DataNode node = provider.apply(path);
			if (node == null) {
				continue;
			}

			AbstractDataNodeDef definition = node.getDefinition();
			boolean recorded = false;
			for (int i = 0; i < count; i++) {
				// Parsing uses the definition's input format, and values that fail to parse are
				// skipped. If index 0 fails and the definition is multiple, no change is recorded
				// for the first node, but later values still create new nodes.
				AbstractValueFormat.ParseResult converted = definition.getInputFormat().parse(props.getPropertyValue(prop, i), null);
				
				if (converted.isError()) {
					continue;
				}
				
				if (i == 0) {
					// check if we have to create a new node (multiple is enabled and the old value is not "")
					// because then it would append a new value to the list and not replace the first one
					if (definition.isMultiple() && !node.isAbsent() && node.getRawValue() != null && !"".equals(node.getRawValue())) {
						// create a new node with same definition instead
						node = DataNode
								.builder(node.getParent())
								.setDefinition(node.getDefinition())
								.build();
					}
				}

				// only add new datanodes if we have multiple, otherwise the value of the current node is replaced
				// (its change is recorded once, by the first value that parses)
				if (i > 0 && definition.isMultiple()) {
					node = DataNode
							.builder(node.getParent())
							.setDefinition(node.getDefinition())
							.build();
					result.add(new DataNodeValueChange(node));
				} else if (!recorded) {
					result.add(new DataNodeValueChange(node));
					recorded = true;
				}
				// The change entry holds the node, so setting the value after the entry is added
				// still shows in the result.
				node.setValue(converted.getValue());
			}
		}

		return result;
	}

	private static String[] buildDataNodePath(String property) {
		if (property.startsWith("*")) {
			return new String[] {"Metadata", "Variable" + property.substring(1)};
		}
		return null;
	}




}
