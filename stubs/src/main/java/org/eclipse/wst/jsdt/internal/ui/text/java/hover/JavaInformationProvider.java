/*
 * Stand-in for the information provider of JSDT UI's script editor (org.eclipse.wst.jsdt.ui, which
 * no registry serves): gives the information of the editor's hover for the word at the caret. The
 * hover is made when the provider is first asked and again whenever the perspective has changed.
 */
package org.eclipse.wst.jsdt.internal.ui.text.java.hover;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.information.IInformationProvider;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;

public class JavaInformationProvider implements IInformationProvider
{
    protected IEditorPart fEditor;
    protected String fCurrentPerspective;
    protected JavaTypeHover fImplementation;

    public JavaInformationProvider(IEditorPart editor)
    {
        fEditor = editor;
    }

    /**
     * Makes the hover anew when the active perspective has changed.
     */
    protected void update()
    {
        IWorkbenchPage page = fEditor == null || fEditor.getSite() == null ? null : fEditor.getSite().getPage();
        IPerspectiveDescriptor perspective = page == null ? null : page.getPerspective();
        if (perspective == null)
        {
            return;
        }
        String perspectiveId = perspective.getId();
        if (fCurrentPerspective == null || !fCurrentPerspective.equals(perspectiveId))
        {
            fCurrentPerspective = perspectiveId;
            fImplementation = new JavaTypeHover();
            fImplementation.setEditor(fEditor);
        }
    }

    public IRegion getSubject(ITextViewer textViewer, int offset)
    {
        update();
        return fImplementation == null ? null : fImplementation.getHoverRegion(textViewer, offset);
    }

    public String getInformation(ITextViewer textViewer, IRegion subject)
    {
        return fImplementation == null ? null : fImplementation.getHoverInfo(textViewer, subject);
    }
}
