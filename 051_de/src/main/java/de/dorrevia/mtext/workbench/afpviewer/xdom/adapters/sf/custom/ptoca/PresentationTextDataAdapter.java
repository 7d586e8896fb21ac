/*
 * Shows the PTOCA commands of one Presentation Text Data structured field. A control sequence can
 * run across field boundaries, so every PTX sibling up to and including the current field is fed,
 * in child order, into one appendable stream that a single parser reads. Entries gathered before
 * the current field are cleared just before its bytes are appended. After that field the scan
 * stops, and checkEOF decides whether the field ends inside an incomplete command.
 * createProperties then shows the entries as a PTOCAValueAdapter, with a marker property when a
 * command was left unfinished.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ptoca;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.internal.io.AppendableInputStream;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAParser;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextData;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.EntryHandler;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.PTOCAValueAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

public class PresentationTextDataAdapter extends AbstractParsedSFAdapter<PresentationTextData> {
    /**
     * The field being shown; its parent's children are the siblings scanned in
     * getParsedCurrentStructuredField.
     */
    private final AFPLeafNode mLeafNode;

    public PresentationTextDataAdapter(AFPLeafNode leafNode) throws IOException {
        // The field is parsed in the constructor, so an unreadable field makes construction throw
        // IOException.
        super(getParser(leafNode));
        
        mLeafNode = leafNode;
    }
    
    private static class ParseResult {
        private final List<EntryHandler.Entry> mEntries;
        private final boolean mUnfinished;
        
        public ParseResult(List<EntryHandler.Entry> entries, boolean unfinished) {
            mEntries = entries;
            mUnfinished = unfinished;
        }

        public List<EntryHandler.Entry> getEntries() {
            return mEntries;
        }

        public boolean isUnfinished() {
            return mUnfinished;
        }
    }

    private ParseResult getParsedCurrentStructuredField() {
        // One stream serves all siblings, so bytes left over from one field are still there when
        // the next field's data is appended.
        AppendableInputStream dataIn = new AppendableInputStream();
        Charset charset = Charset.forName(AFPViewerPlugin.getPreferences().getOutlineCharset());
        CustomPTXHandler ptocaHandler = new CustomPTXHandler(charset);
        PTOCAParser ptocaParser = new PTOCAParser(dataIn, ptocaHandler);
        
        List<AFPNode> leafNodes = mLeafNode.getParent().getChildren();
        for (AFPNode ln : leafNodes) {
            // only Presentation Text Data structured fields (X'D3EE9B')
            if (ln.getTypeID() != 13889179) {
                continue;
            }
            // The unread parse result is not needed here; only the bytes of each sibling are used.
            AFPLeafNode leafNode = getLeafNode(ln);
            PresentationTextData ptx;
            try {
                ptx = getParser(leafNode);
            } catch (IOException e) {
                AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
                // An unreadable sibling is skipped; the scan goes on to the current field.
                continue;
            }
            // The clear happens before the current field is appended and parsed, so only entries
            // reported from here on stay in the list.
            if (leafNode == mLeafNode) {
                // Throw away PTX commands before the current structured field
                ptocaHandler.getData().clear();
            }
            dataIn.append(ptx.mPTOCAData);
            
            try {
                // A parse error is logged and the scan goes on; entries recorded before the error
                // are kept.
                ptocaParser.parseAvailable();
            } catch (IOException e) {
                AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
            }
            
            // Later siblings are never read, so the result depends only on this field and the ones
            // before it.
            if (leafNode == mLeafNode) {
                break;
            }
        }
        
        boolean unfinishedCommand = false;
        try {
            // Any IOException from checkEOF is taken to mean that the current field ends partway
            // through a command.
            ptocaParser.checkEOF();
        } catch (IOException e) {
            unfinishedCommand = true;
        }
        
        return new ParseResult(ptocaHandler.getData(), unfinishedCommand);
    }

    private static PresentationTextData getParser(AFPLeafNode leafNode) throws IOException {
        // Each call builds a new accessor and parses the field again, so siblings are parsed from
        // scratch on every scan.
        return new PresentationTextData(new StructuredFieldAccessorFactory().build(leafNode));
    }

    @Override
    public void createProperties() {
        // The whole sibling scan runs again each time properties are created.
        ParseResult parsed = getParsedCurrentStructuredField();
        PTOCAValueAdapter ptocaValueAdapter = new PTOCAValueAdapter(parsed.getEntries());
        addProperty(ptocaValueAdapter);
        
        if (parsed.isUnfinished()) {
            // TODO constant for property name
            ptocaValueAdapter.addProperty(new LeafProperty("sf.unfinishedCommand", ""));
        }
    }
}
