/*
 * Stand-in for the source viewer of JSDT UI's script editor (org.eclipse.wst.jsdt.ui, which no
 * registry serves): a projection viewer with an overview ruler.
 */
package org.eclipse.wst.jsdt.internal.ui.javaeditor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Composite;

public class JavaSourceViewer extends ProjectionViewer
{
    /**
     * @param store the editor's preferences; the viewer takes the text widget's own font and
     *            colours, so it reads none of them
     */
    public JavaSourceViewer(Composite parent, IVerticalRuler verticalRuler, IOverviewRuler overviewRuler,
            boolean showAnnotationsOverview, int styles, IPreferenceStore store)
    {
        super(parent, verticalRuler, overviewRuler, showAnnotationsOverview, styles);
    }
}
