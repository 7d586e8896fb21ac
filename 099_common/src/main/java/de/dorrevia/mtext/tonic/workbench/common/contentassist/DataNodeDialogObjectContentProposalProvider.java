/*
 * Builds content assist proposals by walking the container's data node tree depth first and
 * forming dotted paths that start with "$". A node is proposed when the optional filter accepts
 * it, its path has as many dots as the typed text, and the path starts with the typed text,
 * ignoring case. When the typed text is a leaf's path plus a dot, a fixed set of function
 * proposals is offered instead. The argument-less createProposalList matches against empty text,
 * so only top-level nodes qualify there.
 */
package de.dorrevia.mtext.tonic.workbench.common.contentassist;

import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AbstractContentProposalProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;

/**
 * Content proposal provider for objects of the type {@link AbstractDataNodeDialogObject} used for
 * data node references.
 */
public class DataNodeDialogObjectContentProposalProvider extends AbstractContentProposalProvider
{
	private DataNodeDialogObjectContainer mNodeContainer;
	private DataNodeDialogObjectFilter mFilter;
	
	/**
	 * Creates a new object for the given parameters.
	 * 
	 * @param nodeContainer the container object containing the data nodes as proposal content
	 * @param filter an optional instance of filter object that checks which data nodes shall be included
	 * 		in the proposals
	 */
	public DataNodeDialogObjectContentProposalProvider(DataNodeDialogObjectContainer nodeContainer, DataNodeDialogObjectFilter filter, boolean filterProposals)
	{
		super(filterProposals);
		mNodeContainer = nodeContainer;
		mFilter = filter;
	}

	@Override
	public IContentProposal[] getProposals(String contents, int position)
	{
		List<IContentProposal> proposals = createProposalList(contents);
		// The cursor position is ignored; the whole field content is matched.
		return proposals.toArray(new IContentProposal[proposals.size()]);
	}	

	@Override
	protected List<IContentProposal> createProposalList()
	{
		return createProposalList("");
	}
	
	private List<IContentProposal> createProposalList(String contents)
	{
		List<IContentProposal> list = new ArrayList<IContentProposal>();
		for (AbstractDataNodeDialogObject def : mNodeContainer.getChildren())
			addContentProposal(def, "", list, contents);

		return list;
	}

	private void addContentProposal(AbstractDataNodeDialogObject node, String prefix, List<IContentProposal> list, String contents)
	{
		// Counts the dots in the typed text, e.g. "$customer.na" gives 1, so only second-level
		// paths can match.
		int proposalLevel = calculateLevel(contents);	
		String name = node.getName();
		// Top-level nodes get an empty prefix and so no leading dot; children receive the parent's
		// full path, which already starts with "$".
		if (!Utils.isEmpty(prefix))
			name = prefix + "." + name;
		
		// Usually only top-level names need the "$" here, because children inherit it through the
		// prefix.
		if (!name.startsWith("$"))
			name = "$" + name;

		if (mFilter == null || mFilter.accept(node))
		{
			// Example with contents "$cu": "$customer" has 0 dots and starts with "$cu" →
			// proposed, while "$customer.name" has 1 dot → skipped. The length check keeps
			// substring in range. When this fails and the text is exactly the path plus ".", the
			// else branch offers function proposals.
			if (calculateLevel(name) == proposalLevel && 
				name.length() >= contents.length() && 
				name.substring(0, contents.length()).equalsIgnoreCase(contents))
			{
				list.add(new DataNodeDialogObjectContentProposal(name, node));
			} 
			else if (contents.equalsIgnoreCase(name + "."))
				addFunctionsProposals(list, node, name);
		}
		
		// Children are visited even when the filter rejects their parent, so they can still be
		// proposed under the parent's path.
		for (AbstractDataNodeDialogObject child : node.getChildren())
			addContentProposal(child, name, list, contents);
	}
	
	private void addFunctionsProposals(List<IContentProposal> list, AbstractDataNodeDialogObject node, String name)
	{
		// Function proposals are offered only for leaf nodes, e.g. contents "$customer.name." on a
		// leaf gives "$customer.name.valueOf()" and five others, all with a null node.
		if (list != null && node.getChildren().size() == 0)
		{
			list.add(new DataNodeDialogObjectContentProposal(name + ".instanceCount()", null));	
			list.add(new DataNodeDialogObjectContentProposal(name + ".instanceIndex()", null));
			list.add(new DataNodeDialogObjectContentProposal(name + ".isEmpty()", null));
			list.add(new DataNodeDialogObjectContentProposal(name + ".name()", null));
			list.add(new DataNodeDialogObjectContentProposal(name + ".notEmpty()", null));
			list.add(new DataNodeDialogObjectContentProposal(name + ".valueOf()", null));
		}
	}
	
	private int calculateLevel(String name)
	{
		// Null text counts as level 0.
		if (name != null)
			return (int)name.chars().filter(c -> c == '.').count();
		else
			return 0;
	}
}
