/*
 * Starts an explain run from a launch configuration. In run mode a non-suspended ExplainProcess is
 * added to the launch. In debug mode a suspended one is paired with a Rhino JavaScript debugger on
 * a free port and with an MTextDebugTarget.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.debug.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.SocketUtil;
import org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine;
import org.eclipse.wst.jsdt.debug.rhino.debugger.RhinoDebugger;
import org.mozilla.javascript.JavaScriptException;

/**
 * Launch configuration delegate for explain task.
 */
public class ExplainLaunchConfigurationDelegate extends AbstractScriptRunLaunchConfigurationDelegate
{

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor localmonitor)
        throws CoreException
    {
        // Any mode other than debug takes the plain run path.
        boolean debug = ILaunchManager.DEBUG_MODE.equals(mode);
        VirtualMachine vm = null;
        if (debug)
            try
            {
                ExplainProcess process = new ExplainProcess(launch, true);
                // The Rhino debugger is started on this port and the VM connection is made to the
                // same port, so both calls must use this one value.
                int port = SocketUtil.findFreePort();
                RhinoDebugger debugger = super.startDebug(port, launch);
                vm = super.connectToRhinoDebbuger(localmonitor, port);

                // Both targets, the JavaScript one and the MTextDebugTarget, are added only when
                // the connection produced a VM; the same process object backs both.
                if (vm != null)
                {
                    RhinoScriptDebugTarget javaScriptDebugTarget = new RhinoScriptDebugTarget(vm, process, launch,
                        Messages.getString("ExplainLaunchConfigurationDelegate.JavaScriptDebugTitle"), true, false,
                        debugger);

                    launch.addDebugTarget(javaScriptDebugTarget);

                    MTextDebugTarget debugTarget = new MTextDebugTarget(launch, process);
                    launch.addDebugTarget(debugTarget);

                    localmonitor.worked(1);
                }
            }
            catch (Exception ex)
            {
                // Only a JavaScriptException is reported, and the VM is cancelled only if the
                // connection had already returned one.
                if (ex instanceof JavaScriptException)
                {
                    Debug.reportException("", ex);
                    if (vm != null)
                        super.cancel(vm, null);
                }
            }
        else
        {
            ExplainProcess process = new ExplainProcess(launch, false);
            launch.addProcess(process);
        }
    }

}
