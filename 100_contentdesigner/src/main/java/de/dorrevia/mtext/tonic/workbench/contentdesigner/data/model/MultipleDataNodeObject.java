/*
 * Represents one element of a repeated data node by its position mIndex, which serves as its
 * display label and picks among matching parameters. Its path is the parent's path plus, outside
 * definition-only mode and for non-loop nodes, the node's instance index.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

import java.util.List;
import java.util.stream.Collectors;

/**
 * {@link IDataNodeObject} for a {@link DataNode} that represents a list item within a multiple list.
 * 
 */
public class MultipleDataNodeObject extends AbstractDataNodeObject<DataNode> {
	private final int mIndex;

	public MultipleDataNodeObject(DataNode dataNode, DataInstance dataInstance, AbstractDataNodeObject parent, int index) {
		super(dataNode, dataInstance, parent, false);
		mIndex = index;
	}

	public String getDisplayName() {
		return "[" + mIndex + "]";
	}

	protected String doGetPath(boolean definitionOnly, AbstractDataNodeObject toParent) {
		// Asking for the path up to this object itself passes the parent as the stop point
		// instead.
		String path = getParent().doGetPath(definitionOnly, toParent == this ? getParent() : toParent);
		if (!definitionOnly) {
			if (!isLoopNode()) {
				path += ".instance(" + mDataNode.getInstanceIndex() + ")";
			}
		}
		return path;
	}

	public String getParamExpression() {
		if (isParamOfEmbeddedModel()) {
			PartRef partReference = getPartReference();
			ItemList<Param> params = partReference.getParams();
			List<Param> filteredParams = params.asList().stream().filter(p -> matchesParam(p)).collect(Collectors.toList());
			if (filteredParams.size() > 0) {
				Param param;
				// With three matching params and index 1 the second is used; an index of 5 falls
				// back to the first.
				if (filteredParams.size() > mIndex) {
					// found more than one param, use right one
					param = filteredParams.get(mIndex);
				} else {
					param = filteredParams.get(0);
				}
				return param.getValueExpression();
			}
		}
		return "";
	}

	public Integer getIndex() {
		return mIndex;
	}
}
