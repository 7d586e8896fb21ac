/*
 * Shows search results as top-level files, with their matches nested under them in tree mode and
 * files alone in table mode, because children are only served to a TreeViewer. The content
 * provider reads the page's current input and viewer. The label provider renders files by
 * workspace path and matches as "line: text", and each viewer gets a fresh instance of the same
 * pair. Opening a match goes through showMatch, which opens the file in its editor and selects the
 * match range when the editor adapts to a text editor; other selections fall back to the base
 * page.
 */
package de.dorrevia.mtext.workbench.datadictionary.search.ui;

import de.dorrevia.mtext.workbench.datadictionary.search.ReferenceSearchResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.search.internal.ui.text.FileMatch;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * The Search view's page for a {@link ReferenceSearchResult}: the referencing files, each with the
 * lines that name the searched resource; a line opens the file at the reference.
 */
public class ReferenceSearchResultPage extends AbstractTextSearchViewPage
{
    /**
     * Shared empty array, so the providers hand the viewer an empty result rather than null.
     */
    private static final Object[] NONE = new Object[0];

    /** Files at the top, in the tree their matches below them. */
    private final class ContentProvider implements ITreeContentProvider
    {
        public Object[] getElements(Object input)
        {
            // Any input other than a search result, including null before a search runs, yields no
            // rows.
            return input instanceof AbstractTextSearchResult ? ((AbstractTextSearchResult) input).getElements() : NONE;
        }

        public Object[] getChildren(Object element)
        {
            AbstractTextSearchResult result = getInput();
            // The TreeViewer check keeps table mode flat: there a file reports no children, and
            // hasChildren follows suit since it asks this method.
            return element instanceof IFile && result != null && getViewer() instanceof TreeViewer ? result.getMatches(element) : NONE;
        }

        public Object getParent(Object element)
        {
            // A match's parent is the file it belongs to; files are the roots, so they get null.
            return element instanceof Match ? ((Match) element).getElement() : null;
        }

        public boolean hasChildren(Object element)
        {
            return getChildren(element).length > 0;
        }

        public void dispose()
        {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }
    }

    /**
     * Static because it needs nothing from the page, unlike the content provider, which reads the
     * page's input and viewer.
     */
    private static final class ReferenceLabelProvider extends LabelProvider
    {
        @Override
        public String getText(Object element)
        {
            if (element instanceof IFile)
                return ((IFile) element).getFullPath().toString();
            if (element instanceof FileMatch)
            {
                FileMatch match = (FileMatch) element;
                return match.getLineElement().getLine() + ": " + match.getLineElement().getContents().trim();
            }
            return super.getText(element);
        }

        @Override
        public Image getImage(Object element)
        {
            // Only files get an icon, the workbench's shared file image; matches show text only.
            return element instanceof IFile ? PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE) : null;
        }
    }

    @Override
    protected void elementsChanged(Object[] objects)
    {
        // The viewer does not exist before the page control is created. Any change redraws the
        // whole viewer rather than just the changed elements.
        if (getViewer() != null)
            getViewer().refresh();
    }

    @Override
    protected void clear()
    {
        // The same full refresh as for changed elements, so a cleared result shows as empty.
        if (getViewer() != null)
            getViewer().refresh();
    }

    @Override
    protected void configureTreeViewer(TreeViewer viewer)
    {
        // Each viewer gets its own provider instances.
        viewer.setContentProvider(new ContentProvider());
        viewer.setLabelProvider(new ReferenceLabelProvider());
    }

    @Override
    protected void configureTableViewer(TableViewer viewer)
    {
        viewer.setContentProvider(new ContentProvider());
        viewer.setLabelProvider(new ReferenceLabelProvider());
    }

    @Override
    protected void handleOpen(OpenEvent event)
    {
        // Only the first element of a multiple selection is opened.
        Object selected = ((IStructuredSelection) event.getSelection()).getFirstElement();
        if (selected instanceof Match)
        {
            Match match = (Match) selected;
            try
            {
                // The match's own offset and length are passed on, and the editor is activated.
                showMatch(match, match.getOffset(), match.getLength(), true);
            }
            catch (PartInitException e)
            {
                // the editor reports why it did not open
            }
            // The return keeps the match from also being handed to the base page's open handling.
            return;
        }
        // Files and any other element go to the base page's open handling.
        super.handleOpen(event);
    }

    @Override
    protected void showMatch(Match match, int offset, int length, boolean activate) throws PartInitException
    {
        // Match elements are taken to be IFiles; the cast fails for any other kind of element.
        IEditorPart editor = IDE.openEditor(getSite().getPage(), (IFile) match.getElement(), activate);
        // An editor that does not adapt to a text editor is opened but gets no selection.
        ITextEditor textEditor = editor == null ? null : editor.getAdapter(ITextEditor.class);
        if (textEditor != null)
            textEditor.selectAndReveal(offset, length);
    }
}
