/*
 * Wraps the raw bytes of one GOCA entry as a single hex dump property labelled "goca.text".
 * Nothing is added when hasData reports no bytes. GOCAValueAdapter creates one of these for every
 * entry it lists.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.goca;

import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ByteArrayEntryAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;

public class GOCADataAdapter extends ByteArrayEntryAdapter {
	/**
	 * Constructor
	 * @param data the byte data
	 */
	public GOCADataAdapter(byte[] data) {
		super(data);
	}

	@Override
	public String getPropertyName() {
		return "goca.data";
	}

	@Override
	public String getPropertyValue() {
		// No summary value is given; the bytes appear only through the hex dump built in
		// createProperties.
		return null;
	}

	@Override
	public boolean addPropertiesToParent() {
		return true;
	}
	
	@Override
	public void createProperties() {
		// Entries without a payload, such as orders recorded with null data, get no hex dump row.
		if (hasData()) {
			mBuilder.add(new HexDumpLeafProperty("goca.text", 
				new ByteArrayFormatter(mData)));
		}
	}
}
