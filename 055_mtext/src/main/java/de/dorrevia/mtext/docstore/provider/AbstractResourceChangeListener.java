/*
 * Lets a listener implement only the single-name resourceChanged; the array form calls it once per
 * name, in array order.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;

abstract public class AbstractResourceChangeListener implements
        IResourceChangeListener
{
    abstract public void resourceChanged(DocumentName resourceName);

    @Override
    public void resourceChanged(DocumentName[] resourceNames)
    {
        for (DocumentName resourceName : resourceNames)
        {
            resourceChanged(resourceName);
        }
    }
}
