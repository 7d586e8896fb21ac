/*
 * Supplies content assist proposals for index specifiers, one for each constant of
 * ElementIndexMatcher.IndexSpecifier, and no characters that open the popup automatically.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist;

import de.dorrevia.mtext.tonic.dom.style.matcher.ElementIndexMatcher;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AbstractContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.IContentProposalProviderFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;

public class IndexSpecifierProposalProviderFactory implements IContentProposalProviderFactory {

	/**
	 * Shows and inserts the lower-cased toString of one specifier, puts the cursor after it and
	 * gives no description.
	 */
	private class IndexSpecifierContentProposal implements IContentProposal {

		private ElementIndexMatcher.IndexSpecifier mContent;
		
		private IndexSpecifierContentProposal(ElementIndexMatcher.IndexSpecifier indexSpecifier) {
			mContent = indexSpecifier;
		}
		
		@Override
		public String getContent() {
			return mContent.toString().toLowerCase();
		}

		@Override
		public int getCursorPosition() {
			return mContent.toString().length();
		}

		@Override
		public String getLabel() {
			return mContent.toString().toLowerCase();
		}

		@Override
		public String getDescription() {
			return null;
		}
		
	}
	
	public AbstractContentProposalProvider createContentProposalProvider(boolean filterProposals) {
		// The list is built from values(), so proposals follow the constants' declaration order
		// and a new constant shows up without changes here.
		return new AbstractContentProposalProvider() {
			
			protected List<IContentProposal> createProposalList() {
				List<IContentProposal> result = new ArrayList<IContentProposal>();
				
				for (ElementIndexMatcher.IndexSpecifier indexSpecifier : ElementIndexMatcher.IndexSpecifier.values()) {
					result.add(new IndexSpecifierContentProposal(indexSpecifier));
				}
				
				return result;
			}
		};
	}

	@Override
	public char[] getAutoActivationCharacters() {
		// With an empty array, no typed character opens the popup automatically.
		return new char[0];
	}

}
