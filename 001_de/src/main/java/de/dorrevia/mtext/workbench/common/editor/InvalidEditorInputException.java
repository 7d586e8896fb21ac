package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import org.eclipse.ui.IEditorInput;

/**
 * Thrown if the passed editor input is not of the expected content.
 */
public class InvalidEditorInputException extends Exception
{
    private static final String REMOTE_FILE_EDITOR_INPUT = "org.tigris.subversion.subclipse.ui.editor.RemoteFileEditorInput"; //$NON-NLS-1$

    public InvalidEditorInputException(IEditorInput input)
    {
        // Names of Subclipse's RemoteFileEditorInput go through svnUrlToString; the class is
        // matched by name, as Subclipse is not built with this plug-in. The message ends with the
        // input class in parentheses. input must not be null.
        super(Messages.format("InvalidEditorInputException.UNSUPPORTED_EDITOR_INPUT_MESSAGE", (input.getClass().getName().equals(REMOTE_FILE_EDITOR_INPUT) ? WorkspaceResourceUtils.svnUrlToString(input.getName()) : input.getName()) + " ("
                + input.getClass() + ")"));
    }

    public String getErrorTitle()
    {
        return Messages.getString("InvalidEditorInputException.UNSUPPORTED_EDITOR_INPUT_TITLE");
    }

    public String toString()
    {
        // Returns only the localized message, without the class name prefix.
        return getLocalizedMessage();
    }

}
