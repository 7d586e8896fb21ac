package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.client.impl.activation.ContentHubViewCache;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.clientserver.MTextRequestData;
import de.dorrevia.mtext.clientserver.TaskContentHubOperationData;
import de.dorrevia.mtext.clientserver.TaskResultContentHubOperation;
import de.dorrevia.mtext.clientserver.TaskResultSet;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.GitRepoFQN;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.dialog.ContentHubStaticTokenDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * This class is responsible for the server communication of the ContentHubView.
 */
public class ContentHubViewServerCommunication
{
    private static final Log LOG = LogFactory.getLog(ContentHubViewServerCommunication.class);

    private MTextImpl mMText;
    private ContentHubView mContentHubView;

    /**
     * Constructor
     *
     * @param mtext
     * @param contentHubView
     */
    public ContentHubViewServerCommunication(MTextImpl mtext, ContentHubView contentHubView)
    {
        super();
        mMText = mtext;
        mContentHubView = contentHubView;
    }


    /**
     * Executes a ContentHub-Operation on the server.
     *
     * @param taskData The data before the task is executed.
     * @param refreshRequested Shall the view be refreshed after executing action
     * @return The result for the operation executed on server.
     */
    public TaskResultContentHubOperation executeContentHubTask(TaskContentHubOperationData taskData, boolean refreshRequested)
    {
        // Without an MTextImpl nothing is sent to the server. The error is logged and null
        // returned, the same result a caller gets for an empty result set.
        if (mMText != null)
        {
            // set the current mode and the access tokens to the task data
            if (ContentHubViewCache.INSTANCE.getStaticAccessTokens() != null)
            {
                // Tokens are copied into the task only when the cache holds a token map. Otherwise
                // the task keeps the tokens it was built with.
                taskData.setStaticTokens(ContentHubViewCache.INSTANCE.getStaticAccessTokens());
            }
            // Offline mode is always taken from the cache, so the task carries the mode current at
            // send time.
            taskData.setOfflineMode(ContentHubViewCache.INSTANCE.isOfflineMode());

            // execute the task data on the server
            MTextRequestData data = mMText.newRequestData();
            data.addTaskData(taskData);

            TaskResultSet resultSet = mMText.execute(data);
            // The refresh runs right after execution and before the return code is checked. So it
            // happens even when the server reports an error, and before any dialog opens.
            if(refreshRequested)
            {
                mContentHubView.refreshView();
            }

            if (resultSet != null && resultSet.getCount() != 0)
            {

                // Only the first result is read, since the request holds just the one task added
                // above.
                TaskResultContentHubOperation result = ((TaskResultContentHubOperation) resultSet.getResult(0));
                // handle exceptions
                int returnCode = result.getReturnCode();
                // A return code of 0 opens no dialog. The result is returned to the caller
                // whatever its code.
                if (returnCode != 0)
                {
                    handleReturnCode(result, returnCode);
                }

                return result;
            }
            else
            {
                return null;
            }
        }
        else
        {
            LOG.error("Task could not be executed. MTextImpl is null.");
            return null;
        }
    }

    /**
     * This method handles the returnCode of the task and opens specific error dialogs
     *
     * @param returnCode The return code sent from the server.
     */
    private static void handleReturnCode(TaskResultContentHubOperation result, int returnCode)
    {
        // Dialogs need a parent shell. With no active workbench window, non-zero codes end here
        // without any dialog.
        IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

        if (activeWindow == null)
        {

            return;
        }

        Shell shellToOpen = activeWindow.getShell();

        String error = result.getError();

        switch (returnCode)
        {
        // Codes 5 and 4 let the user enter static tokens, 3 and 6 show an information dialog, and
        // 2 shows nothing.
        case 5:
            handleGitStaticTokenUnauthorizedException(result, shellToOpen);
            break;

        case 4:
            handleUnsupportedGitModeAuthException(result, shellToOpen);
            break;

        case 3:
            MessageDialog.openInformation(shellToOpen, Messages.getString("ContentHubView.git_mode_needed_error_title"), Messages
                    .getString("ContentHubView.git_mode_needed_error_text"));
            break;
        case 6:
            MessageDialog.openInformation(shellToOpen, Messages.getString("ContentHubView.git_inaccessibleRepo_title"), Messages
                    .getString("ContentHubView.git_inaccessibleRepo_text"));
            break;

        case 2:
            return;
        default:
            // This branch reads the error's first line as "title: detail". For "Foo:
            // bar\nstack..." the dialog title is "Foo", the status message is "bar", and the full
            // text is passed as details.
            int firstLineEnd = error.indexOf("\n");
            String message = firstLineEnd >= 0 ? error.substring(0, firstLineEnd) : error;
            String[] messageParts = message.split(": ");
            Status s = new Status(IStatus.ERROR, ContentHubViewServerCommunication.class,
                    messageParts.length > 1 ? messageParts[1] : messageParts[0], null);

            ErrorDialog ed = new ContentHubViewErrorDialog(shellToOpen, "Error", messageParts[0], s, IStatus.ERROR, error);

            ed.open();
            break;
        }
    }

