package de.dorrevia.mtext.tonic.workbench.common.contentassist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDefDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.junit.jupiter.api.Test;

/**
 * A node that the filter leaves out still lends its full path to its children: with the
 * single-value filter, the multiple node "items" under "sales" is not proposed, but its child
 * "rate" is proposed as "$sales.items.rate".
 */
class DataNodeDialogObjectContentProposalProviderTest {

	@Test
	void childOfRejectedInnerNodeKeepsItsAncestors() {
		DataNodeDefDialogObject sales = node("sales", false);
		DataNodeDefDialogObject items = node("items", true);
		sales.addChild(items);
		items.addChild(node("rate", false));
		DataNodeDialogObjectContainer root = new DataNodeDialogObjectContainer();
		root.addChild(sales);

		IContentProposal[] proposals = new DataNodeDialogObjectContentProposalProvider(root,
				DataNodeDialogObjectFilter.createNotMultipleDataNodeFilter(), false).getProposals("$sales.items.", 0);

		List<String> contents = new ArrayList<>();
		for (IContentProposal proposal : proposals)
			contents.add(proposal.getContent());
		assertEquals(List.of("$sales.items.rate"), contents);
	}

	private static DataNodeDefDialogObject node(String name, boolean multiple) {
		return new DataNodeDefDialogObject(null) {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public boolean isMultiple() {
				return multiple;
			}
		};
	}
}
