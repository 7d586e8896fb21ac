/*
 * Models a case branch whose header atom, AtomCaseSyntax, is built with the given StringValues,
 * and whose body is a BlockCommandSyntax with sort order 0. Adding another header atom removes the
 * held one first. Removing the header leaves getCaseSyntax returning null.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class CaseSyntax extends AbstractCaseSyntax {

	private AtomCaseSyntax mAtomCaseSyntax;

	public CaseSyntax(ISyntaxElement parent, ISourceCode sourceCode, ISourceSnippet snippet,
			StringValues values) {
		super(parent, sourceCode);

		mAtomCaseSyntax = new AtomCaseSyntax(this, snippet, values);
		mBlockCommandSyntax = new BlockCommandSyntax(this, getSourceCode(), 0);
		transferSnippet(mAtomCaseSyntax);
	}

	@Override
	public void childAdded(ISyntaxElement command) {
		super.childAdded(command);
		if (command instanceof AtomCaseSyntax) {
			if (mAtomCaseSyntax != null) {
				remove(mAtomCaseSyntax, true);
			}
			mAtomCaseSyntax = (AtomCaseSyntax) command;
		}
	}

	@Override
	protected void childRemoved(ISyntaxElement command) {
		super.childRemoved(command);
		if (command instanceof AtomCaseSyntax) {
			mAtomCaseSyntax = null;
		}
	}

	@Override
	public ISyntaxElement getCaseSyntax() {
		return mAtomCaseSyntax;
	}
}
