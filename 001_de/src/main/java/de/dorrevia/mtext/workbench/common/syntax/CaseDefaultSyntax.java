/*
 * Models the default branch of a case construct as a header atom, AtomCaseDefaultSyntax, plus a
 * BlockCommandSyntax body built with sort order 0. childAdded removes the header it already holds
 * before storing a newly added one. childRemoved clears the reference, so getCaseSyntax can return
 * null.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class CaseDefaultSyntax extends AbstractCaseSyntax {

	private AtomCaseDefaultSyntax mAtomCaseDefaultSyntax;

	public CaseDefaultSyntax(ISyntaxElement parent, ISourceCode sourceCode, ISourceSnippet snippet) {
		super(parent, sourceCode);

		mAtomCaseDefaultSyntax = new AtomCaseDefaultSyntax(this, snippet);
		mBlockCommandSyntax = new BlockCommandSyntax(this, getSourceCode(), 0);

		transferSnippet(mAtomCaseDefaultSyntax);
	}

	@Override
	public void childAdded(ISyntaxElement command) {
		super.childAdded(command);
		if (command instanceof AtomCaseDefaultSyntax) {
			if (mAtomCaseDefaultSyntax != null) {
				remove(mAtomCaseDefaultSyntax, true);
			}
			mAtomCaseDefaultSyntax = (AtomCaseDefaultSyntax) command;
		}
	}

	@Override
	protected void childRemoved(ISyntaxElement command) {
		super.childRemoved(command);
		if (command instanceof AtomCaseDefaultSyntax) {
			mAtomCaseDefaultSyntax = null;
		}
	}

	@Override
	public ISyntaxElement getCaseSyntax() {
		return mAtomCaseDefaultSyntax;
	}
}
