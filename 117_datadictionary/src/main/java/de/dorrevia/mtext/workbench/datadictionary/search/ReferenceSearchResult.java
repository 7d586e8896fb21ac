/*
 * Holds the matches of a reference search and serves as its own editor and file match adapter. The
 * search view therefore finds the matches of an open editor through the file it edits.
 */
package de.dorrevia.mtext.workbench.datadictionary.search;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;
import org.eclipse.search.ui.text.Match;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

/**
 * The file matches of a reference search: each match's element is the referencing file.
 */
public class ReferenceSearchResult extends AbstractTextSearchResult implements IEditorMatchAdapter, IFileMatchAdapter
{
    private static final Match[] NO_MATCHES = new Match[0];

    private final ReferenceSearchQuery mQuery;

    public ReferenceSearchResult(ReferenceSearchQuery query)
    {
        mQuery = query;
    }

    public String getLabel()
    {
        // The label is the query's label plus the current match count, for example "refs - 3" with
        // three matches.
        return mQuery.getLabel() + " - " + getMatchCount();
    }

    public String getTooltip()
    {
        return getLabel();
    }

    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }

    public ISearchQuery getQuery()
    {
        return mQuery;
    }

    @Override
    public IEditorMatchAdapter getEditorMatchAdapter()
    {
        return this;
    }

    @Override
    public IFileMatchAdapter getFileMatchAdapter()
    {
        return this;
    }

    public boolean isShownInEditor(Match match, IEditorPart editor)
    {
        IEditorInput input = editor.getEditorInput();
        // Only an editor on a workspace file can show a match, and only when the match element is
        // that file.
        return input instanceof IFileEditorInput && match.getElement().equals(((IFileEditorInput) input).getFile());
    }

    public Match[] computeContainedMatches(AbstractTextSearchResult result, IEditorPart editor)
    {
        IEditorInput input = editor.getEditorInput();
        if (input instanceof IFileEditorInput)
        {
            return computeContainedMatches(result, ((IFileEditorInput) input).getFile());
        }
        // Editors not backed by a workspace file get the shared empty array.
        return NO_MATCHES;
    }

    public Match[] computeContainedMatches(AbstractTextSearchResult result, IFile file)
    {
        // Matches are stored under their file, so the file itself is the lookup key.
        return result.getMatches(file);
    }

    public IFile getFile(Object element)
    {
        // Elements other than files have no file.
        return element instanceof IFile ? (IFile) element : null;
    }
}
