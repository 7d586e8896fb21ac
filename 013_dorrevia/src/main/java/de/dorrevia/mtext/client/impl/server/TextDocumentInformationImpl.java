/*
 * Document information for text documents: reports DOCUMENT as the native resource type and
 * exposes the stored printout records as PrintoutInformation objects.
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

/**
 * Implementation of the text document information data interface
 */
public class TextDocumentInformationImpl extends DocumentInformationImpl implements TextDocumentInformation
{
    public TextDocumentInformationImpl(MTextImpl mtext, FolderImpl folder, TaskResultDocHeader data,
            PrintoutInfo[] printout, DocumentImpl document, DocumentInformationImpl baseDocInfo)
    {
        super(mtext, folder, data, printout, document, baseDocInfo);
    }

    @Override
    protected ResourceType getNativeResourceType()
    {
        return ResourceType.DOCUMENT;
    }

    /**
     * Builds a new list on each call, with one PrintoutInformationImpl per printout record in
     * array order; a null array would throw NullPointerException in the loop.
     */
    public ReadOnlyListIterator<PrintoutInformation> getPrintoutInformation()
    {
        ArrayList<PrintoutInformation> result = new ArrayList<>();
        PrintoutInfo p[] = getPrintoutInfo();
        for (PrintoutInfo element : p)
        {
            result.add(new PrintoutInformationImpl(element));
        }
        return new ReadOnlyListIteratorImpl<PrintoutInformation>(result.listIterator());
    }

}
