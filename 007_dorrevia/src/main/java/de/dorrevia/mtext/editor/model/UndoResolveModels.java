/*
 * Replays a load that resolved models into a document from stored character data. Redo empties the
 * whole document, removes signatures, and parses the saved characters again with a new reader.
 * Undo empties the whole document but puts its base folder back. Group id 0 matches none of the
 * named UndoManager constants.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class UndoResolveModels extends AbstractUndoOperation {

    private final char[] mBytes;
    private final GlobalSettings mGlobalSettings;
    private final IResourceProvider mProvider;
    private final MTextDocumentReaderConfiguration mConfiguration;
    private final boolean mResolveRecursively;
    private final ModelVisitor mVisitor;


    public UndoResolveModels(
        boolean inverse,
        char[] bytes,
        GlobalSettings aGlobalSettings,
        IResourceProvider provider,
        MTextDocumentReaderConfiguration configuration,
        boolean resolveRecursively,
        ModelVisitor visitor)
    {
        super(inverse);
        mBytes = bytes;
        mGlobalSettings = aGlobalSettings;
        mProvider = provider;
        mConfiguration = configuration;
        mResolveRecursively = resolveRecursively;
        mVisitor = visitor;
    }


    @Override
    public int internalGetUndoGroup() {
        return 0;
    }


    @Override
    public void executeRedo(Document document) {
        // The range 0 to getLength covers the whole document, so the resolve step starts from an
        // empty document.
        document.delete(false, 0, document.getLength(), true, false);
        document.removeSignatures(false);

        MTextFormattingDocumentReader reader = new MTextFormattingDocumentReader(
            mProvider, null, false, true, null, null, null);
        // A fresh reader over the saved array is built on every redo, so the same data can be
        // replayed any number of times.
        CharArrayReader input = new CharArrayReader(mBytes);

        try {
            reader.resolveModels(
                document, mConfiguration, mGlobalSettings, input, mResolveRecursively, false, mVisitor);
        } catch (UnsupportedEncodingException e) {
            Debug.reportException("Redo of load document failed. ", e);
        } catch (IOException e) {
            Debug.reportException("Redo of load document failed. ", e);
        }
    }


    @Override
    public void executeUndo(Document document) {
        // The base is captured before the delete and set again afterward, so it is the same after
        // undo whatever the delete does to it.
        FolderName base = document.getBase();
        document.delete(false, 0, document.getLength(), true, false);
        document.setBase(base);
    }


}
