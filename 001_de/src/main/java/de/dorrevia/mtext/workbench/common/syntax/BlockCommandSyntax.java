/*
 * A ComplexMTextSyntax that takes its sort order at construction. One constructor attaches a
 * source snippet and the other source code, and both store the order through setSortOrder.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class BlockCommandSyntax extends ComplexMTextSyntax {

	public BlockCommandSyntax(ISyntaxElement parent, ISourceSnippet snippet, int sortOrder) {
		super(parent, snippet);
		setSortOrder(sortOrder);
	}

	public BlockCommandSyntax(ISyntaxElement parent, ISourceCode sourceCode, int sortOrder) {
		super(parent, sourceCode);
		setSortOrder(sortOrder);
	}

}
