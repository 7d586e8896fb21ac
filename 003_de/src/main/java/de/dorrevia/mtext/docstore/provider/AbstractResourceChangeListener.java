package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;

/**
 * Implements a convenience class for clients which need to listen only to single changes. Clients deriving from this
 * base implementation do not need to consider lists of changes and just have to implement
 * {@link #resourceChanged(DocumentName)}.
 */
public abstract class AbstractResourceChangeListener implements IResourceChangeListener
{
    @Override
    public abstract void resourceChanged(DocumentName documentName);

    @Override
    public void resourceChanged(DocumentName[] resourceDocumentNames)
    {
        // Each name is forwarded in array order to the single-name overload. A null array throws
        // NullPointerException before any callback runs.
        for (DocumentName resourceName : resourceDocumentNames)
        {
            this.resourceChanged(resourceName);
        }
    }
}
