/*
 * Builds the tab set of the execute-template launch configuration dialog: the template and
 * test-case tab followed by the standard Common tab, the same for every launch mode.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;

public class ExecuteTemplateConfigurationTabGroup extends
        AbstractLaunchConfigurationTabGroup implements
        ILaunchConfigurationTabGroup
{
    public void createTabs(ILaunchConfigurationDialog dialog, String mode)
    {
        setTabs(new ILaunchConfigurationTab[] { 
                new ExecuteTemplateConfigurationTab(), 
                new CommonTab() });
    }
}
