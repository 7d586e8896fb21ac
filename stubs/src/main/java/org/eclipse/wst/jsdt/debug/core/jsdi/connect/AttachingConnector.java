/*
 * Stand-in for the JSDT debug API (org.eclipse.wst.jsdt.debug.core, which no registry serves): a
 * connector that attaches to a debugger that is already listening.
 */
package org.eclipse.wst.jsdt.debug.core.jsdi.connect;

import java.io.IOException;
import java.util.Map;

import org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine;

public interface AttachingConnector extends Connector
{
    /**
     * @param arguments the connection arguments, e.g. "host" and "port"
     * @return the machine attached to
     * @throws IOException if no debugger can be reached with the arguments
     */
    VirtualMachine attach(Map arguments) throws IOException;
}
