/*
 * Serves as the top of the viewer tree for one AFP file: it holds the parsed object node and the
 * file name, and getTreeChildren wraps each direct child of that node in a new SFAdapter that gets
 * this root as parent plus the shared error handler and page number resolver. It has no parent,
 * and its label is built from the file name.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.StructureErrorHandler;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StyledString;

public class RootAdapter extends Adapter implements TreeItem {
	private final AFPObjectNode mNode;
	private final String mFileName;
	private StructureErrorHandler mErrorHandler;
	private final PageNumberResolver mPageNumberResolver;

	public RootAdapter(AFPObjectNode node, String fileName, StructureErrorHandler errorHandler, PageNumberResolver pageNumberResolver) {
		mFileName = fileName;
		mNode = node;
		mErrorHandler = errorHandler;
		mPageNumberResolver = pageNumberResolver;
	}

	/**
	 * Builds a new list on every call, so each call yields fresh SFAdapter instances, in the order
	 * of the node's children.
	 */
	public List<TreeItem> getTreeChildren() {
		List<TreeItem> restructuredNodes = new ArrayList<>();
		List<AFPNode> children = mNode.getChildren();
		for (AFPNode afpNode : children) {
			restructuredNodes.add(new SFAdapter(afpNode, this, mErrorHandler, mPageNumberResolver));
		}
		return restructuredNodes;
	}
	
	public String getTreeIconName() {
		return "afp.gif";
	}

	public StyledString getTreeItemName(LabelBuilder builder) {
		return builder.rootFile(mFileName).build();
	}

	/**
	 * A null node counts as having no children.
	 */
	public boolean hasTreeChildren() {
		return mNode != null ? mNode.hasChildren() : false;
	}
	
	public TreeItem getTreeParent() {
		return null;
	}

	/**
	 * Hashes only the file name and node, matching equals; the error handler and page number
	 * resolver play no part in equality.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mFileName == null) ? 0 : mFileName.hashCode());
		result = prime * result + ((mNode == null) ? 0 : mNode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance never equals a RootAdapter.
		if (getClass() != obj.getClass())
			return false;
		RootAdapter other = (RootAdapter) obj;
		if (mFileName == null) {
			if (other.mFileName != null)
				return false;
		} else if (!mFileName.equals(other.mFileName))
			return false;
		if (mNode == null) {
			if (other.mNode != null)
				return false;
		} else if (!mNode.equals(other.mNode))
			return false;
		return true;
	}
}
