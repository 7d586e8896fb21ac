/*
 * Stand-in for the JSDT editor's marker annotation type (org.eclipse.wst.jsdt.ui, not served by any
 * Maven registry). Only its type is used: without the JSDT editor no such annotation is created.
 */
package org.eclipse.wst.jsdt.internal.ui.javaeditor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.texteditor.MarkerAnnotation;

public abstract class JavaMarkerAnnotation extends MarkerAnnotation
{
    protected JavaMarkerAnnotation(IMarker marker)
    {
        super(marker);
    }
}
