/*
 * Base for launch delegates that run data model scripts under a Rhino debugger. startDebug
 * installs a socket-based RhinoDebugger on both the global and the script manager's context
 * factories. connectToRhinoDebbuger then attaches a JSDI virtual machine to that port from a
 * background thread, retrying for up to five seconds while watching the progress monitor for
 * cancellation. RhinoScriptDebugTarget wraps the resulting VM, and ContextListener keeps the
 * debugger off contexts created on the UI thread. Terminating the target detaches the debugger and
 * that listener from the factories again.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.debug.MTextDebugPlugin;
import de.dorrevia.mtext.workbench.debug.Messages;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine;
import org.eclipse.wst.jsdt.debug.core.jsdi.connect.AttachingConnector;
import org.eclipse.wst.jsdt.debug.core.jsdi.connect.Connector;
import org.eclipse.wst.jsdt.debug.core.jsdi.connect.ListeningConnector;
import org.eclipse.wst.jsdt.debug.internal.core.model.JavaScriptDebugTarget;
import org.eclipse.wst.jsdt.debug.internal.rhino.jsdi.connect.RhinoAttachingConnector;
import org.eclipse.wst.jsdt.debug.rhino.debugger.RhinoDebugger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public abstract class AbstractScriptRunLaunchConfigurationDelegate extends LaunchConfigurationDelegate
{
  /**
   * Always returns true, so the launch goes ahead.
   */
  protected boolean saveBeforeLaunch(ILaunchConfiguration configuration, String mode,
      IProgressMonitor monitor) throws CoreException
  {
    return true;
  }

  /**
   * If the debug core plug-in is not available, the event is dropped.
   */
  void fireEvent(DebugEvent event)
  {
    DebugPlugin dp = DebugPlugin.getDefault();
    if (dp != null)
    {
      dp.fireDebugEventSet(new DebugEvent[] { event });
    }
  }

  public RhinoDebugger startDebug(int port, ILaunch launch)
  {
    // For port 5000 this gives "transport=socket,suspend=n,address=5000".
    String configString = String.format("transport=socket,suspend=n,address=%d", port);
    RhinoDebugger rhinoDebugger = new RhinoDebugger(configString);
    try
    {
      // The debugger is registered on both factories, so contexts created by either one are seen
      // by it.
      ContextFactory.getGlobal().addListener(rhinoDebugger);
      DataModelScriptManager.getInstance().getScriptContextFactory().addListener(rhinoDebugger);
      rhinoDebugger.start();
      return rhinoDebugger;
    }
    catch (Exception e)
    {
      MTextDebugPlugin.logError(getClass(), "Failed to initialize debugger.", e);
      // On failure both registrations are undone and null is returned, so no half-installed
      // debugger stays on the factories.
      try
      {
        ContextFactory.getGlobal().removeListener(rhinoDebugger);
        DataModelScriptManager.getInstance().getScriptContextFactory().removeListener(rhinoDebugger);
      }
      catch (Exception inner)
      {
        MTextDebugPlugin.logError(getClass(), "Failed to detach debugger.", inner);
      }
      return null;
    }
  }

  protected VirtualMachine connectToRhinoDebbuger(IProgressMonitor localmonitor, int port)
      throws Exception, IOException
  {
    VirtualMachine vm = null;

    // Script state from earlier runs is cleared before the new session attaches.
    DataModelScriptManager.getInstance().clearGlobalScope();
    DataModelScriptManager.getInstance().clearScriptCache();

    // Arguments for the attaching connector; the port is passed as a string.
    HashMap args = new HashMap();
    args.put("host", "localhost");
    args.put("port", Integer.toString(port));

    if (localmonitor.isCanceled())
      return null;

    localmonitor.subTask(Messages.getString("AbstractScriptRunLaunchConfigurationDelegate_1"));
    RhinoAttachingConnector connector = new RhinoAttachingConnector();
    AbstractScriptRunLaunchConfigurationDelegate.ConnectRunnable runnable = new AbstractScriptRunLaunchConfigurationDelegate.ConnectRunnable(
        connector, args);

    // Runs as a daemon, so an attach that never returns does not keep the JVM alive.
    Thread thread = new Thread(runnable, "javascript engine connector");
    thread.setDaemon(true);
    thread.start();

    // don't get stuck when cancelling job
    while (thread.isAlive())
    {
      if (localmonitor.isCanceled())
      {
        cancel(vm, null);
        thread.interrupt();
      }
      try
      {
        Thread.sleep(100);
      }
      catch (Exception e)
      {
      }
    }

    // Once the thread has ended, its stored exception is rethrown; if it ended with neither an
    // exception nor a VM, an IOException is thrown.
    if (runnable.exception != null)
      throw runnable.exception;
    else if (runnable.vm == null)
      throw new IOException("Failed to connect to javascript engine.");
    vm = runnable.vm;

    // Cancellation after a successful attach disposes the new VM and returns null, which callers
    // treat as an abandoned launch.
    if (localmonitor.isCanceled())
    {
      cancel(vm, null);
      return null;
    }
    localmonitor.worked(1);
    return vm;
  }

  protected void cancel(VirtualMachine vm, Process process)
  {
    if (vm != null)
    {
      vm.dispose();
    }
    if (process != null)
    {
      process.destroy();
    }
  }

  /**
   * vm and exception are written by the connector thread and read by the launching thread only
   * after isAlive turns false, which makes those writes visible.
   */
  class ConnectRunnable implements Runnable
  {
    VirtualMachine vm = null;
    Exception exception = null;

    private Connector connector = null;
    private Map args = null;

    ConnectRunnable(Connector connector, Map args)
    {
      this.connector = connector;
      this.args = args;
    }

    public void run()
    {
      try
      {
        long start = System.currentTimeMillis();
        Exception inner = null;
        // Attach is retried until a VM is returned or 5000 ms have passed since start. After a
        // timeout the last attach failure is thrown; if no attempt failed, a message-based
        // exception is thrown instead.
        do
        {
          try
          {
            if (connector instanceof AttachingConnector)
              vm = ((AttachingConnector) connector).attach(args);
            else if (connector instanceof ListeningConnector)
              vm = ((ListeningConnector) connector).accept(args);
          }
          catch (Exception e)
          {
            // ignore possible exceptions on attempt to attach, we'll
            // throw the
            // inner exception if time runs out
            inner = e;
          }
        }
        while ((vm == null) && (System.currentTimeMillis() < (start + 5000)));

        if (vm == null)
        {
          throw (inner != null ? inner : new Exception(
              Messages.getString("AbstractScriptRunLaunchConfigurationDelegate_3")));
        }
      }
      catch (Exception e)
      {
        exception = e;
        return;
      }
    }
  }

  /**
   * Registers a ContextListener on the script context factory when constructed; terminate removes
   * it again.
   */
  final class RhinoScriptDebugTarget extends JavaScriptDebugTarget
  {
    private final VirtualMachine mVm;
    private RhinoDebugger mRhinoDebugger;
    private ContextListener mContextListener;
    private String mVmName;

    RhinoScriptDebugTarget(VirtualMachine vm, IProcess process, ILaunch launch, String name,
        boolean supportsTerminate, boolean supportsDisconnect, RhinoDebugger debugger)
    {
      super(vm, process, launch, supportsTerminate, supportsDisconnect);

      mVm = vm;
      mRhinoDebugger = debugger;
      mContextListener = new ContextListener(mRhinoDebugger);
      DataModelScriptManager.getInstance().getScriptContextFactory().addListener(mContextListener);
    }

    public void terminate() throws DebugException
    {
      if (isAvailable())
      {
        // Because of the lock and the null check on mRhinoDebugger, teardown runs only once, even
        // if terminate is called repeatedly.
        synchronized (this)
        {
          if (mRhinoDebugger != null)
          {
            // The name is saved before the VM is shut down, so getName still has an answer after
            // termination.
            mVmName = mVm.name();

            DataModelScriptManager.getInstance().getScriptContextFactory()
                .removeListener(mRhinoDebugger);
            ContextFactory.getGlobal().removeListener(mRhinoDebugger);
            RhinoDebugger debugger = mRhinoDebugger;
            mRhinoDebugger = null;

            try
            {
              // Order of teardown: mark the process as terminating, resume the VM so suspended
              // scripts are not left blocked, terminate the process, stop the debugger, then fire
              // the terminate event.
              if (getProcess() instanceof ScriptDebugProcess)
              {
                ((ScriptDebugProcess) getProcess()).markTerminating();
              }
              mVm.resume();
              if (getProcess() != null)
              {
                getProcess().terminate();
              }
              debugger.stop();
              fireTerminateEvent();
            }
            catch (Exception e)
            {
              Debug.reportException("", e);
              MTextDebugPlugin.logError(getClass(), "Failed to terminate debugger.", e);
            }
          }
          super.terminate();
        }
      }

      // Runs whether or not the target was available, so every terminate call removes the context
      // listener.
      DataModelScriptManager.getInstance().getScriptContextFactory().removeListener(mContextListener);
    }
    
    public String getName() throws DebugException
    {
      if (isAvailable())
        return mVm.name();
      else
        return mVmName;
    }
  }

  /**
   * The debugger attaches during context creation before it is entered (to fire
   * the create event). After context has been released, the debugger is
   * detached. Thus, we do nothing if the thread of the context the object is
   * attached to, is not the UI thread.
   */
  private final class ContextListener implements ContextFactory.Listener
  {
    /**
     * On the UI thread, contexts being created have the debugger removed and are reported to it as
     * released; contexts on other threads keep the debugger.
     */
    private RhinoDebugger mRhinoDebugger;

    public ContextListener(RhinoDebugger rhinoDebugger)
    {
      mRhinoDebugger = rhinoDebugger;
    }

    /**
     * Left empty; release needs no action from this listener.
     */
    public void contextReleased(Context cx)
    {
    }

    public void contextCreated(Context cx)
    {
      if (DebugUIPlugin.getStandardDisplay().getThread().equals(Thread.currentThread()))
      {
        // Detach the debugger from the context to create. The debugger
        // will be attached when the context is entered.
        cx.setDebugger(null, null);

        mRhinoDebugger.contextReleased(cx);
      }
    }
  }
}
