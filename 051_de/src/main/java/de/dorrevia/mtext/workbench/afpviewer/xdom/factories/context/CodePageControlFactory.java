package de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageControl;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.ContextFactory;

import java.io.IOException;

/**
 * Factory to build {@link CodePageControl} instances
 * 
 */
public class CodePageControlFactory implements ContextFactory<CodePageControl> {
	/**
	 * Looks up the control field starting from the source node's parent, so it is taken from the
	 * node's surrounding group, not the node itself.
	 */
	@Override
	public CodePageControl build(AFPLeafNode sourceNode) throws IOException {
		// type ID of the code page control structured field
		AFPLeafNode codePageControlLeafNode = ContextFactory.NodeFinder.getFirstLeafNodeWithID(sourceNode.getParent(), 
				13870983);
		return new CodePageControl(codePageControlLeafNode.accessor());
	}
}
