/*
 * Replays loading a whole document from its stored source characters. The constructor keeps the
 * characters, the reader settings and each embedded entry whose name starts with "/images/". Redo
 * clears the content and adds one empty section. It then restores those images and parses the
 * characters again with a new reader, reporting I/O failures rather than throwing them. Undo
 * clears the content and rebuilds it from the stored size code: 1 adds an empty section, 2 inserts
 * the initial content, and any other value leaves the document empty.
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

public class UndoLoadDocument extends AbstractUndoOperation {

    private static final int HUGE_OPERATION_LIMIT = 16656;

    /**
     * Holds the source as characters; the array is stored as passed, without a copy.
     */
    private final char[] mBytes;

    private final GlobalSettings mGlobalSettings;

    private final IResourceProvider mProvider;

    private final MTextDocumentReaderConfiguration mConfiguration;

    private final int mOriginalDocumentSize;

    private final ModelVisitor mVisitor;

    /**
     * Only entries whose names start with "/images/" are kept; other embedded entries are not
     * restored on redo.
     */
    private final Map<String, AbstractContentData> mEmbeddedEmages = new HashMap<String, AbstractContentData>();

    public UndoLoadDocument(boolean wasMTextSet, int size, char[] bytes, GlobalSettings globalSettings,
                            IResourceProvider provider,
                            MTextDocumentReaderConfiguration configuration, ModelVisitor visitor,
                            EmbeddedObjects embeddedObjects) {
        super(wasMTextSet);
        mOriginalDocumentSize = size;
        mBytes = bytes;
        mGlobalSettings = globalSettings;
        mProvider = provider;
        mConfiguration = configuration;
        mVisitor = visitor;

        // embeddedObjects must be non-null; its entries are read once, here.
        final Iterator<String> itEntryNames = embeddedObjects.getEntryNames();
        while (itEntryNames.hasNext()) {
            final String entryName = itEntryNames.next();
            if (entryName.startsWith("/images/")) {
                mEmbeddedEmages.put(entryName, embeddedObjects.getEntry(entryName));
            }
        }
    }

    @Override
    public void executeRedo(Document doc) {
        // Delete the whole content :
        doc.clearContent(true);

        // Add one empty section before reading the document :
        doc.addSection(0, new DocumentSection(doc, null, doc.getDefaultFont()));

        // Add all embedded images :
        for (Map.Entry<String, AbstractContentData> entry : mEmbeddedEmages.entrySet()) {
            // The images go in before parsing, because the SourceContent below reads from this
            // same embedded-object store.
            doc.getEmbeddedObjects().setEntry(entry.getKey(), entry.getValue());
        }

        // Load the document; read errors are only reported :
        final MTextFormattingDocumentReader initialContentReader = new MTextFormattingDocumentReader(mProvider,
                null, false, true, null, null, null);
        final ArrayList errors = new ArrayList();
        final CharArrayReader charReader = new CharArrayReader(mBytes);
        // Reset the debugger if available :
        IInternalDebugger debugger = mConfiguration.getDebugger();
        // The debugger is optional, so it is reset only when the configuration supplies one.
        if (debugger != null) {
            debugger.reset();
        }

        try {
            final SourceContent source = new SourceContent(charReader, doc.getEmbeddedObjects());
            initialContentReader.loadDocument(doc, mConfiguration, mGlobalSettings,
                    doc.getName(), source, errors, -1, mVisitor);
        } catch (UnsupportedEncodingException e) {
            Debug.reportException("Redo of load document failed. ", e);
        } catch (IOException e) {
            Debug.reportException("Redo of load document failed. ", e);
        }
    }

    @Override
    public void executeUndo(Document doc) {
        doc.clearContent(false);
        // Only codes 1 and 2 add content; other values leave the document cleared.
        switch (mOriginalDocumentSize) {
            case 1:
                doc.addSection(0, new DocumentSection(doc, null, doc.getDefaultFont()));
                break;
            case 2:
                doc.insertInitialContent(false);
                break;
        }
    }

    @Override
    public int internalGetUndoGroup() {
        return 0;
    }

    @Override
    public boolean isHuge() {
        // Size is measured in characters, so 16656 characters is not huge and 16657 is.
        if (mBytes.length > HUGE_OPERATION_LIMIT)
            return true;
        return false;
    }

}
