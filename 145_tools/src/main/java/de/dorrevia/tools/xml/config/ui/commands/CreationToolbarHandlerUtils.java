package de.dorrevia.tools.xml.config.ui.commands;

import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;

import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Creates a new node within the active XML editor.
 */
public final class CreationToolbarHandlerUtils
{
    private CreationToolbarHandlerUtils()
    {
    }

    /**
     * Creates a new template element in the active XML editor, using the value of the specified command parameter.
     */
    public static void execute(ExecutionEvent event, String commandParameterId) throws ExecutionException
    {
        // get the value of the command parameter
        Map<String, String> parameters = event.getParameters();
        String parameterValue = parameters.get(commandParameterId);
        // Without a value for the parameter there is nothing to create, so the command ends
        // quietly and throws nothing.
        if (parameterValue == null)
        {
            return;
        }
        // get the page containing the XML editor
        IWorkbenchWindow activeWorkbenchWindow = HandlerUtil.getActiveWorkbenchWindow(event);
        IWorkbenchPage page = activeWorkbenchWindow.getActivePage();
        if (page == null)
        {
            return;
        }
        // get active editor
        IEditorPart editor = page.getActiveEditor();
        if (editor == null)
        {
            return;
        }
        // Only XMLMultiPageEditor can create template elements; with any other active editor the
        // command does nothing.
        if (!(editor instanceof XMLMultiPageEditor))
        {
            return;
        }
        XMLMultiPageEditor xmlMultiPageEditor = (XMLMultiPageEditor)editor;
        xmlMultiPageEditor.createTemplateElement(parameterValue);
    }
}
