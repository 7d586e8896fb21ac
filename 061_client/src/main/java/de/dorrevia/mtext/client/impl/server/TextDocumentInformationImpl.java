/*
 * Exposes the metadata of a text document. The base document-information class keeps the header,
 * folder, printout records and defaults, while this subclass reports the DOCUMENT resource type
 * and wraps the raw printout records for API callers.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.PrintoutInformation;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.TextDocumentInformation;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.ArrayList;

public class TextDocumentInformationImpl extends DocumentInformationImpl implements TextDocumentInformation
{
    public TextDocumentInformationImpl(MTextImpl mtext, FolderImpl folder, 
                                       TaskResultDocHeader data, PrintoutInfo[] printout, 
                                       DocumentImpl document, DocumentInformationImpl defaults)
    {
        super(mtext, folder, data, printout, document, defaults);
    }

    @Override
    protected ResourceType getNativeResourceType() 
    {
        return ResourceType.DOCUMENT;
    }

    /**
     * Builds a new list on every call, with one PrintoutInformationImpl per stored PrintoutInfo in
     * the same order. The raw cast adapts the untyped iterator implementation to the generic
     * interface.
     */
    public ReadOnlyListIterator<PrintoutInformation> getPrintoutInformation()
    {
        ArrayList<PrintoutInformation> result = new ArrayList<PrintoutInformation>();
        for (PrintoutInfo p : getPrintoutInfo())
        {
            result.add(new PrintoutInformationImpl(p));
        }
        return (ReadOnlyListIterator) new ReadOnlyListIteratorImpl(result.listIterator());
    }
}
