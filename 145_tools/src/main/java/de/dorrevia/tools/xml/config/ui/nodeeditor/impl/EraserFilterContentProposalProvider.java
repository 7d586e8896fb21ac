/*
 * Offers the metadata proposals of its superclass plus eight filter keywords for eraser filter
 * expressions: the operators or, and, is, like, not and in and the literals true and false.
 * collectProposals first lets the superclass fill the list and then appends the keywords, each as
 * a generic proposal whose content and label are the same word.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.workbench.common.editor.contentassist.ContentProposal;
import de.dorrevia.mtext.workbench.common.editor.contentassist.MetadataContentProposalProvider;

import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;

/**
 * Extension of the MetadataContentProposalProvider class to add additional filter values specific to the
 * map of the eraser.
 */
public class EraserFilterContentProposalProvider extends MetadataContentProposalProvider
{
	// ---------- additional filter values 
	
    private static final String OR									= "or";
    private static final String AND									= "and";
    private static final String IS									= "is";
    private static final String LIKE								= "like";
    private static final String NOT									= "not";
    private static final String IN									= "in";
    private static final String TRUE								= "true";
    private static final String FALSE								= "false";
    

	// ---------- public methods

	public EraserFilterContentProposalProvider(boolean fillItems)
	{
		// fillItems is handed unchanged to the superclass.
		super(fillItems);
	}
	

	@Override
	protected void collectProposals(List<IContentProposal> list)
	{
		// Calling super first puts the keywords after the metadata proposals in the order below,
		// and the list is only appended to, never cleared here.
		super.collectProposals(list);
		
		list.add(new ContentProposal(OR, OR, ContentProposal.ContentProposalType.GENERIC));
		list.add(new ContentProposal(AND, AND, ContentProposal.ContentProposalType.GENERIC));
		list.add(new ContentProposal(IS, IS, ContentProposal.ContentProposalType.GENERIC));
		list.add(new ContentProposal(LIKE, LIKE, ContentProposal.ContentProposalType.GENERIC));
		list.add(new ContentProposal(NOT, NOT, ContentProposal.ContentProposalType.GENERIC));
		list.add(new ContentProposal(IN, IN, ContentProposal.ContentProposalType.GENERIC));
		list.add(new ContentProposal(TRUE, TRUE, ContentProposal.ContentProposalType.GENERIC));
		list.add(new ContentProposal(FALSE, FALSE, ContentProposal.ContentProposalType.GENERIC));
	}

	
	
}
