/*
 * Stand-in for the JSDT debugger's breakpoint type (org.eclipse.wst.jsdt.debug, not served by any
 * Maven registry). Only its type is used: the debug plug-in's breakpoint listener reacts to
 * breakpoints of this class. Without the JSDT debugger no such breakpoint is ever created.
 */
package org.eclipse.wst.jsdt.debug.internal.core.breakpoints;

import org.eclipse.debug.core.model.Breakpoint;

public abstract class JavaScriptBreakpoint extends Breakpoint
{
}
