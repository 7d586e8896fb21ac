/*
 * Runs scripts in the Rhino JavaScript engine under a JSDT debug session. startDebug creates a
 * RhinoDebugger on a socket port and hooks it into both the global Rhino ContextFactory and the
 * script context factory of the registered expression executor factory. connectToRhinoDebbuger
 * then attaches a JSDT virtual machine to that same port from a background thread while watching
 * the progress monitor, so it must follow startDebug. RhinoScriptDebugTarget holds the VM and the
 * debugger together; its terminate unhooks the debugger from both factories and stops it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug;

import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactoryRhino;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.jsdt.debug.core.jsdi.connect.AttachingConnector;
import org.eclipse.wst.jsdt.debug.core.jsdi.connect.Connector;
import org.eclipse.wst.jsdt.debug.core.jsdi.connect.ListeningConnector;
import org.eclipse.wst.jsdt.debug.internal.core.model.JavaScriptDebugTarget;
import org.eclipse.wst.jsdt.debug.internal.rhino.jsdi.connect.RhinoAttachingConnector;
import org.eclipse.wst.jsdt.debug.rhino.debugger.RhinoDebugger;
import org.mozilla.javascript.ContextFactory;

abstract public class AbstractScriptRunLaunchConfigurationDelegate extends LaunchConfigurationDelegate
{

    /* (non-Javadoc)
     * @see org.eclipse.debug.core.model.LaunchConfigurationDelegate#saveBeforeLaunch(org.eclipse.debug.core.ILaunchConfiguration, java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
     */
    protected boolean saveBeforeLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException
    {
        // Returns true without checking for unsaved editors, so the launch continues from this
        // step.
        return true;
    }

    void fireEvent(DebugEvent event)
    { // notify
        DebugPlugin dp = DebugPlugin.getDefault();
        // When no debug plug-in instance is available, the event is dropped without notice.
        if (dp != null)
        {
            dp.fireDebugEventSet(new DebugEvent[] { event });
        }
    }

    /**
     * Casts the registered ExpressionExecutorFactory, so a ClassCastException follows if another
     * implementation is registered.
     */
    protected static ExpressionExecutorFactoryRhino getExpressionExecutorFactoryRhino()
    {
        return (ExpressionExecutorFactoryRhino)ServiceRegistry.getInstance().getService(ExpressionExecutorFactory.class);
    }

    /**
     * Returns the started debugger, or null if setup failed after the listeners were detached
     * again.
     */
    public RhinoDebugger startDebug(int port)
    {
        // For port 5000 this yields "transport=socket,suspend=n,address=5000".
        final String configString = String.format("transport=socket,suspend=n,address=%d", port);
        final RhinoDebugger rhinoDebugger = new RhinoDebugger(configString);
        try
        {
            // syncExec runs the block on the SWT display thread and waits for it to finish before
            // the listeners are added.
            Display.getDefault().syncExec(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Reaches the private impl field of RhinoDebugger through reflection and
                        // calls its disableThread method; no public API for this appears in the
                        // code.
                        Field rhinoImpl = rhinoDebugger.getClass().getDeclaredField("impl");
                        rhinoImpl.setAccessible(true);
                        Object object = rhinoImpl.get(rhinoDebugger);

                        Method declaredMethod = object.getClass().getDeclaredMethod("disableThread");
                        declaredMethod.invoke(object, null);
                    }
                    catch (Exception e)
                    {
                        // A reflection failure is only logged, and setup goes on.
                        CommonPlugin.logError(getClass(), "Failed to disable main thread in JS debugger.", e);
                    }
                }
            });
            // The debugger is registered with both factories, so it sees contexts created by
            // either of them, and it is started only after registration.
            ContextFactory.getGlobal().addListener(rhinoDebugger);
            getExpressionExecutorFactoryRhino().getScriptContextFactory().addListener(rhinoDebugger);
            rhinoDebugger.start();
            return rhinoDebugger;
        }
        catch (Exception e)
        {
            // Registration is undone on both factories, and an error during that cleanup is logged
            // as well.
            CommonPlugin.logError(this.getClass(), "Failed to initialize debugger.", e);
            try
            {
                ContextFactory.getGlobal().removeListener(rhinoDebugger);
                getExpressionExecutorFactoryRhino().getScriptContextFactory().removeListener(rhinoDebugger);
            }
            catch (Exception inner)
            {
                CommonPlugin.logError(this.getClass(), "Failed to detach debugger.", inner);
            }
            return null;
        }
    }

    /**
     * Returns the attached VM, or null if the monitor was cancelled before or after attaching; a
     * connect failure is thrown.
     */
    protected org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine connectToRhinoDebbuger(
            final IProgressMonitor localmonitor, int port) throws Exception, IOException
    {
        org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine vm = null;
        // The factory's global scope is cleared on every call, even one that is then cancelled.
        getExpressionExecutorFactoryRhino().clearGlobalScope();
        Map args = new HashMap();
        args.put("host", "localhost");
        // The JSDI connector takes every argument as a string, so the port is converted.
        args.put("port", Integer.toString(port));

        if (localmonitor.isCanceled())
        {
            return null;
        }

        localmonitor.subTask(Messages.getString("AbstractScriptRunLaunchConfigurationDelegate_1")); //$NON-NLS-1$
        RhinoAttachingConnector connector = new RhinoAttachingConnector();
        final ConnectRunnable runnable = new ConnectRunnable(connector, args);
        // A daemon thread does not keep the JVM alive if the connect never returns.
        Thread thread = new Thread(runnable, "javascript engine connector");
        thread.setDaemon(true);
        thread.start();

        // Polls every 100 ms, so a cancel is noticed while the connector retries for up to five
        // seconds.
        while (thread.isAlive())
        { 
            if (localmonitor.isCanceled())
            {
                cancel(vm, null);
                // The thread is interrupted, and the loop still waits until it has actually ended.
                thread.interrupt();
            }
            // An interrupted sleep is ignored; the loop exits only when the thread ends.
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {
            }
        }
        // Reading these fields is safe once isAlive has returned false, since a thread's
        // termination happens-before that check.
        if (runnable.exception != null)
        {
            throw runnable.exception;
        }
        // Reached when the runnable ended without an exception and without a VM.
        if (runnable.vm == null)
        {
            throw new IOException("Failed to connect to javascript engine.");
        }

        vm = runnable.vm;

        // A cancel that arrives during the final attach disposes of the VM that was just
        // connected.
        if (localmonitor.isCanceled())
        {
            cancel(vm, null);
            return null;
        }
        localmonitor.worked(1);
        return vm;
    }

    /**
     * Each argument may be null, and only the non-null ones are disposed of or destroyed.
     */
    protected void cancel(org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine vm, Process process)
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
     * Runs one connect attempt loop on a separate thread and leaves its result in vm or exception
     * for the caller to read after the thread ends.
     */
    class ConnectRunnable implements Runnable
    {
        org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine vm = null;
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
                // keep trying to connect for up to 5 seconds
                long start = System.currentTimeMillis();
                Exception inner = null;
                // Retries attach or accept with no pause until a VM is returned or 5000 ms have
                // passed, keeping only the last exception; a connector of neither type never
                // yields a VM and times out.
                do
                {
                    try
                    {
                        if (connector instanceof AttachingConnector)
                        {
                            vm = ((AttachingConnector)connector).attach(args);
                        }
                        else if (connector instanceof ListeningConnector)
                        {
                            vm = ((ListeningConnector)connector).accept(args);
                        }
                    }
                    catch (Exception e) 
                    {
                        inner = e;
                    }
                }
                while ((vm == null) && (System.currentTimeMillis() < start + 5000));
                if (vm == null)
                {
                    // The last connect error is rethrown if there was one, otherwise a generic
                    // message; both end up in exception.
                    throw (inner != null) ? inner : new Exception(Messages.getString("AbstractScriptRunLaunchConfigurationDelegate_3"));
                }
            }
            catch (Exception e)
            {
                exception = e;
            }
        }
    }

    /**
     * A debug target that owns the RhinoDebugger, so terminating the target also detaches and
     * stops the debugger.
     */
    final class RhinoScriptDebugTarget extends JavaScriptDebugTarget
    {
        private final org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine mVm;

        private RhinoDebugger                                            mRhinoDebugger;
        private String                                                   mVmName;

        RhinoScriptDebugTarget(org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine vm, IProcess process,
                ILaunch launch, String name, boolean supportsTerminate, boolean supportsDisconnect,
                RhinoDebugger debugger)
        {
            super(vm, process, launch, supportsTerminate, supportsDisconnect);
            mVm = vm;
            this.mRhinoDebugger = debugger;

            // When the service registry is cleared, the debugger is added to the script context
            // factory that is current at that moment. Because mRhinoDebugger is read at that time,
            // nothing is added once terminate has nulled it.
            ServiceRegistry.getInstance().addListener(new ServiceRegistry.Listener() {
                public void servicesCleared()
                {
                    RhinoDebugger debugger = mRhinoDebugger;
                    if (debugger != null)
                    {
                        getExpressionExecutorFactoryRhino().getScriptContextFactory().addListener(
                                debugger);
                    }
                }
            });
        }

        /**
         * Detaches the Rhino debugger, terminates the process we started when the debug session was
         * launched and fires a terminate event.
         * 
         * @see org.eclipse.debug.core.model.IDebugTarget#terminate
         */
        public void terminate() throws DebugException
        {
            // Synchronized so that concurrent terminate calls detach and stop the debugger only
            // once; a later call finds mRhinoDebugger null.
            if (isAvailable())
            {
                synchronized (this)
                {
                    if (this.mRhinoDebugger != null)
                    {
                        // The VM name is cached before shutdown so getName can still return it
                        // afterwards.
                        this.mVmName = mVm.name();

                        getExpressionExecutorFactoryRhino().getScriptContextFactory().removeListener(
                                this.mRhinoDebugger);
                        ContextFactory.getGlobal().removeListener(this.mRhinoDebugger);

                        RhinoDebugger debugger = this.mRhinoDebugger;
                        // The field is nulled before stopping, so the service-cleared listener no
                        // longer re-adds this debugger.
                        this.mRhinoDebugger = null;

                        try
                        {
                            if (getProcess() instanceof TonicScriptDebugProcess)
                            {
                                ((TonicScriptDebugProcess)getProcess()).markTerminating();
                            }

                            // The process is marked as terminating first; then the VM is resumed
                            // before the process is terminated and the debugger stopped.
                            this.mVm.resume();
                            if (getProcess() != null)
                            {
                                getProcess().terminate();
                            }
                            debugger.stop();
                            fireTerminateEvent();

                        }
                        catch (Exception e)
                        {
                            // A failure in any shutdown step skips the remaining steps and the
                            // terminate event, but super.terminate still runs.
                            Debug.reportException("", e);
                            CommonPlugin.logError(this.getClass(), "Failed to terminate debugger.", e);
                        }
                    }

                    super.terminate();
                }
            }
        }

        public String getName() throws DebugException
        {
            if (isAvailable())
            {
                // While available, the name is read live from the VM; otherwise the value cached
                // in terminate is returned, which is null if terminate never cached one.
                return mVm == null ? "" : mVm.name();
            }
            else
            {
                return this.mVmName;
            }
        }
    }

}
