/*
 * Lets a label provider ask whether a syntax element is modified and which elements are dirty.
 */
package de.dorrevia.mtext.workbench.styles.views;

import de.dorrevia.mtext.workbench.common.syntax.SyntaxElementDesc;

import java.util.ArrayList;

public interface IDirtySyntaxElementProvider {

	boolean isElementModified( SyntaxElementDesc syntaxElementDesc );

	ArrayList<SyntaxElementDesc> getDirtyElements();

}
