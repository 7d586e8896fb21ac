/*
 * Presents a GOCA byte stream in the viewer as a list of drawing orders. Either constructor wraps
 * its source in a GOCAParser that reports to a new GOCAHandlerImpl; the byte-array constructor
 * wraps it in a ByteArrayInputStream first. createProperties calls parse, which runs
 * parseAvailable and then adds one EntryAdapter per recorded entry, each paired with a
 * GOCADataAdapter for that entry's bytes. An IOException is logged, and the adapters added before
 * it stay in place.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.goca;

import de.dorrevia.mtext.afpbox.goca.GOCAParser;
import de.dorrevia.mtext.afpbox.internal.io.AppendableInputStream;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.EntryAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.EntryHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class GOCAValueAdapter extends AdapterWithProperties {
	private final GOCAHandlerImpl mGOCAHandler;
	/**
	 * Set only by the stream constructor and left null when the adapter is built from a byte
	 * array; the parser holds the stream it reads either way.
	 */
	private AppendableInputStream mAppendableInputStream;
	private final GOCAParser mGOCAParser;
	
	/**
	 * Constructor
	 * @param data the byte data
	 */
	public GOCAValueAdapter(byte[] data) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
				
		this.mGOCAHandler = new GOCAHandlerImpl();
		this.mGOCAParser = new GOCAParser(bais, mGOCAHandler);
	}
	
	public GOCAValueAdapter(AppendableInputStream appendableInputStream) {
		this.mAppendableInputStream = appendableInputStream;
		this.mGOCAHandler = new GOCAHandlerImpl();
		this.mGOCAParser = new GOCAParser(mAppendableInputStream, mGOCAHandler);
	}
		
	public void parse() {
		try {
			// parseAvailable runs before the loop, so the handler's entries exist by the time they
			// are wrapped.
			mGOCAParser.parseAvailable();
			
			for (EntryHandler.Entry entry : mGOCAHandler.getData()) {
				mBuilder.add(new EntryAdapter(entry, new GOCADataAdapter(entry.getData())));
			}
		} catch (IOException e) {
			AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
		}
	}

	@Override
	public String getPropertyName() {
		return Messages.getXDomCustomString("goca.title");
	}

	@Override
	public String getPropertyValue() {
		// Counts the handler's entries, which parse fills, so a value read before createProperties
		// runs reflects only what has been parsed by then.
		return formatSize(mGOCAHandler.getData().size());
	}

	@Override
	public boolean addPropertiesToParent() {
		return false;
	}
	
	@Override
	public void createProperties() {
		parse();
	}
}
