package de.dorrevia.mtext.workbench.templatedesigner.editor.contentassist;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.editor.VariableProposal;
import de.dorrevia.mtext.workbench.common.editor.contentassist.ContentProposal;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.syntax.AtomSetSyntax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.fieldassist.IContentProposal;

/**
 * Content proposal provider for (local or global) variable names.
 * The edited variable name is left out of the global variable proposals
 * if it is set only once inside the template.
 */
public class VariableNameContentProposalProvider extends SyntaxElementContentProposalProvider {
	/** The counter, how often a variable name occurs inside the template. */
	private int mOccurrenceCount = 0;

	public VariableNameContentProposalProvider(boolean filterProposals) {
		super(filterProposals);
	}

	@Override
	protected List<IContentProposal> createProposalList() {
		// Built once and cached in mProposalList; later calls return the same list.
		if (mProposalList == null) {
			// Keyed by proposal value, so a later entry with the same value replaces an earlier
			// one.
			Map<String, IContentProposal> proposals = new HashMap<String, IContentProposal>();

			if ((VARIABLES & mContentProposalTypes) > 0) {
				// Requires mElement to be an AtomSetSyntax, or this cast throws
				// ClassCastException.
				String currentVariableName = ((AtomSetSyntax) mElement).getVariableName().toString();
				mOccurrenceCount = 0;
				traverseSyntaxTree(mElement.getRoot(), currentVariableName);

				// Add global variables
				for (VariableProposal variable : getGlobalVariables(true)) {
					String value = variable.getValue();
					// The edited name is dropped only when it is set exactly once,
					// case-insensitively. A name set once is hidden; a name set twice is still
					// proposed.
					if (mOccurrenceCount == 1 && value.equalsIgnoreCase(currentVariableName))
						continue;
					proposals.put(value, new ContentProposal(variable, ContentProposal.ContentProposalType.VARIABLE));
				}

				// Add extension proposals
				addExtensionProposals(proposals);

				addSystemFields(proposals);
			}

			// Data providers are added whether or not VARIABLES is requested.
			addDataProviders(proposals);
			mProposalList = new ArrayList<IContentProposal>(proposals.values());
			Collections.sort(mProposalList, mComparator);
		}
		return mProposalList;
	}

	/**
	 * Traverses the syntax tree and counts occurrences of the given variable inside the
	 * template.
	 */
	private void traverseSyntaxTree(ISyntaxElement root, String currentVariableName) {
		int cnt = root.getChildCount();
		for (int i = 0; i < cnt; i++) {
			ISyntaxElement child = root.getChild(i);
			// Set statements are counted but never descended into.
			if (child instanceof AtomSetSyntax) {
				String variableName = ((AtomSetSyntax) child).getVariableName().toString();
				if (currentVariableName.equalsIgnoreCase(variableName)) {
					mOccurrenceCount++;
				}
			} else {
				traverseSyntaxTree(child, currentVariableName);
			}
		}
	}

}
