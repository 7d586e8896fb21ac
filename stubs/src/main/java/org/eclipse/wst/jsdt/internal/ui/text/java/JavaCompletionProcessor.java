/*
 * Stand-in for the completion processor of JSDT UI's script editor (org.eclipse.wst.jsdt.ui,
 * which no registry serves), as used for comment and string partitions: proposes the words of
 * the document that start with the word before the caret.
 */
package org.eclipse.wst.jsdt.internal.ui.text.java;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.ui.IEditorPart;
import org.eclipse.wst.jsdt.ui.text.java.ContentAssistInvocationContext;

public class JavaCompletionProcessor implements IContentAssistProcessor
{
    private String fErrorMessage;

    /**
     * @param editor the editor the processor works in
     * @param assistant the assistant the processor is registered with
     * @param partition the document partition the processor serves; words are proposed in every
     *            partition alike
     */
    public JavaCompletionProcessor(IEditorPart editor, ContentAssistant assistant, String partition)
    {
    }

    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset)
    {
        fErrorMessage = null;
        IDocument document = viewer.getDocument();
        try
        {
            String prefix = getPrefix(document, offset);
            List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
            addProposals(result, document, prefix, offset);
            result = filterAndSortProposals(result, new NullProgressMonitor(), new ContentAssistInvocationContext(viewer, offset));
            if (result.isEmpty())
            {
                fErrorMessage = "No completions available."; //$NON-NLS-1$
            }
            return result.toArray(new ICompletionProposal[result.size()]);
        }
        catch (BadLocationException e)
        {
            fErrorMessage = e.getLocalizedMessage();
            return new ICompletionProposal[0];
        }
    }

    /**
     * Adds a proposal for every other word of the document that starts with the prefix.
     */
    protected void addProposals(List<ICompletionProposal> result, IDocument document, String prefix, int offset)
    {
        if (prefix.length() == 0)
        {
            return;
        }
        Set<String> words = new TreeSet<String>();
        String text = document.get();
        int start = -1;
        for (int i = 0; i <= text.length(); i++)
        {
            boolean part = i < text.length() && Character.isJavaIdentifierPart(text.charAt(i));
            if (part && start < 0)
            {
                start = i;
            }
            else if (!part && start >= 0)
            {
                // The word being typed is not proposed to itself.
                String word = text.substring(start, i);
                if (i != offset && word.startsWith(prefix) && word.length() > prefix.length())
                {
                    words.add(word);
                }
                start = -1;
            }
        }
        for (String word : words)
        {
            result.add(new CompletionProposal(word, offset - prefix.length(), prefix.length(), word.length()));
        }
    }

    /**
     * @return the proposals as they are shown; here in the order they were added, which is sorted
     */
    @SuppressWarnings("rawtypes")
    protected List filterAndSortProposals(List proposals, IProgressMonitor monitor, ContentAssistInvocationContext context)
    {
        return proposals;
    }

    /**
     * @return the identifier characters right before the offset
     */
    protected String getPrefix(IDocument document, int offset) throws BadLocationException
    {
        int start = offset;
        while (start > 0 && isPrefixChar(document.getChar(start - 1)))
        {
            start--;
        }
        return document.get(start, offset - start);
    }

    protected boolean isPrefixChar(char c)
    {
        return Character.isJavaIdentifierPart(c);
    }

    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset)
    {
        return null;
    }

    public char[] getCompletionProposalAutoActivationCharacters()
    {
        return null;
    }

    public char[] getContextInformationAutoActivationCharacters()
    {
        return null;
    }

    public String getErrorMessage()
    {
        return fErrorMessage;
    }

    public IContextInformationValidator getContextInformationValidator()
    {
        return null;
    }
}
