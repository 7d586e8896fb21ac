/*
 * Stand-in for the content assist invocation context of JSDT UI (org.eclipse.wst.jsdt.ui, which no
 * registry serves): the viewer and the offset at which proposals are asked for.
 */
package org.eclipse.wst.jsdt.ui.text.java;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

public class ContentAssistInvocationContext
{
    private final ITextViewer fViewer;
    private final int fOffset;

    public ContentAssistInvocationContext(ITextViewer viewer, int offset)
    {
        fViewer = viewer;
        fOffset = offset;
    }

    public ITextViewer getViewer()
    {
        return fViewer;
    }

    public int getInvocationOffset()
    {
        return fOffset;
    }

    public IDocument getDocument()
    {
        return fViewer == null ? null : fViewer.getDocument();
    }
}
