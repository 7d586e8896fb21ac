/*
 * Resolves the stored shortcut id against the org.eclipse.debug.ui.launchShortcuts extension point
 * each time a link is activated. It creates the shortcut class from the matching element and
 * launches the model file as a one-element selection. The file, id and mode are fixed at
 * construction, and entering or leaving the link does nothing.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Listener that runs the configured launch shortcut, in debug or run mode, when the hyperlink is activated.
 */
public class DebugHyperlinkListener implements IHyperlinkListener
{

    /**
     * Must not be null, since linkActivated calls equals on it.
     */
    private String mShortcutId;

    private final IFile mModelFile;
    
    private boolean mDebugMode;

    public DebugHyperlinkListener(IFile modelFile, String shortcutId, boolean debugMode)
    {
        mModelFile = modelFile;
        mShortcutId = shortcutId;
        mDebugMode = debugMode;
    }

    public IFile getModelFile()
    {
        return mModelFile;
    }

    public void linkActivated(HyperlinkEvent e)
    {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] elements =
                registry.getConfigurationElementsFor("org.eclipse.debug.ui.launchShortcuts"); //$NON-NLS-1$
        // Every element carrying the id is launched, so a duplicate id launches more than once;
        // with no match nothing happens and nothing is reported.
        for (int i = 0; i < elements.length; i++) {
            if (mShortcutId.equals(elements[i].getAttribute("id"))) { //$NON-NLS-1$
                // A CoreException while instantiating or launching is logged and shown to the user.
                try {
                    // A new shortcut instance is created on every activation.
                    ILaunchShortcut shortcut =
                            (ILaunchShortcut)elements[i].createExecutableExtension("class"); //$NON-NLS-1$
                    shortcut.launch(new StructuredSelection(mModelFile), mDebugMode ? ILaunchManager.DEBUG_MODE
							: ILaunchManager.RUN_MODE);

                } catch (CoreException exception) {
                    StatusManager.getManager().handle(exception.getStatus(),
                            StatusManager.LOG | StatusManager.SHOW);
                }
            }
        }
    }

    public void linkEntered(HyperlinkEvent e)
    {
        // do nothing
    }

    public void linkExited(HyperlinkEvent e)
    {
        // do nothing
    }

}
