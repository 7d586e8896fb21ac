/*
 * Filters a subclass's proposal list by the text typed so far, and finds a single proposal by its
 * exact label.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist;

import de.dorrevia.mtext.workbench.common.editor.contentassist.AbstractContentProposalProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;

/**
 * This class provides filter functionality for the content proposals.
 */
public abstract class AbstractStylePropertyProposalProvider extends
		AbstractContentProposalProvider {

	public AbstractStylePropertyProposalProvider() {
		super(true);
	}

	/**
	 * Returns the first proposal whose label equals the given one exactly, case included, or null
	 * when none matches.
	 */
	public IContentProposal getProposalByLabel(String label) {
		List<IContentProposal> proposals = getProposals();
		for (IContentProposal iContentProposal : proposals) {
			if (iContentProposal.getLabel().equals(label)) {
				return iContentProposal;
			}
		}
		return null;
	}

	/**
	 * When filtering is on, keeps in list order each proposal whose lower-cased label contains the
	 * lower-cased contents. For example, typing "Bo" keeps both "Bold" and "Ribbon". Null contents
	 * become an empty filter that keeps every proposal.
	 */
	public IContentProposal[] getProposals(String contents, int position) {
		List<IContentProposal> proposals = getProposals();
		if (mFilterProposals) {
			List<IContentProposal> result = new ArrayList<IContentProposal>();
			String filter = contents == null ? "" : contents.toLowerCase();
			for (int i = 0; i < proposals.size(); i++) {
				IContentProposal proposal = proposals.get(i);
				String proposalContent = proposal.getLabel();
				if (proposalContent.length() >= filter.length()
						&& proposalContent.toLowerCase().contains(filter)) {
					result.add(proposal);
				}
			}
			return result.toArray(new IContentProposal[result.size()]);
		}
		// With filtering off, the whole list is returned unchanged.
		return proposals.toArray(new IContentProposal[proposals.size()]);
	}

}
