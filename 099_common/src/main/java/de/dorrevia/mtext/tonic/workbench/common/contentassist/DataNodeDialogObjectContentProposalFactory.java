package de.dorrevia.mtext.tonic.workbench.common.contentassist;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AbstractContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.IContentProposalProviderFactory;

/**
 * Content proposal provider factory for dialog objects referencing data nodes.
 */
public class DataNodeDialogObjectContentProposalFactory implements IContentProposalProviderFactory
{
	private DataNodeDialogObjectContainer mNodeContainer;
	private DataNodeDialogObjectFilter mFilter;
	
	/**
	 * Creates a new object of this class.
	 * 
	 * @param contentContainer the container object containing the data nodes as proposal content
	 * @param filter an optional instance of filter object that checks which data nodes shall be included
	 * 		in the proposals
	 */
	public DataNodeDialogObjectContentProposalFactory(DataNodeDialogObjectContainer contentContainer, DataNodeDialogObjectFilter filter)
	{
		mNodeContainer = contentContainer;
		mFilter = filter;
	}
	
	@Override
	public AbstractContentProposalProvider createContentProposalProvider(boolean filterProposals)
	{
		// Each call builds a new provider over the same container and filter.
		return new DataNodeDialogObjectContentProposalProvider(mNodeContainer, mFilter, filterProposals);
	}

	@Override
	public char[] getAutoActivationCharacters()
	{
		// Typing '$' opens the popup, matching the '$' that starts every data node proposal.
		return new char[]{'$'};
	}
}
