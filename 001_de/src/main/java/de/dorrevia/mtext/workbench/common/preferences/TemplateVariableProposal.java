package de.dorrevia.mtext.workbench.common.preferences;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.templates.TemplateVariableResolver;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Proposal that inserts a template variable, e.g. "${date}", in place of the given range of the
 * document.
 */
public class TemplateVariableProposal implements ICompletionProposal {

    private final TemplateVariableResolver mVariable;
    private final int mOffset;
    private final int mLength;
    private final ITextViewer mViewer;
    private Point mSelection;

    /**
     * @param variable the variable to insert
     * @param offset the start of the range that the variable replaces
     * @param length the length of the range
     * @param viewer the viewer of the document
     */
    public TemplateVariableProposal(TemplateVariableResolver variable, int offset, int length, ITextViewer viewer) {
        mVariable = variable;
        mOffset = offset;
        mLength = length;
        mViewer = viewer;
    }

    @Override
    public void apply(IDocument document) {
        String variable = "${" + mVariable.getType() + "}"; //$NON-NLS-1$ //$NON-NLS-2$
        try {
            document.replace(mOffset, mLength, variable);
            mSelection = new Point(mOffset + variable.length(), 0);
        } catch (BadLocationException e) {
            // The document changed meanwhile; the proposal is not applied.
            mSelection = mViewer.getSelectedRange();
        }
    }

    @Override
    public Point getSelection(IDocument document) {
        return mSelection;
    }

    @Override
    public String getAdditionalProposalInfo() {
        return null;
    }

    @Override
    public String getDisplayString() {
        return mVariable.getType() + " - " + mVariable.getDescription(); //$NON-NLS-1$
    }

    @Override
    public Image getImage() {
        return null;
    }

    @Override
    public IContextInformation getContextInformation() {
        return null;
    }
}