    /**
     * When the unauthorized exception happened a new dialog for the static access tokens is opened.
     *
     * @param result The result of the task with the exception included.
     * @param shellToOpen The shell for the dialog to be opened.
     */
    public static void handleGitStaticTokenUnauthorizedException(TaskResultContentHubOperation result, Shell shellToOpen)
    {
        // A repo identity exists only when both host id and repo id are non-empty. Otherwise fQN
        // stays null and the repo-less texts and dialog variant are used.
        GitRepoFQN fQN = null;
        if (!result.getGitHostId().isEmpty() && !result.getGitRepoId().isEmpty())
        {
            fQN = new GitRepoFQN(result.getGitHostId(), result.getGitRepoId());
        }
        // If token authorization was already tried, only an error is shown. Otherwise the token
        // dialog is opened.
        if (result.isAccessTokenAuthorization())
        {
            // the access token authorization failed

            if (fQN == null)
            {
                MessageDialog.openError(shellToOpen, Messages.getString("ContentHubView.git_static_token_unauthorized_error_title"), Messages
                        .getString("ContentHubView.git_static_token_unauthorized_error_without_repo_text"));
            }
            else
            {
                MessageDialog.openError(shellToOpen, Messages.getString("ContentHubView.git_static_token_unauthorized_error_title"), Messages
                        .format("ContentHubView.git_static_token_unauthorized_error_with_repo_text", fQN.getRepoId(), fQN.getHostId()));
            }
        }
        else
        {
            // open the ContentHubStaticTokenDialog and add the tokens to the
            // ContentHubViewCache when OK is pressed
            Set<GitRepoFQN> configuredTokens = ContentHubViewCache.INSTANCE.getStaticAccessTokens().keySet();
            // The keys are copied into a new list so that adding the failing repo does not touch
            // the cache's key set.
            List<GitRepoFQN> allReposToConfigure = new ArrayList<GitRepoFQN>();
            allReposToConfigure.addAll(configuredTokens);
            // The contains check keeps an already configured repo from being listed twice.
            if (fQN != null && !allReposToConfigure.contains(fQN))
            {
                allReposToConfigure.add(fQN);
            }
            ContentHubStaticTokenDialog dialog = new ContentHubStaticTokenDialog(shellToOpen, allReposToConfigure, fQN);
            if (dialog.open() == IDialogConstants.OK_ID)
            {
                // Tokens reach the cache only when the dialog is closed with OK. Cancelling leaves
                // the cache unchanged.
                ContentHubViewCache.INSTANCE.addStaticAccessTokens(dialog.getStaticTokens());
            }
        }
    }

    /**
     * When the unsupported exception happened a new dialog for access tokens is opened.
     *
     * @param result The result of the task with the exception included.
     * @param shellToOpen The shell for the dialog to be opened.
     */
    public static void handleUnsupportedGitModeAuthException(TaskResultContentHubOperation result, Shell shellToOpen)
    {
        // open the dialog for the static tokens of the given repos and add them to the ContentHubViewCache when OK is pressed
        ContentHubStaticTokenDialog dialog = new ContentHubStaticTokenDialog(shellToOpen, result.getGitRepos(), null);
        // Unlike the unauthorized case, the repos come from the result and no single repo is
        // preselected.
        if (dialog.open() == IDialogConstants.OK_ID)
        {
            ContentHubViewCache.INSTANCE.addStaticAccessTokens(dialog.getStaticTokens());
        }
    }

    public MTextImpl getMText()
    {
        return mMText;
    }
    
    public ContentHubView getContentHubView()
    {
        return mContentHubView;
    }
}
