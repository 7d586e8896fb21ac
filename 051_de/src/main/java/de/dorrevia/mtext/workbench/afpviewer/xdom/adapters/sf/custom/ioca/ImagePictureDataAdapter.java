/*
 * Shows the IOCA commands found in one Image Picture Data field. An IOCA stream may be split
 * across several such sibling fields, so it does not parse the field alone. It feeds the siblings
 * in document order into one appendable stream and one parser, and keeps only the commands
 * reported from this field onward. If input is still pending when this field ends, it adds an
 * unfinished-command marker.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ioca;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.internal.io.AppendableInputStream;
import de.dorrevia.mtext.afpbox.ioca.IOCAParser;
import de.dorrevia.mtext.afpbox.ioca.sf.ImagePictureData;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.EntryIOCAHandler;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;
import java.util.List;

public class ImagePictureDataAdapter extends AbstractParsedSFAdapter<ImagePictureData>
{
    /**
     * Kept after the constructor so the sibling walk can find this exact node by identity.
     */
    private final AFPLeafNode mLeafNode;

    public ImagePictureDataAdapter(AFPLeafNode leafNode) throws IOException
    {
        super(getParser(leafNode));
        mLeafNode = leafNode;
    }

    /**
     * Holds the entries collected for this field and whether a command was still incomplete at its
     * end.
     */
    private static class ParseResult
    {
        private final List<EntryIOCAHandler.EntryIOCA> mEntries;
        private final boolean mUnfinished;

        public ParseResult(final List<EntryIOCAHandler.EntryIOCA> entries, final boolean unfinished)
        {
            mEntries = entries;
            mUnfinished = unfinished;
        }

        public List<EntryIOCAHandler.EntryIOCA> getEntries() {
            return mEntries;
        }

        public boolean isUnfinished()
        {
            return mUnfinished;
        }
    }

    private ParseResult getParsedCurrentStructuredField()
    {
        final AppendableInputStream dataIn = new AppendableInputStream();
        final CustomIOCAHandler iocaHandler = new CustomIOCAHandler();
        final IOCAParser iocaParser = new IOCAParser(dataIn, iocaHandler);

        // The children of the parent include this node itself, so the walk covers the earlier
        // siblings, then this one.
        List<AFPNode> leafNodes = mLeafNode.getParent().getChildren();
        for (AFPNode ln : leafNodes) {

            // only Image Picture Data structured fields (type ID 0xD3EEFB)
            if (ln.getTypeID() != 0xD3EEFB) {
                continue;
            }

            AFPLeafNode ipdLeafNode = getLeafNode(ln);

            ImagePictureData ipd;
            try {
                ipd = getParser(ipdLeafNode);
            } catch (IOException e) {
                AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
                // A sibling that cannot be read is skipped; the walk goes on to this node.
                continue;
            }

            // The entries from earlier siblings are cleared, but the parser keeps its position. A
            // command that began in an earlier field and ends in this one is therefore still
            // reported here.
            if (ipdLeafNode == mLeafNode) {
                iocaHandler.getData().clear();
            }

            // Each field's bytes are appended to the shared stream, so parseAvailable resumes
            // exactly where the previous field stopped.
            dataIn.append(ipd.mIOCAData);
            try {
                iocaParser.parseAvailable();
            } catch (IOException e) {
                AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
            }

            // Stops after this node's data, so later siblings are never read. For siblings A, B
            // and C with this being B: A is parsed, the entries are cleared, B is parsed, and the
            // walk ends.
            if (ipdLeafNode == mLeafNode) {
                break;
            }
        }

        // checkEOF throws when bytes remain that do not form a complete command, and that marks
        // the result as unfinished.
        boolean unfinishedCommand = false;
        try {
            iocaParser.checkEOF();
        }
        catch (IOException e)
        {
            unfinishedCommand = true;
        }
        return new ParseResult(iocaHandler.getData(), unfinishedCommand);
    }

    private static ImagePictureData getParser(AFPLeafNode leafNode) throws IOException
    {
        return new ImagePictureData(new StructuredFieldAccessorFactory().build(leafNode));
    }

    @Override
    public void createProperties()
    {
        ParseResult parsed = getParsedCurrentStructuredField();
        IOCAValueAdapter iocaValueAdapter = new IOCAValueAdapter(parsed.getEntries());
        addProperty(iocaValueAdapter);
        // The marker goes through IOCAValueAdapter.addProperty so that the node's displayed count
        // includes it.
        if (parsed.isUnfinished()) {
            iocaValueAdapter.addProperty(new LeafProperty("sf.UnfinishedCommand", ""));
        }
    }
}
