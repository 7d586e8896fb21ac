/*
 * Stand-in for the hover of JSDT UI's script editor (org.eclipse.wst.jsdt.ui, which no registry
 * serves): names the script elements that the word under the mouse refers to, as JSDT core's code
 * select finds them in the script of the editor's input.
 */
package org.eclipse.wst.jsdt.internal.ui.text.java.hover;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.wst.jsdt.core.ICodeAssist;
import org.eclipse.wst.jsdt.core.IJavaScriptElement;
import org.eclipse.wst.jsdt.core.JavaScriptModelException;
import org.eclipse.wst.jsdt.ui.JavaScriptUI;

public class JavaTypeHover implements ITextHover
{
    private IEditorPart fEditor;

    public void setEditor(IEditorPart editor)
    {
        fEditor = editor;
    }

    public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion)
    {
        if (fEditor == null || hoverRegion == null)
        {
            return null;
        }
        IJavaScriptElement script = JavaScriptUI.getEditorInputJavaElement(fEditor.getEditorInput());
        if (!(script instanceof ICodeAssist))
        {
            return null;
        }
        try
        {
            IJavaScriptElement[] elements = ((ICodeAssist) script).codeSelect(hoverRegion.getOffset(), hoverRegion.getLength());
            StringBuilder info = new StringBuilder();
            for (IJavaScriptElement element : elements)
            {
                if (info.length() > 0)
                {
                    info.append('\n');
                }
                info.append(element.getElementName());
                IJavaScriptElement parent = element.getParent();
                if (parent != null && parent.getElementName().length() > 0)
                {
                    info.append(" - ").append(parent.getElementName()); //$NON-NLS-1$
                }
            }
            return info.length() > 0 ? info.toString() : null;
        }
        catch (JavaScriptModelException e)
        {
            return null;
        }
    }

    /**
     * @return the identifier at the offset, or an empty region there
     */
    public IRegion getHoverRegion(ITextViewer textViewer, int offset)
    {
        IDocument document = textViewer.getDocument();
        try
        {
            int start = offset;
            while (start > 0 && Character.isJavaIdentifierPart(document.getChar(start - 1)))
            {
                start--;
            }
            int end = offset;
            while (end < document.getLength() && Character.isJavaIdentifierPart(document.getChar(end)))
            {
                end++;
            }
            return new Region(start, end - start);
        }
        catch (BadLocationException e)
        {
            return new Region(offset, 0);
        }
    }
}
