package de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.foca.sf.CodedFontControl;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.ContextFactory;

import java.io.IOException;

/**
 * Factory to build {@link CodedFontControl} instances
 * 
 */
public class CodedFontControlFactory implements ContextFactory<CodedFontControl> {
	/**
	 * Looks up the control field starting from the source node's parent, so it is taken from the
	 * node's surrounding group, not the node itself.
	 */
	@Override
	public CodedFontControl build(AFPLeafNode sourceNode) throws IOException {
		// type ID of the coded font control structured field
		AFPLeafNode codedFontControLeafNode = ContextFactory.NodeFinder.getFirstLeafNodeWithID(sourceNode.getParent(), 
				13870986);
		return new CodedFontControl(codedFontControLeafNode.accessor());
	}
}
