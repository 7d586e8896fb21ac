/*
 * Starts a background reference search over the selected files, using the same selection rules as
 * the hierarchy view handler.
 */
package de.dorrevia.mtext.workbench.datadictionary.handler;

import de.dorrevia.mtext.workbench.datadictionary.search.ReferenceSearchQuery;

import java.util.ArrayList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.search.ui.NewSearchUI;

public class ReferenceSearchHandler extends AbstractHandler implements IHandler
{
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        ArrayList<IFile> files = OpenResourceHierarchyHandler.findSelectedFiles();
        // When no file is selected, no query is created and the command does nothing.
        if (!files.isEmpty())
        {
            // The search framework runs the query in the background, so execute returns at once.
            ReferenceSearchQuery query = new ReferenceSearchQuery(files.toArray(new IFile[files.size()]));
            NewSearchUI.runQueryInBackground(query);
        }
        return null;
    }
}
