package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.view.FOPPreviewView;
import de.dorrevia.mtext.editor.view.IPreviewView;
import de.dorrevia.mtext.render.IPreviewRenderer;
import de.dorrevia.mtext.resource.FolderName;

import java.util.List;

/**
 * Presents one renderer's output as a single-document preview. Page count, search and end offset
 * are delegated to the renderer, while the error list, the original project folder and the
 * document name are only held.
 */
public class FOPPreview implements IPreview
{
    public FOPPreview(IPreviewRenderer renderer, List<MTextFormatException> errors, FolderName origProject,
            String documentName)
    {
        mPreviewRenderer = renderer;
        mErrors = errors;
        mOriginalProject = origProject;
        mDocumentName = documentName;
    }

    @Override
    public int getPageCount()
    {
        return mPreviewRenderer.getNumberOfPages();
    }

    @Override
    public Point findString(String value, SearchOptions options)
    {
        return options.findString(value, mPreviewRenderer.getModelIterator(options));
    }

    @Override
    public int getEndOffset()
    {
        // Uses -1 as the "not yet computed" sentinel and otherwise caches the end offset of the
        // last page, whose index is the page count minus 1. With zero pages, the renderer is asked
        // for index -1.
        if (mEndOffset == -1)
            mEndOffset = mPreviewRenderer.getEndOffset(mPreviewRenderer.getNumberOfPages() - 1);
        return mEndOffset;
    }

    @Override
    public List<MTextFormatException> getErrors()
    {
        // Both a null list and an empty list are reported as null, so callers only need a null
        // check to know there are no errors.
        return (mErrors == null || mErrors.size() == 0) ? null : mErrors;
    }

    @Override
    public int getDocumentCount()
    {
        return 1;
    }

    @Override
    public IPreviewDocument getDocument(int index)
    {
        // Ignores the index, because getDocumentCount is always 1. Each call builds a new wrapper
        // over the same renderer and name.
        return new FOPPreviewDocument(mPreviewRenderer, mDocumentName);
    }

    @Override
    public IPreviewRenderer getPreviewRenderer()
    {
        return mPreviewRenderer;
    }

    @Override
    public IPreviewView createPreviewView()
    {
        return new FOPPreviewView(this);
    }

    @Override
    public FolderName getOriginalProject()
    {
        return mOriginalProject;
    }

    public String getDocumentName()
    {
        return mDocumentName;
    }

    private IPreviewRenderer mPreviewRenderer;

    private int mEndOffset = -1;

    private List<MTextFormatException> mErrors;

    private FolderName mOriginalProject;

    private String mDocumentName;
}
