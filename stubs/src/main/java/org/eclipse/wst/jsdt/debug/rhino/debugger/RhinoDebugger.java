/*
 * Stand-in for the JSDT Rhino debugger (org.eclipse.wst.jsdt.debug.rhino.debugger, which no
 * registry serves). It listens at the address of its configuration ("transport=socket,address=N")
 * within this Java VM, where the Rhino attaching connector finds it while it runs. It does not
 * step: the scripts of the contexts that it hears of run unhindered, and a client that attaches
 * can only resume and end the session.
 */
package org.eclipse.wst.jsdt.debug.rhino.debugger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class RhinoDebugger implements ContextFactory.Listener
{
    /** The running debuggers by the port they listen at. */
    private static final Map<Integer, RhinoDebugger> LISTENING = new ConcurrentHashMap<Integer, RhinoDebugger>();

    private final int fPort;

    /** The engine side, through which a launch exempts its own (display) thread. */
    private final RhinoDebuggerImpl impl = new RhinoDebuggerImpl();

    /**
     * @param configString comma separated settings, e.g. "transport=socket,suspend=n,address=5000"
     */
    public RhinoDebugger(String configString)
    {
        Map<String, String> config = new HashMap<String, String>();
        for (String setting : configString.split(","))
        {
            int equals = setting.indexOf('=');
            if (equals > 0)
            {
                config.put(setting.substring(0, equals).trim(), setting.substring(equals + 1).trim());
            }
        }
        if (!"socket".equals(config.get("transport")))
        {
            throw new IllegalArgumentException("Unsupported transport: " + config.get("transport"));
        }
        String address = config.get("address");
        if (address == null)
        {
            throw new IllegalArgumentException("No address in: " + configString);
        }
        fPort = Integer.parseInt(address);
    }

    /**
     * Starts listening at the configured address.
     * 
     * @throws IOException if another debugger listens there
     */
    public void start() throws Exception
    {
        if (LISTENING.putIfAbsent(fPort, this) != null)
        {
            throw new IOException("Address already in use: " + fPort);
        }
    }

    /**
     * Stops listening; a client can no longer attach.
     */
    public void stop() throws Exception
    {
        LISTENING.remove(fPort, this);
    }

    /**
     * @return the debugger that listens at the given port, or null
     */
    public static RhinoDebugger listeningAt(int port)
    {
        return LISTENING.get(port);
    }

    /**
     * The context runs without a debugger: nothing steps through its scripts.
     */
    public void contextCreated(Context cx)
    {
    }

    public void contextReleased(Context cx)
    {
    }

    public static class RhinoDebuggerImpl
    {
        /** Exempts the calling thread from debugging: this debugger never steps, so it runs unhindered already. */
        public void disableThread()
        {
        }
    }
}
