/*
 * Stand-in for the JSDT debug API (org.eclipse.wst.jsdt.debug.core, which no registry serves): the
 * connection to a script engine's debugger, as the launches use it. The stand-in debugger never
 * suspends a script, so there are no threads, scripts or breakpoints to ask a machine for.
 */
package org.eclipse.wst.jsdt.debug.core.jsdi;

public interface VirtualMachine
{
    /**
     * @return a name for the machine that a user can tell apart from others
     */
    String name();

    /**
     * Resumes every script that the debugger holds.
     */
    void resume();

    /**
     * Ends the debugger of the machine and the connection to it.
     */
    void terminate();

    /**
     * Ends the connection to the machine and leaves its debugger running.
     */
    void dispose();
}
