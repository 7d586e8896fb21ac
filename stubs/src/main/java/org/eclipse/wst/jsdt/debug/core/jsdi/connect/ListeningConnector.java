/*
 * Stand-in for the JSDT debug API (org.eclipse.wst.jsdt.debug.core, which no registry serves): a
 * connector that waits for a debugger to connect.
 */
package org.eclipse.wst.jsdt.debug.core.jsdi.connect;

import java.io.IOException;
import java.util.Map;

import org.eclipse.wst.jsdt.debug.core.jsdi.VirtualMachine;

public interface ListeningConnector extends Connector
{
    /**
     * @param arguments the connection arguments, e.g. "port"
     * @return the machine that connected
     * @throws IOException if no debugger connects
     */
    VirtualMachine accept(Map arguments) throws IOException;
}
