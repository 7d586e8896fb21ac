/*
 * Supplies the source node's own raw structured field accessor as the context object. Unlike the
 * control factories, it does no lookup among the parent's children.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.ContextFactory;

import java.io.IOException;

/**
 * Factory to build structured field accessors instances
 * 
 */
public class StructuredFieldAccessorFactory implements ContextFactory<StructuredFieldAccessor> {
	@Override
	public StructuredFieldAccessor build(AFPLeafNode sourceNode) throws IOException {
		return sourceNode.accessor();
	}
}
