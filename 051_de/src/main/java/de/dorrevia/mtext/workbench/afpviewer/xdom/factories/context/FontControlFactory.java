/*
 * Builds a FontControl from the first sibling of the given node whose type ID matches the font
 * control field. It reads that sibling through its accessor and returns null when no sibling
 * matches.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.foca.sf.FontControl;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.ContextFactory;

import java.io.IOException;

/**
 * Factory to build {@link FontControl} instances
 * 
 */
public class FontControlFactory implements ContextFactory<FontControl> {
	@Override
	public FontControl build(AFPLeafNode node) throws IOException {
        for (AFPNode sibling : node.getParent().getChildren()) {
            // type ID of the font control structured field
            if ( sibling.getTypeID() == 13870985 ) {
                // The cast throws ClassCastException if the matching sibling is not a leaf node.
                AFPLeafNode leafNode = (AFPLeafNode) sibling;
                return new FontControl(leafNode.accessor());
            }
        }
        // Reached only after every sibling has been checked without a match.
        return null;
	}
}
