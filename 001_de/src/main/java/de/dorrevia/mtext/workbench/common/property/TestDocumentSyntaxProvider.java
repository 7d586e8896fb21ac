/*
 * Declares one method that yields the MTextDocumentSyntax of a test document, given a
 * SyntaxAnalysisHelper and a searchOpened flag, and may throw IOException.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxAnalysisHelper;

import java.io.IOException;

public interface TestDocumentSyntaxProvider
{
	MTextDocumentSyntax getTestDocumentSyntax(final SyntaxAnalysisHelper helper, final boolean searchOpened) throws IOException;
}
