package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.ui.IErrorDialogProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * A clipboard object reader delivers a structured in memory representation of 
 * a clipboard object for some clipboard data (e.g. by reading an XML file from stream). 
 */
public abstract class ClipboardObjectReader
{   
    /**
     * Outcome of a load: whether the model must be refreshed, and the document position the
     * handler ended at.
     */
    public static class ReaderResult
    {
        private final boolean mModelRefreshNeeded;
        private final int mNewPosition;
        
        /**
         * Package-private, so only this package creates results.
         */
        ReaderResult(boolean modelRefreshNeeded, int newPosition)
        {
            mModelRefreshNeeded = modelRefreshNeeded;
            mNewPosition = newPosition;
        }
        
        public boolean isModelRefreshNeeded()
        {
            return mModelRefreshNeeded;
        }
        
        public int getNewPosition()
        {
            return mNewPosition;
        }
    }

    /***
     * Loads the clipboard data into document.
     */
    public ReaderResult loadIntoDocument(IErrorDialogProvider dialogProvider, FontManager fontManager, IResourceProvider resourceProvider, Document document, BarcodeEngine barcodeEngine,
                                         int position, ClipboardObject object, boolean checkSingletons, boolean dataNodeReferenceStrictMode, boolean undoable) 
         throws IOException
    {
        // All formats share this loading path; subclasses only supply readObjectFromStream. The
        // given position is where insertion starts.
        ClipboardObjectHandler handler = new ClipboardObjectHandler(dialogProvider, fontManager, resourceProvider, document, barcodeEngine, position, checkSingletons, dataNodeReferenceStrictMode, undoable);
        handler.handleObjectTree(object);
        return new ReaderResult(handler.isNeedModelRefresh(), handler.getPosition());
    }

    /**
     * Reads an object structure from a stream.
     */
    public abstract ClipboardObject readObjectFromStream(InputStream in) throws IOException;
}
