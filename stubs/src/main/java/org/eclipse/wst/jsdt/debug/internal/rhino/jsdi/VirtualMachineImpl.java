/*
 * Stand-in for the JSDT Rhino debugger's client side (org.eclipse.wst.jsdt.debug.rhino, which no
 * registry serves): the connection to a Rhino debugger. The stand-in debugger holds no script, so
 * resuming has nothing to let go on; terminating stops the debugger.
 */
package org.eclipse.wst.jsdt.debug.internal.rhino.jsdi;

import org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine;
import org.eclipse.wst.jsdt.debug.rhino.debugger.RhinoDebugger;

public class VirtualMachineImpl implements VirtualMachine
{
    private final RhinoDebugger fDebugger;
    private final String fName;
    private volatile boolean fConnected = true;

    public VirtualMachineImpl(RhinoDebugger debugger, String host, int port)
    {
        fDebugger = debugger;
        fName = "Rhino (" + host + ":" + port + ")";
    }

    public String name()
    {
        return fName;
    }

    public void resume()
    {
        if (!fConnected)
        {
            throw new IllegalStateException("Disconnected from " + fName);
        }
    }

    public void terminate()
    {
        if (fConnected)
        {
            fConnected = false;
            try
            {
                fDebugger.stop();
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Failed to stop " + fName, e);
            }
        }
    }

    public void dispose()
    {
        fConnected = false;
    }
}
