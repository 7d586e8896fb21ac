/*
 * Preprocessor that walks the whole tree once, depth first, indexing every include page segment
 * and include object node, and then wraps both indexes in an AFPObjectUsageIterator. Because
 * getHelperType returns the iterator class, ContextWithCache stores the result under that key. An
 * IOException thrown here becomes the stored helper value instead of stopping the run.
 */
package de.dorrevia.mtext.afpbox.validator.tasks;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.afpbox.validator.AFPValidationConfig;
import de.dorrevia.mtext.afpbox.validator.AFPValidationPreprocessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AFPObjectUsageIteratorProvider implements AFPValidationPreprocessor<AFPObjectUsageIterator> {
	@Override
	public AFPObjectUsageIterator process(AFPObjectNode root, AFPValidationConfig config, Map<Class<?>, ?> helpers) throws IOException {

		Map<String, List<AFPLeafNode>> ipsNodes = new LinkedHashMap<>();
		Map<AFPObjectUsageIterator.ResourceDescriptor, List<AFPLeafNode>> iobNodes = new LinkedHashMap<>();

		AFPBoxDOMSearch.depthFirstSearch(root, (node) -> {
			int typeID = node.getTypeID();
			// Nodes with this type ID are read as include page segments and grouped by name; each
			// list keeps the order in which the search visits nodes.
			if (typeID == 13872991) {
				IncludePageSegment ips = new IncludePageSegment(((AFPLeafNode) node).accessor());
				ipsNodes.computeIfAbsent(ips.mPageSegmentName, k -> new ArrayList<>()).add((AFPLeafNode) node);

			} else if (typeID == 13873091) {
				IncludeObject iob = new IncludeObject(((AFPLeafNode) node).accessor());
				// Keyed by both object type and name, so same-named objects of different types
				// stay in separate lists.
				AFPObjectUsageIterator.ResourceDescriptor rd = new AFPObjectUsageIterator.ResourceDescriptor(iob.mObjectType, iob.mObjectName);
				iobNodes.computeIfAbsent(rd, k -> new ArrayList<>()).add((AFPLeafNode) node);
			}

			return true;
		});

		return new AFPObjectUsageIterator(ipsNodes, iobNodes, config);
	}

	@Override
	public Class<AFPObjectUsageIterator> getHelperType() {
		return AFPObjectUsageIterator.class;
	}
}
