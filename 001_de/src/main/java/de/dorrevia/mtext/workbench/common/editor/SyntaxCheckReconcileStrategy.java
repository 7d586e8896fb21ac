/*
 * Runs a syntax check compilation over the whole current document on every reconcile call,
 * whatever region changed. setDocument must come first, because it stores the document and creates
 * the compilator only when the editor has a current file. Before each compile, the editor's test
 * metadata source is handed to the compilator so that its latest value is used.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxCheckCompilator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;

public class SyntaxCheckReconcileStrategy implements IReconcilingStrategy
{
    private final ISourceViewer mSourceViewer;
    private final MTextSourceEditor mEditor;
    private MTextSyntaxCheckCompilator mCompilator;
    private IDocument mDocument;

    public SyntaxCheckReconcileStrategy(MTextSourceEditor editor, ISourceViewer sourceViewer)
    {
        mEditor = editor;
        mSourceViewer = sourceViewer;
    }

    // IReconcilingStrategy implementation
    @Override
    public void reconcile(IRegion partition)
    {
        compile();
    }

    // IReconcilingStrategy implementation
    @Override
    public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion)
    {
        compile();
    }

    protected void compile()
    {
        // A null compilator means setDocument has not run or found no current file, so reconciling
        // then does nothing.
        if (mCompilator != null)
        {
            mCompilator.setTestMetadataSource(mEditor.getTestMetadataSource());
            mCompilator.compile(mDocument);
        }
    }

    @Override
    public void setDocument(IDocument document)
    {
        mDocument = document;
        IFile file = mEditor.getCurrentFile();
        if (file != null)
        {
            // The compilator is bound to the file that is current at this call.
            mCompilator = new MTextSyntaxCheckCompilator(file, new MTextSyntaxCheckCompilator.DefaultSearchHandleAccess());
        }
    }

    IAnnotationModel getAnnotationModel()
    {
        return mSourceViewer.getAnnotationModel();
    }
}
