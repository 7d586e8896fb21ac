/*
 * Provides content assist for a script: each computeCompletionProposals call collects JSDT
 * completion proposals for the context's script, filters them, ranks them and turns them into
 * JFace proposals. Proposals are computed against the editor document's current text, not the
 * saved script. An optional validator decides which proposals are shown, what they display and how
 * they rank. The outcome of the last call is kept in a message field that getErrorMessage returns.
 * The validator and auto-activation characters are set through setters and may stay null.
 */
package de.dorrevia.mtext.workbench.common.editor.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.wst.jsdt.core.CompletionProposal;
import org.eclipse.wst.jsdt.core.CompletionRequestor;
import org.eclipse.wst.jsdt.core.IJavaScriptUnit;
import org.eclipse.wst.jsdt.core.ITypeRoot;
import org.eclipse.wst.jsdt.core.JavaScriptModelException;
import org.eclipse.wst.jsdt.debug.internal.ui.source.contentassist.ScriptContext;

/**
 * Content assist of the script editors: asks JSDT's code completion for the proposals at the caret
 * of the script of its context and lets an {@link ICompletionProposalValidator} suppress them,
 * rename them and rank them.
 */
public class JSContentAssistProcessor implements IContentAssistProcessor
{
    private final ScriptContext mContext;

    /**
     * Optional; while null, every non-empty proposal is kept with JSDT's own completion text and
     * relevance.
     */
    private ICompletionProposalValidator mValidator;

    /**
     * Null until the setter is called; returned unchanged, with no copy made.
     */
    private char[] mAutoActivationCharacters;

    /**
     * Reset to null at the start of each computation, then set when there is no script, completion
     * fails, or nothing is proposed.
     */
    private String mErrorMessage;

    /**
     * @param context the script in which the proposals are computed
     */
    public JSContentAssistProcessor(ScriptContext context)
    {
        mContext = context;
    }

    public void setCompletionProposalValidator(ICompletionProposalValidator validator)
    {
        mValidator = validator;
    }

    public void setCompletionProposalAutoActivationCharacters(char[] characters)
    {
        mAutoActivationCharacters = characters;
    }

    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset)
    {
        mErrorMessage = null;
        // A null context and a context without a script both end here with no proposals and a
        // message.
        ITypeRoot root = mContext == null ? null : mContext.getJavaScriptRoot();
        if (root == null)
        {
            mErrorMessage = "No script to complete in."; //$NON-NLS-1$
            return new ICompletionProposal[0];
        }

        final List<ScriptProposal> proposals = new ArrayList<ScriptProposal>();
        CompletionRequestor requestor = new CompletionRequestor()
        {
            @Override
            public void accept(CompletionProposal proposal)
            {
                // Proposals with no completion text are dropped before the validator is asked, so
                // it never sees them.
                if (proposal.getCompletion() == null || proposal.getCompletion().length == 0)
                {
                    return;
                }
                if (mValidator != null && !mValidator.showCompletionProposal(proposal))
                {
                    return;
                }
                proposals.add(new ScriptProposal(proposal));
            }
        };

        try
        {
            // The viewer's document may be null, in which case complete uses the script's own
            // contents instead.
            complete(root, viewer.getDocument(), offset, requestor);
        }
        catch (JavaScriptModelException e)
        {
            mErrorMessage = e.getLocalizedMessage();
            return new ICompletionProposal[0];
        }

        // Higher relevance first; equal relevance in alphabetical order.
        Collections.sort(proposals, new Comparator<ScriptProposal>()
        {
            public int compare(ScriptProposal p1, ScriptProposal p2)
            {
                if (p1.mRelevance != p2.mRelevance)
                {
                    // Sorts by descending relevance: with p1 at 5 and p2 at 3, the result is -1,
                    // so p1 comes first.
                    return p2.mRelevance > p1.mRelevance ? 1 : -1;
                }
                return p1.mDisplayString.compareToIgnoreCase(p2.mDisplayString);
            }
        });

        ICompletionProposal[] result = new ICompletionProposal[proposals.size()];
        for (int i = 0; i < result.length; i++)
        {
            // Every proposal computes its replacement range from the same caret offset.
            result[i] = proposals.get(i).toCompletionProposal(offset);
        }
        if (result.length == 0)
        {
            mErrorMessage = "No completions available."; //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Completes in the text of the document rather than the saved script.
     */
    private void complete(ITypeRoot root, IDocument document, int offset, CompletionRequestor requestor)
        throws JavaScriptModelException
    {
        // Only a script unit with a document can take the editor text; any other root completes on
        // its stored contents.
        if (root instanceof IJavaScriptUnit && document != null)
        {
            IJavaScriptUnit unit = (IJavaScriptUnit) root;
            // The editor's working copy takes the text as it is; a saved script gets a temporary
            // working copy, discarded afterwards.
            boolean temporary = !unit.isWorkingCopy();
            IJavaScriptUnit workingCopy = temporary ? unit.getWorkingCopy(null) : unit;
            try
            {
                // On the editor's own working copy this overwrites its buffer with the document
                // text.
                workingCopy.getBuffer().setContents(document.get());
                workingCopy.codeComplete(offset, requestor);
            }
            finally
            {
                if (temporary)
                {
                    // Runs in finally, so the temporary copy is discarded even when completion
                    // throws.
                    workingCopy.discardWorkingCopy();
                }
            }
        }
        else
        {
            root.codeComplete(offset, requestor);
        }
    }

    /**
     * A JSDT proposal with the display string and relevance the validator gives it.
     */
    private class ScriptProposal
    {
        private final CompletionProposal mProposal;
        private final String mDisplayString;
        private final int mRelevance;

        ScriptProposal(CompletionProposal proposal)
        {
            mProposal = proposal;
            // The validator's string only changes what the list shows; the inserted text is still
            // the JSDT completion.
            String displayString = mValidator == null ? null : mValidator.generateNewDisplayString(proposal);
            mDisplayString = displayString != null ? displayString : String.valueOf(proposal.getCompletion());
            mRelevance = mValidator == null ? proposal.getRelevance() : mValidator.computeRelevance(proposal.getRelevance(), proposal);
        }

        ICompletionProposal toCompletionProposal(int offset)
        {
            String completion = String.valueOf(mProposal.getCompletion());
            int start = mProposal.getReplaceStart();
            int end = mProposal.getReplaceEnd();
            // A proposal without a valid range replaces nothing and is inserted at the caret.
            if (start < 0 || end < start || start > offset)
            {
                // For example, a range of 10 to 8 (end before start) becomes an empty range at the
                // caret.
                start = offset;
                end = offset;
            }
            // The cursor position counts from the start of the inserted text, so it falls just
            // after the completion.
            int cursor = completion.length();
            // Inside the parentheses of a call with parameters.
            if (mProposal.hasParameters() && completion.endsWith("()")) //$NON-NLS-1$
            {
                // For a completion "foo()" with parameters, the cursor moves from 5 to 4, between
                // the parentheses.
                cursor--;
            }
            // The replaced length is end minus start: a range of 7 to 10 replaces the 3 characters
            // already typed.
            return new org.eclipse.jface.text.contentassist.CompletionProposal(completion, start, end - start, cursor,
                null, mDisplayString, null, null);
        }
    }

    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset)
    {
        // No context information is offered; the other context-information methods below also
        // return null.
        return null;
    }

    public char[] getCompletionProposalAutoActivationCharacters()
    {
        return mAutoActivationCharacters;
    }

    public char[] getContextInformationAutoActivationCharacters()
    {
        return null;
    }

    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    public IContextInformationValidator getContextInformationValidator()
    {
        return null;
    }
}
