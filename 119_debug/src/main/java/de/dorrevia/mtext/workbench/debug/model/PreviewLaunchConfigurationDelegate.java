package de.dorrevia.mtext.workbench.debug.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Launch configuration delegate for the preview: formats the configured template or model in a
 * preview process. The preview runs in run mode only.
 */
public class PreviewLaunchConfigurationDelegate extends AbstractScriptRunLaunchConfigurationDelegate
{
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch,
        IProgressMonitor localmonitor) throws CoreException
    {
        PreviewProcess process = new PreviewProcess(launch, false);
        launch.addProcess(process);
    }
}
