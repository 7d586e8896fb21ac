package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.controlcenter.views.FolderView;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;

/**
 * Abstract handler which prepares the folder action. It gets the actual {@link FolderView} and the selected folders and
 * passes them to the subclass handler.
 */
public abstract class AbstractFolderActionHandler extends AbstractHandler
{
    /**
     * Reads the active part instead of the event context. The subclass is called only when a
     * FolderView is the active part; with no active window or another part active, the command
     * does nothing.
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        Workbench workbench = Workbench.getInstance();
        IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
        if (activeWindow != null)
        {
            IPartService partService = activeWindow.getPartService();
            IWorkbenchPart activeWorkbenchPart = partService.getActivePart();

            if (activeWorkbenchPart instanceof FolderView)
            {
                FolderView folderView = (FolderView)activeWorkbenchPart;
                List<AbstractFolder> folderViewSelection = folderView.getSelectedFolders();

                // The server passed on is the one taken from this view, not one looked up
                // elsewhere.
                execute(folderView, folderView.getMTextActivationServer(), folderViewSelection);
            }
        }
        // Always null because the command has no result value.
        return null;
    }

    /**
     * Actually interacts with the server.
     * @param view The active folder view.
     * @param server The connection to the server that is shown in the {@link FolderView}.
     * @param folders The folders selected in the view.
     * @throws ExecutionException
     */
    abstract void execute(FolderView view, MTextActivationServer server, List<AbstractFolder> folders)
                    throws ExecutionException;
}
