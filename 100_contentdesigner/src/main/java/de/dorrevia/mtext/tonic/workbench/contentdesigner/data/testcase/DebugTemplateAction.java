/*
 * Starts a debug launch of the manager's tested file by finding the registered launch-shortcut
 * extension with a fixed id, instantiating its class and launching it in debug mode with the file
 * as the selection. Nothing happens if no manager is set or no shortcut with that id is
 * registered.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.StructuredSelection;

public class DebugTemplateAction extends AbstractTestCaseAction {

	public DebugTemplateAction() {
		super(Messages.getString("DebugTemplateAction.TEXT"), ContentDesignerPlugin
				.getImageDescriptor("icons/debug.gif"));
	}

	@Override public void run() {
		if (mTestCaseManager != null) {
			IFile testFile = mTestCaseManager.getTestedFile();

			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IConfigurationElement[] elements = registry.getConfigurationElementsFor("org.eclipse.debug.ui.launchShortcuts");
			// The loop does not stop at a match, so every registered element carrying that id is
			// launched.
			for (int i = 0; i < elements.length; i++) {
				if ("de.dorrevia.mtext.workbench.tonic.debug.executeTemplateShortcut".equals(elements[i].getAttribute("id"))) {
					// A CoreException from creating the shortcut is reported to the user in an error dialog.
					try {
						ILaunchShortcut shortcut = (ILaunchShortcut) elements[i].createExecutableExtension("class");
						shortcut.launch(new StructuredSelection(testFile), "debug");
					} catch (CoreException e) {
						ErrorDialog.openError(null, null, null, e.getStatus());
					}
				}
			}
		}
	}

}
