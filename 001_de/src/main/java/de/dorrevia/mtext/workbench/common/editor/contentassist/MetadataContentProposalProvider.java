/*
 * Offers the workspace metadata names as METADATA proposals, built once from the index and then
 * cached in mProposalList until it is reset.
 */
package de.dorrevia.mtext.workbench.common.editor.contentassist;

import de.dorrevia.mtext.workbench.common.provider.WorkspaceMetadataIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;

public class MetadataContentProposalProvider extends AbstractContentProposalProvider {
	
	private WorkspaceMetadataIndex mMetadataIndex;

	public MetadataContentProposalProvider(boolean filterProposals) {
		super(filterProposals);
	}
	
	/**
	 * Returns null until connect has set the index. Proposals are sorted by type order, then by
	 * label; the comparator casts to ContentProposal, so collectProposals must only add that
	 * class.
	 */
	protected List<IContentProposal> createProposalList() {
		if ((mProposalList == null) && (mMetadataIndex != null)) {
			mProposalList = new ArrayList<IContentProposal>();
			collectProposals(mProposalList);
			Collections.sort(mProposalList, new Comparator<IContentProposal>() {

				public int compare(IContentProposal cp1, IContentProposal cp2) {
					int result = ((ContentProposal) cp1).getType().compareTo(((ContentProposal) cp2).getType());
					if (result == 0) {
						result = cp1.getLabel().compareTo(cp2.getLabel());
					}
					return result;
				}
				
			});
		}
		return mProposalList;
	}
	
	protected void collectProposals(List<IContentProposal> list) {
		for (String name : mMetadataIndex.getMetadataNames()) {
			list.add(new ContentProposal(name, name, ContentProposal.ContentProposalType.METADATA));
		}
	}
	
	/**
	 * Must be called before the first request, or no list is built.
	 */
	public void connect() {
		mMetadataIndex = WorkspaceMetadataIndex.getInstance();
	}

}
