/*
 * Supplies proposals to a JFace content-assist popup, optionally keeping only those whose content
 * starts with the typed text, ignoring case. Subclasses build the list in createProposalList,
 * which getProposals() calls every time. mProposalList is a cache slot that subclasses may fill,
 * and resetProposalList empties it so the next request rebuilds the list.
 */
package de.dorrevia.mtext.workbench.common.editor.contentassist;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

public abstract class AbstractContentProposalProvider implements IContentProposalProvider {

	/**
	 * Cache for subclasses to fill; null means the list must be rebuilt on the next
	 * createProposalList call.
	 */
	protected List<IContentProposal> mProposalList;

	protected boolean mFilterProposals;

	public AbstractContentProposalProvider() {
	}

	public AbstractContentProposalProvider(boolean filterProposals) {
		mFilterProposals = filterProposals;
	}

	protected abstract List<IContentProposal> createProposalList();

	public void resetProposalList() {
		mProposalList = null;
	}

	public boolean isFilterProposals() {
		return mFilterProposals;
	}

	public void setFilterProposals(boolean filterProposals) {
		mFilterProposals = filterProposals;
	}

	/**
	 * The position argument is ignored. With filtering on and contents "na", "Name" and "narrow"
	 * are kept and "n" is dropped; null contents count as empty, which keeps every proposal.
	 */
	public IContentProposal[] getProposals(String contents, int position) {
		List<IContentProposal> proposals = getProposals();
		if (mFilterProposals) {
			ArrayList list = new ArrayList();

			String filter = (contents == null ? "" : contents);
			for (int i = 0; i < proposals.size(); i++) {
				IContentProposal proposal = proposals.get(i);
				String proposalContent = proposal.getContent();
				// Proposals shorter than the filter are skipped here, so the substring below
				// cannot run past their end.
				if (proposalContent.length() < filter.length()) {
					continue;
				}
				if (proposalContent.substring(0, filter.length()).equalsIgnoreCase(filter)) {
					list.add(proposal);
				}
			}
			return (IContentProposal[]) list.toArray(new IContentProposal[list.size()]);
		} else {
			return proposals.toArray(new IContentProposal[proposals.size()]);
		}
	}

	public List<IContentProposal> getProposals() {
		return createProposalList();
	}

	public void dispose() {
	}

}
