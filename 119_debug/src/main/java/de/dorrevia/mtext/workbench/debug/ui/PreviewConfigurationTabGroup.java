/*
 * Builds the launch dialog for preview configurations from a PreviewDocumentConfigTab followed by
 * the platform CommonTab; the mode is ignored, so run and debug dialogs show the same tabs.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;

public class PreviewConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup implements
		ILaunchConfigurationTabGroup {

	public PreviewConfigurationTabGroup() {
		super();
	}

	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		setTabs(new ILaunchConfigurationTab[] {new PreviewDocumentConfigTab(), new CommonTab()});
		
	}

}
