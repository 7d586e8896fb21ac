/*
 * Stand-in for the JSDT debug API (org.eclipse.wst.jsdt.debug.core, which no registry serves): the
 * common type of the ways to connect to a script engine's debugger.
 */
package org.eclipse.wst.jsdt.debug.core.jsdi.connect;

public interface Connector
{
}
