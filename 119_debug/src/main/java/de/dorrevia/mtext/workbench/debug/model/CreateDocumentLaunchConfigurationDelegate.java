/*
 * Launch delegate for document creation. In debug mode it starts a Rhino debugger on a free port
 * and attaches a VM, then registers a ScriptDebugProcess and a RhinoScriptDebugTarget with the
 * launch before resuming the process. In any other mode it only adds a process that is not
 * attached to a debugger. Exceptions in debug mode are reported and not rethrown.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.debug.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.SocketUtil;
import org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine;
import org.eclipse.wst.jsdt.debug.internal.core.model.JavaScriptDebugTarget;
import org.eclipse.wst.jsdt.debug.rhino.debugger.RhinoDebugger;
import org.mozilla.javascript.JavaScriptException;

/**
 * Debug launch delegate for execution of model with a given source node in work
 * document.
 */
public class CreateDocumentLaunchConfigurationDelegate extends
    AbstractScriptRunLaunchConfigurationDelegate
{
  public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch,
      IProgressMonitor localmonitor) throws CoreException
  {
    boolean debug;
    VirtualMachine vm = null;

    debug = "debug".equals(mode);
    if (debug)
    {
      try
      {
        // One free port is picked for the launch; the debugger listens on it and the connector
        // attaches to it.
        int port = SocketUtil.findFreePort();
        RhinoDebugger debugger = startDebug(port, launch);

        vm = connectToRhinoDebbuger(localmonitor, port);
        // A null VM means the monitor was cancelled, so the launch ends without adding a process
        // or target.
        if (vm == null)
        {
          return;
        }

        ScriptDebugProcess process = new ScriptDebugProcess(launch, true);
        launch.addProcess(process);
        // The target wraps the process, so terminating the target also terminates the process.
        JavaScriptDebugTarget target = new RhinoScriptDebugTarget(vm, process, launch,
            Messages.getString("CreateDocumentLaunchConfigurationDelegate.JavaScriptDebugTitle"),
            true, false, debugger);
        launch.addDebugTarget(target);
        
        localmonitor.subTask(Messages.getString("CreateDocumentLaunchConfigurationDelegate.ExecuteBindingProgressTitle"));

        // A cancellation check around each step disposes the VM and stops the launch.
        if (localmonitor.isCanceled())
        {
          cancel(vm, null);
          return;
        }
        localmonitor.worked(1);

        // The process is resumed only after the target is registered with the launch.
        process.resume();
        if (localmonitor.isCanceled())
        {
          cancel(vm, null);
          return;
        }
        localmonitor.worked(1);
      }
      // catch all exception and handle based on type of caught exception
      catch (Exception e)
      {
        // Both kinds of exception are reported the same way.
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
      // we do not attach here to a running process
      ScriptDebugProcess process = new ScriptDebugProcess(launch, false);
      launch.addProcess(process);
    }
  }
}
