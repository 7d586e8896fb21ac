/*
 * Builds the launch dialog for create-document configurations from a CreateDocumentConfigTab
 * followed by the platform CommonTab; the mode is ignored, so run and debug dialogs show the same
 * two tabs.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;

public class CreateDocumentConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup
																												implements
																												ILaunchConfigurationTabGroup
{

	public CreateDocumentConfigurationTabGroup()
	{
	}

	public void createTabs(ILaunchConfigurationDialog dialog, String mode)
	{
		setTabs(new ILaunchConfigurationTab[] {new CreateDocumentConfigTab(), new CommonTab()});
	}
}
