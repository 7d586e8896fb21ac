/*
 * Value provider for a data source node that keeps a sibling node named Name in step with its own
 * value. A value starting with a backslash or mtx: is stored here as the resource, and its file
 * name without extension is written to Name. Any other non-empty value clears the resource and is
 * written to Name instead. getValue falls back to Name when no resource is stored.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.util.FileUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import java.util.List;

import org.w3c.dom.Node;

public class DataSourceValueProvider extends NodeValueProvider {
	/**
	 * Cached after the first lookup among the parent's children.
	 */
	private INodeValueProvider mNameValueProvider;

	public DataSourceValueProvider(Node aNode, NodeValueProvider aParentValueProvider, ITreeNodeDeclaration aTreeNodeDeclaration) {
		super(aNode, aParentValueProvider, aTreeNodeDeclaration);
	}

	@Override
	protected boolean doChangeValue(String oldValue, String aNewValue) {
		String resourceValue;
		String name;

		if (StringUtilities.isEmpty(aNewValue)) {
			resourceValue = "";
			name = "";
		} else if (isResourceValue(aNewValue)) {
			resourceValue = aNewValue;
			name = FileUtils.extractFilenameWithoutExt(aNewValue);
		} else {
			// Example: the input MyData stores an empty resource and sets Name to MyData.
			resourceValue = "";
			name = aNewValue;
		}

		boolean result = super.doChangeValue(oldValue, resourceValue);

		INodeValueProvider nameValueProvider = getNameValueProvider();
		result = nameValueProvider.setValue(name);
		return result;
	}

	private boolean isResourceValue(String value) {
		// Leading whitespace is ignored only for this check; the untrimmed value is what gets
		// stored.
		value = value.trim();
		if (!value.startsWith("\\") && !value.startsWith("mtx:"))
			return false;
		return true;
	}

	private INodeValueProvider getNameValueProvider() {
		// The search runs only while nothing is cached, and the first child named Name is taken.
		if (mNameValueProvider == null) {
			List<NodeValueProvider> children = getParent().getChildren();
			int sizei = children.size();
			for (int i = 0; i < sizei; i++) {
				NodeValueProvider nodeValueProvider = children.get(i);
				if (nodeValueProvider.getNodeName().equals("Name")) {
					mNameValueProvider = nodeValueProvider;
					break;
				}
			}
		}

		return mNameValueProvider;
	}

	@Override
	public String getValue() {
		String value = super.getValue();
		// A plain name entered earlier is stored only in Name, so that is what this node shows.
		if (StringUtilities.isEmpty(value))
			value = getNameValueProvider().getValue();
		return value;
	}

}
