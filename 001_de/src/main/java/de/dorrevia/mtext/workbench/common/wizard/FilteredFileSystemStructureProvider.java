/*
 * Lists a directory's children for the IDE's file-system import structure, dropping every child
 * that a registered filter rejects. Filters are kept in a list in the order they are added.
 * getChildren builds a File for each child name and keeps it only when no filter returns true. The
 * constructor registers a filter that records the canonical path of each directory it meets in a
 * set that lasts across calls, so a directory reached a second time, as through a circular link,
 * is dropped. clearVisitedDirs empties that set between walks.
 */
package de.dorrevia.mtext.workbench.common.wizard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.ide.filesystem.FileSystemStructureProvider;

public class FilteredFileSystemStructureProvider extends FileSystemStructureProvider
{

    /**
     * Created on first use; until clearVisitedDirs is called, a directory seen in any earlier
     * getChildren call stays hidden.
     */
    private Set<String> visitedDirs;

    public FilteredFileSystemStructureProvider()
    {
        // This works even though mFileFilters is declared further down, because field initializers
        // run before the constructor body.
        addFilter(this::isRecursiveLink);
    }

    private List<IFileFilter> mFileFilters = new ArrayList<IFileFilter>();

    private void initVisitedDirs()
    {
        if (visitedDirs == null)
        {
            visitedDirs = new HashSet<String>();
        }
    }

    public void clearVisitedDirs()
    {
        if (visitedDirs != null)
        {
            visitedDirs.clear();
        }
    }

    private boolean isRecursiveLink(File childFile)
    {
        if (childFile.isDirectory())
        {
            try
            {
                String canonicalPath = childFile.getCanonicalPath();
                /* Entry already present -> circular link */
                initVisitedDirs();
                // Set.add returns false when the path is already present, so the second directory
                // that resolves to the same canonical path is filtered.
                return !visitedDirs.add(canonicalPath);
            }
            catch (IOException e)
            {
                // When the canonical path cannot be resolved, the error is logged and the
                // directory is kept.
                IDEWorkbenchPlugin.log(e.getMessage(), e);
            }
        }
        return false;
    }

    @Override
    public List getChildren(Object element)
    {
        File folder = (File) element;
        String[] children = folder.list();
        // File.list returns null when the element is not a directory or cannot be read, so it has
        // no children.
        if (children == null)
        {
            return Collections.EMPTY_LIST;
        }
        List<File> result = new ArrayList<File>(children.length);
        for (int i = 0; i < children.length; i++)
        {
            File file = new File(folder, children[i]);
            if (!applyFilters(file))
            {
                result.add(file);
            }
        }
        return result;
    }

    public boolean applyFilters(File file)
    {
        for (IFileFilter filter : mFileFilters)
        {
            if (filter.filterFile(file))
            {
                return true;
            }
        }
        return false;
    }

    public void addFilter(IFileFilter filter)
    {
        mFileFilters.add(filter);
    }

    public void removeFilter(IFileFilter filter)
    {
        mFileFilters.remove(filter);
    }

    public interface IFileFilter
    {
        /**
         * Filters the file
         * 
         * @param file
         *            The file to filter
         * @return true if the file has to be filtered, otherwise false
         */
        boolean filterFile(File file);
    }
}
