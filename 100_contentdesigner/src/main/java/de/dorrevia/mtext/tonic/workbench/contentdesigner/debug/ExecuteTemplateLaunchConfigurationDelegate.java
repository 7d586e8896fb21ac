/*
 * Launches a template execution. In debug mode it starts a Rhino debugger on a free port, attaches
 * a JSDT VM to it, adds a TonicScriptDebugProcess and a RhinoScriptDebugTarget to the launch, and
 * then resumes the process. In any other mode it only adds a non-debug process.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.util.debug.Debug;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.SocketUtil;
import org.eclipse.wst.jsdt.debug.internal.core.model.JavaScriptDebugTarget;
import org.eclipse.wst.jsdt.debug.rhino.debugger.RhinoDebugger;
import org.mozilla.javascript.JavaScriptException;

public class ExecuteTemplateLaunchConfigurationDelegate extends AbstractScriptRunLaunchConfigurationDelegate
{
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor localmonitor)
            throws CoreException
    {
        boolean debug = "debug".equals(mode);

        if (debug)
        {
            try
            {
                int port = SocketUtil.findFreePort();
                // The debugger must listen on the port before connectToRhinoDebbuger attaches to
                // the same port.
                RhinoDebugger debugger = startDebug(port);
                org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine vm = connectToRhinoDebbuger(localmonitor,
                        port);

                // Null means the user cancelled during the connect, so no process or target is
                // added to the launch.
                if (vm == null)
                    return;

                TonicScriptDebugProcess process = new TonicScriptDebugProcess(launch, true);
                launch.addProcess(process);

                // The target supports terminate but not disconnect, and it takes ownership of the
                // debugger so that terminate can detach it.
                JavaScriptDebugTarget target = new RhinoScriptDebugTarget(vm, process, launch, Messages
                        .getString("CreateDocumentLaunchConfigurationDelegate.JavaScriptDebugTitle"), true,
                        false, debugger);

                launch.addDebugTarget(target);

                localmonitor.subTask(Messages
                        .getString("CreateDocumentLaunchConfigurationDelegate.ExecuteBindingProgressTitle"));
                if (localmonitor.isCanceled())
                {
                    // A cancel here disposes only the VM; the process and target are already
                    // registered with the launch.
                    cancel(vm, null);
                    return;
                }
                localmonitor.worked(1);

                // Resumes the process only after the target has been added to the launch.
                process.resume();

                if (localmonitor.isCanceled())
                {
                    cancel(vm, null);
                    return;
                }
                localmonitor.worked(1);
            }
            catch (Exception e)
            {
                // Both branches report the exception the same way; it is not rethrown, so launch
                // returns normally.
                if (e instanceof JavaScriptException)
                {
                    Debug.reportException("", e);
                }
                else
                {
                    Debug.reportException("", e);
                }
            }
        }
        else
        {
            // No port, debugger or debug target is created outside debug mode.
            TonicScriptDebugProcess process = new TonicScriptDebugProcess(launch, false);
            launch.addProcess(process);
        }

    }

}
