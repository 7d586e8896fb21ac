/*
 * Stand-in for the doc comment completion processor of JSDT UI (org.eclipse.wst.jsdt.ui, which no
 * registry serves): proposes the doc comment tags after '@', else the words of the document.
 */
package org.eclipse.wst.jsdt.internal.ui.text.javadoc;

import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.ui.IEditorPart;
import org.eclipse.wst.jsdt.internal.ui.text.java.JavaCompletionProcessor;

public class JavadocCompletionProcessor extends JavaCompletionProcessor
{
    private static final String[] TAGS = { "@author", "@class", "@constructor", "@deprecated", "@example", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        "@param", "@private", "@return", "@returns", "@see", "@since", "@throws", "@type", "@version" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$

    public JavadocCompletionProcessor(IEditorPart editor, ContentAssistant assistant)
    {
        super(editor, assistant, "__java_javadoc"); //$NON-NLS-1$
    }

    @Override
    protected void addProposals(List<ICompletionProposal> result, IDocument document, String prefix, int offset)
    {
        if (prefix.startsWith("@")) //$NON-NLS-1$
        {
            for (String tag : TAGS)
            {
                if (tag.startsWith(prefix))
                {
                    result.add(new CompletionProposal(tag, offset - prefix.length(), prefix.length(), tag.length()));
                }
            }
        }
        else
        {
            super.addProposals(result, document, prefix, offset);
        }
    }

    @Override
    protected boolean isPrefixChar(char c)
    {
        return c == '@' || super.isPrefixChar(c);
    }
}
