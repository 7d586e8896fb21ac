package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SourceSnippet;

import java.util.HashMap;

/**
 * Page of a form. Its snippet is recomputed from its children whenever they change or the page is
 * updated.
 */
public class FormPageSyntax extends ComplexMTextSyntax
{
    /**
     * Create the element inside the given source code.
     */
    public FormPageSyntax(ISyntaxElement parent, ISourceCode sourceCode)
    {
        super(parent, sourceCode);
    }

    /**
     * Create the element inside the given snippet.
     */
    public FormPageSyntax(ISyntaxElement parent, ISourceSnippet snippet)
    {
        super(parent, snippet);
    }

    /**
     * Return the position of the top of the page in the form in our coordinate system.
     */
    public int getPageTop()
    {
        return mPageTop;
    }

    /**
     * Set the position of the top of the page in the form in our coordinate system.
     */
    public void setPageTop(int pageTop)
    {
        mPageTop = pageTop;
    }

    public void setPageBoundaries(Rectangle pageBoundaries)
    {
        mPageBoundaries = pageBoundaries;
    }

    public Rectangle getPageBoundaries()
    {
        return mPageBoundaries;
    }

    /**
     * Adjust our code interval in the source code so that all our children are covered.
     */
    protected void childAdded(ISyntaxElement command)
    {
        super.childAdded(command);
        updateSnippet();
    }

    /**
     * Adjust our code interval in the source code so that all our children are covered.
     */
    protected void childRemoved(ISyntaxElement command)
    {
        super.childRemoved(command);
        updateSnippet();
    }

    /**
     * Adjust our code interval in the source code so that all our children are covered.
     */
    private void updateSnippet()
    {
        // The snippet is rebuilt from scratch, so removed children no longer widen it. With no
        // children it is an empty snippet over the source code.
        ISourceSnippet snippet = new SourceSnippet(getSourceCode());
        for (int index = 0; index < getChildCount(); index++)
        {
            ISyntaxElement element = getChild(index);
            snippet.add(element.getSnippet());
        }
        setSnippet(snippet);
    }

    public void update(HashMap context)
    {
        // Order matters: children update first, the snippet then covers their new lines, and
        // finally each atom rewrites its source.
        super.update(context);
        updateSnippet();
        updateSource(new HashMap(), this);
    }

    private void updateSource(HashMap context, ISyntaxElement e)
    {
        // Non-atoms are only traversed; source is rewritten for atoms alone.
        if (!(e instanceof AtomMTextSyntax))
        {
            for (int i = 0; i < e.getChildCount(); i++)
            {
                ISyntaxElement child = e.getChild(i);
                updateSource(context, child);
            }
            return;
        }

        AtomMTextSyntax atom = (AtomMTextSyntax)e;
        // Every atom on the page receives the same context map and the same key.
        atom.updateSourceCode(context, "FormPage.Order");
    }

    private ISyntaxElement findElementById(ISyntaxElement root, String id)
    {
        // A null root or an empty id never matches.
        if (root == null || StringUtilities.isEmpty(id))
            return null;

        if (root instanceof IIdentifiableSyntax)
        {
            // Comparison ignores case and does not generate ids. The search is depth-first, the
            // root is checked first, and the first match wins.
            if (id.equalsIgnoreCase(((IIdentifiableSyntax)root).getId(false)))
                return root;
        }

        for (int i = 0; i < root.getChildCount(); i++)
        {
            ISyntaxElement result = findElementById(root.getChild(i), id);
            if (result != null)
                return result;
        }

        return null;
    }

    public ISyntaxElement findElementById(String id)
    {
        return findElementById(this, id);
    }

    public void forceGenerateElementIds()
    {
        forceGenerateElementIds(this);
    }

    private void forceGenerateElementIds(ISyntaxElement root)
    {
        if (root == null)
            return;

        if (root instanceof IIdentifiableSyntax)
        {
            IIdentifiableSyntax idSyntax = (IIdentifiableSyntax)root;
            // Called only for its side effect of assigning ids to unnamed elements; the returned
            // id is discarded.
            idSyntax.getId(true);
        }

        for (int i = 0; i < root.getChildCount(); i++)
        {
            forceGenerateElementIds(root.getChild(i));
        }
    }

    private int mPageTop;
    private Rectangle mPageBoundaries;
}
