/*
 * Specialises the document info list for project resources. Each server header becomes a
 * ResourceInformationImpl, the list covers all document types, and sorting uses the current
 * principal's locale. Both document-info iterators are overridden to return nothing. The entries
 * are therefore reachable only through the base list's other accessors, such as the getIterator
 * that the project folder uses.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.client.impl.server.AbstractResourceInformationImpl;
import de.dorrevia.mtext.client.impl.server.DocumentInfoList;
import de.dorrevia.mtext.client.impl.server.FolderImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.docstore.model.DocumentType;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.util.misc.ProgressListener;

import java.util.Collections;
import java.util.ListIterator;
import java.util.Locale;

public class ResourceInformationList extends DocumentInfoList {

    /**
     * Short form without progress listener, fetch size or sort settings, passed straight to the
     * base constructor.
     */
    protected ResourceInformationList(MTextImpl mtext, FolderImpl folder, int listType)
            throws MTextInstanceClosedException, MTextCommunicationException {
        super(mtext, folder, listType);
    }

    /**
     * Constructs a new resource list for the given folder.
     *
     * @param mtext
     *            the associated mtext instance
     * @param listType
     *            the type of resources to include in this list
     * @param progress
     *            the progress indicator to use
     */
    public ResourceInformationList(MTextImpl mtext, FolderImpl folder, ProgressListener progress, int listType,
            int fetchSize, int sortBy, boolean isAscending) throws MTextInstanceClosedException,
            MTextCommunicationException {
        super(mtext, folder, progress, listType, fetchSize, sortBy, isAscending);
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.client.impl.server.DocumentInfoList#getResourceByType(de.dorrevia.mtext.client.impl.server.MTextImpl, de.dorrevia.mtext.client.impl.server.FolderImpl, int, de.dorrevia.mtext.clientserver.TaskResultDocHeader)
     */
    @Override
    protected AbstractResourceInformationImpl getResourceByType(MTextImpl mtext, FolderImpl folder, int listType,
            TaskResultDocHeader header) {
        // The list type argument is ignored, so every header becomes a ResourceInformationImpl
        // whatever its type.
        return new ResourceInformationImpl(mtext, folder, header);
    }

    @Override
    protected Locale getListLocale(MTextImpl mtext) {
        // Takes the locale from the principal of the given mtext instance, not from the system
        // default.
        return mtext.getPrincipalLocale();
    }

    @Override
    protected DocumentType getListType() {
        return DocumentType.ALL;
    }

    @Override
    public ListIterator<IDocumentInformation> getDocumentInfoIterator() {
        // Both overloads return an empty iterator, whatever startFrom is, so callers using the
        // document-info view see no entries.
        return Collections.EMPTY_LIST.listIterator();
    }

    @Override
    public ListIterator<IDocumentInformation> getDocumentInfoIterator(int startFrom) {
        return Collections.EMPTY_LIST.listIterator();
    }

}
