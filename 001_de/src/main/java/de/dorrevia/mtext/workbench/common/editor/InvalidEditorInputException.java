package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import org.eclipse.ui.IEditorInput;
import org.tigris.subversion.subclipse.ui.editor.RemoteFileEditorInput;

/**
 * Thrown if the passed editor input is not of the expected content.
 */
public class InvalidEditorInputException extends Exception
{
    public InvalidEditorInputException(IEditorInput input)
    {
        // Names of RemoteFileEditorInput go through svnUrlToString; the message ends with the
        // input class in parentheses. input must not be null.
        super(Messages.format("InvalidEditorInputException.UNSUPPORTED_EDITOR_INPUT_MESSAGE", (input.getClass().equals(RemoteFileEditorInput.class) ? WorkspaceResourceUtils.svnUrlToString(input.getName()) : input.getName()) + " ("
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
