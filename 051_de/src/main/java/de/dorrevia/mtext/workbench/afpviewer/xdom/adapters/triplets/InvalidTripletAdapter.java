/*
 * Tree and property node for a triplet whose content could not be parsed. It lists the raw content
 * bytes and the parse error message as properties, and its tree label marks the triplet as bad
 * instead of showing a detail or hint.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets;

import de.dorrevia.mtext.afpbox.triplets.parsed.InvalidTriplet;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import org.eclipse.jface.viewers.StyledString;

public class InvalidTripletAdapter extends AbstractTripletAdapter{

	/**
	 * Holds the typed InvalidTriplet, because the raw superclass field gives no access to mContent
	 * or mException.
	 */
	private InvalidTriplet mInvalidTriplet;
	
	public InvalidTripletAdapter(InvalidTriplet parsedTriplet, TreeItem treeParent) {
		super(parsedTriplet, treeParent);
		mInvalidTriplet = parsedTriplet;
	}

	
	@Override
	public void createProperties() {
		mBuilder.add(new LeafProperty("invalidTriplet.mContent", new ByteArrayFormatter(mInvalidTriplet.mContent)));
		// Reads the exception message, so mException must be non-null when properties are built.
		mBuilder.add(new LeafProperty("invalidTriplet.error", mInvalidTriplet.mException.getMessage()));
	}

	@Override
	public StyledString getTreeItemName(LabelBuilder builder) {
	    int id = mInvalidTriplet.mTripletID;
	    return builder
	            .badTriplet(id, getTripletName(id), Messages.getXDomCustomString("unparsableTriplet.message"))
	            .build();
	}

}
