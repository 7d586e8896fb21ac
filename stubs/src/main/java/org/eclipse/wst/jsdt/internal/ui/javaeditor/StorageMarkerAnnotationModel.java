/*
 * Stand-in for the marker annotation model of JSDT UI (org.eclipse.wst.jsdt.ui, which no registry
 * serves) for a document that is not read from the resource whose markers it shows: the markers
 * of that resource, as the editors' resource marker model keeps them.
 */
package org.eclipse.wst.jsdt.internal.ui.javaeditor;

import org.eclipse.core.resources.IResource;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

public class StorageMarkerAnnotationModel extends ResourceMarkerAnnotationModel
{
    public StorageMarkerAnnotationModel(IResource markerResource)
    {
        super(markerResource);
    }
}
