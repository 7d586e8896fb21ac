/*
 * Stand-in for the JSDT Rhino debugger's client side (org.eclipse.wst.jsdt.debug.rhino, which no
 * registry serves): attaches to the Rhino debugger that listens at "host" and "port". The stand-in
 * debugger listens within this Java VM, so only a local host can be reached.
 */
package org.eclipse.wst.jsdt.debug.internal.rhino.jsdi.connect;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Map;

import org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine;
import org.eclipse.wst.jsdt.debug.core.jsdi.connect.AttachingConnector;
import org.eclipse.wst.jsdt.debug.internal.rhino.jsdi.VirtualMachineImpl;
import org.eclipse.wst.jsdt.debug.rhino.debugger.RhinoDebugger;

public class RhinoAttachingConnector implements AttachingConnector
{
    public VirtualMachine attach(Map arguments) throws IOException
    {
        Object hostArgument = arguments.get("host");
        Object portArgument = arguments.get("port");
        String host = hostArgument == null ? "localhost" : hostArgument.toString();
        int port;
        try
        {
            port = Integer.parseInt(String.valueOf(portArgument));
        }
        catch (NumberFormatException e)
        {
            throw new IOException("Invalid port: " + portArgument, e);
        }
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress() && !address.isAnyLocalAddress()
                && NetworkInterface.getByInetAddress(address) == null)
        {
            throw new ConnectException("No Rhino debugger can be reached at " + host);
        }
        RhinoDebugger debugger = RhinoDebugger.listeningAt(port);
        if (debugger == null)
        {
            throw new ConnectException("Connection refused: " + host + ":" + port);
        }
        return new VirtualMachineImpl(debugger, host, port);
    }
}
