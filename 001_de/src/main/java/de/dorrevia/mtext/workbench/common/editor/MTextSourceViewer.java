/*
 * A projection viewer for MText source that installs its own text widget, keeps its configuration
 * so the configuration's property-change listener can be removed again, exposes the reconciler
 * directly and through getAdapter, and offers text hovers only under the Ctrl key. configure must
 * run before unconfigure, because mConfiguration is assigned only in configure.
 */
package de.dorrevia.mtext.workbench.common.editor;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

/**
 * Viewer for the MText source text editor.
 */
public class MTextSourceViewer extends ProjectionViewer implements IAdaptable
{
    /**
     * MTextSourceViewerConfiguration
     */
    private MTextSourceViewerConfiguration mConfiguration;
    
    /**
     * Creates a new MTextSourceViewer.
     * @param parent                Parent
     * @param ruler                 Ruler
     * @param overviewRuler         Overview ruler
     * @param showsAnnotationOverview Show annotation overview?
     * @param styles                Styles
     */
    public MTextSourceViewer(Composite parent, IVerticalRuler ruler,
            IOverviewRuler overviewRuler, boolean showsAnnotationOverview,
            int styles)
    {
        super(parent, ruler, overviewRuler, showsAnnotationOverview, styles);
    }

    protected StyledText createTextWidget(Composite parent, int styles)
    {
        final StyledText result = new IndentedStyledText(parent, styles) {
            // Starts at -1 so that the first caret placement is never treated as a repeat.
            private int mPrevOffset = -1;
            @Override
            public void setCaretOffset(int offset)
            {
                super.setCaretOffset(offset);
                final int lineNumber = getLineAtOffset(offset);
                final int lineOffset = getOffsetAtLine(lineNumber);
                if (lineOffset == offset)
                {
                    // The horizontal scroll resets only when the caret lands on the same line
                    // start twice in a row. For example, setting offset 40 (a line start) records
                    // 40, and setting 40 again scrolls back to column 0.
                    if (mPrevOffset == offset)
                    {
                        setHorizontalIndex(0);
                    }
                }
                mPrevOffset = offset;
            }
        };

        return result;
    }

    /**
     * Returns the reconciler of this viewer.
     */
    public IReconciler getReconciler()
    {
        return fReconciler;
    }

    /*
     * @see TextViewer#unconfigure()
     */
    public void unconfigure()
    {
        // Relies on configure having run first, since mConfiguration is set nowhere else.
        mConfiguration.removePropertyChangeListener();
        super.unconfigure();
    }

    /*
     * @see TextViewer#configure(SourceViewerConfiguration)
     */
    public void configure(final SourceViewerConfiguration configuration)
    {
        // The cast requires an MTextSourceViewerConfiguration; any other configuration throws
        // ClassCastException before super.configure is reached.
        mConfiguration = (MTextSourceViewerConfiguration)configuration;
        super.configure(configuration);
    }

    /* 
     * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
     */
    public Object getAdapter(Class adapter)
    {
        // Only the reconciler is offered; every other adapter type yields null.
        if (IReconciler.class.equals(adapter))
            return fReconciler;
        return null;
    }

    /* 
     * @see org.eclipse.jface.text.TextViewer#getTextHover(int, int)
     */
    protected ITextHover getTextHover(int offset, int stateMask)
    {
        // hover only while the Ctrl key is held
        if (SWT.CTRL != stateMask)
            return null;    
        // Reached only when the mask is exactly Ctrl, so Ctrl held together with Shift still shows
        // no hover.
        return super.getTextHover(offset, stateMask);
    }
}
