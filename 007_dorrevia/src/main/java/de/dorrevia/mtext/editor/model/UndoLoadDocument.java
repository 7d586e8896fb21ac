/*
 * Takes back and replays loading a document from its source text. The constructor keeps the source
 * characters, the reader configuration, settings and visitor, and the embedded images the document
 * holds at that moment. Redo clears the document, adds an empty section, writes the saved images
 * back and runs a new MTextFormattingDocumentReader over the kept characters. Undo clears the
 * document and rebuilds a minimal content, chosen by the recorded size value.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.content.AbstractContentData;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * UndoOperation for support of undo LoadDocumentOperation.
 */
public class UndoLoadDocument extends AbstractUndoOperation
{
    //-----------------------------------------------------------------------
	private static final int HUGE_OPERATION_LIMIT = 16656;
	
	private final char[] mBytes;
	private final GlobalSettings mGlobalSettings;
	private final IResourceProvider mProvider;
	private final MTextDocumentReaderConfiguration mConfiguration;
	private final int mOriginalDocumentSize;
	private final ModelVisitor mVisitor;
	/**
	 * Filled in the constructor with only the embedded entries whose names start with /images/,
	 * keyed by entry name.
	 */
	private final Map<String, AbstractContentData> mEmbeddedEmages = new HashMap<>();

    //-----------------------------------------------------------------------
    public UndoLoadDocument(boolean inverse, int originalDocumentSize, char[] bytes,
	                        GlobalSettings globalSettings, IResourceProvider provider,
	                        MTextDocumentReaderConfiguration configuration,
	                        ModelVisitor visitor,
	                        EmbeddedObjects embeddedObjects)
    {
        super(inverse);
		mOriginalDocumentSize = originalDocumentSize;

		mBytes = bytes; // we assume we can copy the reference
		mGlobalSettings = globalSettings;
		mProvider = provider;
		mConfiguration = configuration;
		mVisitor = visitor;
		
		// keep the embedded images used in the current document
		final Iterator<String> entryNames = embeddedObjects.getEntryNames();
		while(entryNames.hasNext())
		{
			final String entry = entryNames.next();
			// A prefix match: an entry named /images/logo.png is kept, while /fonts/a.ttf is not.
			if(entry.startsWith("/images/"))
				mEmbeddedEmages.put(entry, embeddedObjects.getEntry(entry));
		}
    }

	//-----------------------------------------------------------------------
	// executeRedo method
	@Override
	public void executeRedo(Document document)
	{        
		document.clearContent(true);
		
		// After the clear, a new DocumentSection with the document's default font is added at
		// index 0 before reading starts.
		document.addSection(0, new DocumentSection(document, null, document.getDefaultFont()));

		// add images from current document
		for(Map.Entry<String, AbstractContentData> entry : mEmbeddedEmages.entrySet())
			document.getEmbeddedObjects().setEntry(entry.getKey(), entry.getValue());
		
		// A new reader is built on every redo; of its arguments, only the resource provider comes
		// from this object.
		final MTextFormattingDocumentReader reader = new MTextFormattingDocumentReader(mProvider,
		                                                                              null,
		                                                                              false, true, null,
		                                                                              null, null);
		final ArrayList errors = new ArrayList<>();
		final CharArrayReader input = new CharArrayReader(mBytes);
		// The configured debugger, if there is one, is reset before the load starts.
		final IInternalDebugger debugger = mConfiguration.getDebugger();
		if(debugger != null)
			debugger.reset();
		// SourceContent reads from the kept characters and from document.getEmbeddedObjects(),
		// into which the saved images were just written back.
		try
		{
			reader.loadDocument(document, mConfiguration, mGlobalSettings, document.getName(),
		                        new SourceContent(input, document.getEmbeddedObjects()),
								errors, -1, mVisitor);
		}
		catch(UnsupportedEncodingException e)
		{
			// Encoding and I/O failures are both reported and not rethrown, so redo returns
			// normally even after a failed load.
			Debug.reportException("Redo of load document failed. ", e);
		}
		catch(IOException e)
		{
			Debug.reportException("Redo of load document failed. ", e);
		}
	}

    //-----------------------------------------------------------------------
    // executeUndo method
    @Override
    public void executeUndo(Document document)
    {
		// restore the content the document had before loading
        document.clearContent(false);
        // Only the values 1 and 2 add content back: 1 adds a single empty section with the default
        // font, and 2 runs insertInitialContent. Any other value leaves the document as
        // clearContent left it.
        switch(mOriginalDocumentSize)
        {
	        case 1:
            	document.addSection(0, new DocumentSection(document, null, document.getDefaultFont()));
                break;

            case 2:
                document.insertInitialContent(false);
                break;
        }
    }
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int internalGetUndoGroup()
	{
		return 0;
	}

	//-----------------------------------------------------------------------
	@Override
	public boolean isHuge()
	{
		// consider huge if the document source is longer than the limit
		return mBytes.length > HUGE_OPERATION_LIMIT;
	}
}
