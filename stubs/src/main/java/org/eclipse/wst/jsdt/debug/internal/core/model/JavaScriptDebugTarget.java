/*
 * Stand-in for the JSDT debug API (org.eclipse.wst.jsdt.debug.core, which no registry serves): the
 * debug target of a script engine that a launch has connected to. The stand-in debugger never
 * suspends a script, so the target has no threads and takes no breakpoints; it ends with its
 * process, or when the user terminates or disconnects it.
 */
package org.eclipse.wst.jsdt.debug.internal.core.model;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine;

/**
 * Works as a debug target only for ending a session: terminate, disconnect or the end of its
 * process ends the machine once and fires one terminate event. Unlike the JSDT target, suspend
 * always throws NOT_SUPPORTED and breakpoint notifications are ignored, where JSDT suspends the
 * machine and installs breakpoints in it.
 */
public class JavaScriptDebugTarget extends DebugElement implements IDebugTarget
{
    /** The debug model of the script debugger. */
    public static final String MODEL_ID = "org.eclipse.wst.jsdt.debug.model";

    private final VirtualMachine fVm;
    private final IProcess fProcess;
    private final ILaunch fLaunch;
    private final boolean fSupportsTerminate;
    private final boolean fSupportsDisconnect;
    private volatile boolean fTerminated;
    private volatile boolean fDisconnected;

    /** Ends this target when its process has ended. */
    private final IDebugEventSetListener fProcessListener = new IDebugEventSetListener()
    {
        public void handleDebugEvents(DebugEvent[] events)
        {
            for (DebugEvent event : events)
            {
                if (event.getSource() == fProcess && event.getKind() == DebugEvent.TERMINATE && isAvailable())
                {
                    try
                    {
                        terminate();
                    }
                    catch (DebugException e)
                    {
                        DebugPlugin.log(e);
                    }
                }
            }
        }
    };

    public JavaScriptDebugTarget(VirtualMachine vm, IProcess process, ILaunch launch, boolean supportsTerminate,
            boolean supportsDisconnect)
    {
        super(null);
        fVm = vm;
        fProcess = process;
        fLaunch = launch;
        fSupportsTerminate = supportsTerminate;
        fSupportsDisconnect = supportsDisconnect;
        DebugPlugin.getDefault().addDebugEventListener(fProcessListener);
        fireCreationEvent();
    }

    /**
     * @return whether the target is still connected to its machine
     */
    public boolean isAvailable()
    {
        return !fTerminated && !fDisconnected;
    }

    public IDebugTarget getDebugTarget()
    {
        return this;
    }

    public ILaunch getLaunch()
    {
        return fLaunch;
    }

    public String getModelIdentifier()
    {
        return MODEL_ID;
    }

    public IProcess getProcess()
    {
        return fProcess;
    }

    public IThread[] getThreads() throws DebugException
    {
        return new IThread[0];
    }

    public boolean hasThreads() throws DebugException
    {
        return false;
    }

    public String getName() throws DebugException
    {
        return fVm.name();
    }

    public boolean supportsBreakpoint(IBreakpoint breakpoint)
    {
        return false;
    }

    public boolean canTerminate()
    {
        return fSupportsTerminate && isAvailable();
    }

    public boolean isTerminated()
    {
        return fTerminated;
    }

    public void terminate() throws DebugException
    {
        synchronized (this)
        {
            if (!isAvailable())
            {
                return;
            }
            fTerminated = true;
        }
        DebugPlugin.getDefault().removeDebugEventListener(fProcessListener);
        fVm.terminate();
        fireTerminateEvent();
    }

    public boolean canDisconnect()
    {
        return fSupportsDisconnect && isAvailable();
    }

    public void disconnect() throws DebugException
    {
        synchronized (this)
        {
            if (!isAvailable())
            {
                return;
            }
            fDisconnected = true;
        }
        DebugPlugin.getDefault().removeDebugEventListener(fProcessListener);
        fVm.dispose();
        fireTerminateEvent();
    }

    public boolean isDisconnected()
    {
        return fDisconnected;
    }

    /** No script is ever held, so there is nothing to resume from here. */
    public boolean canResume()
    {
        return false;
    }

    public boolean canSuspend()
    {
        return false;
    }

    public boolean isSuspended()
    {
        return false;
    }

    public void resume() throws DebugException
    {
        fVm.resume();
    }

    public void suspend() throws DebugException
    {
        throw notSupported("Scripts cannot be suspended.");
    }

    public void breakpointAdded(IBreakpoint breakpoint)
    {
    }

    public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta)
    {
    }

    public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta)
    {
    }

    public boolean supportsStorageRetrieval()
    {
        return false;
    }

    public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException
    {
        throw notSupported("Memory blocks are not supported.");
    }

    private static DebugException notSupported(String message)
    {
        return new DebugException(new Status(IStatus.ERROR, "org.eclipse.wst.jsdt.debug.core",
                DebugException.NOT_SUPPORTED, message, null));
    }
}
