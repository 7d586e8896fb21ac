/*
 * Stand-in for the plug-in class of JSDT UI (org.eclipse.wst.jsdt.ui, which no registry serves):
 * the working copy manager of the script editors, their text tools and the dialog settings they keep
 * for this session.
 */
package org.eclipse.wst.jsdt.internal.ui;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.wst.jsdt.internal.ui.javaeditor.WorkingCopyManager;
import org.eclipse.wst.jsdt.ui.text.JavaScriptTextTools;

public class JavaScriptPlugin
{
    private static JavaScriptPlugin fgPlugin;

    private final WorkingCopyManager fWorkingCopyManager = new WorkingCopyManager();
    private final JavaScriptTextTools fJavaTextTools = new JavaScriptTextTools();
    private final IDialogSettings fDialogSettings = new DialogSettings("org.eclipse.wst.jsdt.ui"); //$NON-NLS-1$

    public static synchronized JavaScriptPlugin getDefault()
    {
        if (fgPlugin == null)
        {
            fgPlugin = new JavaScriptPlugin();
        }
        return fgPlugin;
    }

    public WorkingCopyManager getWorkingCopyManager()
    {
        return fWorkingCopyManager;
    }

    public IDialogSettings getDialogSettings()
    {
        return fDialogSettings;
    }

    public JavaScriptTextTools getJavaTextTools()
    {
        return fJavaTextTools;
    }
}
