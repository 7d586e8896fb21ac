/*
 * Stand-in for the JSDT debug API (org.eclipse.wst.jsdt.debug.core, which no registry serves): a
 * frame of a suspended script. The stand-in debugger never suspends a script, so no frame is made;
 * source lookup asks a frame for the path of its script.
 */
package org.eclipse.wst.jsdt.debug.internal.core.model;

public class JavaScriptStackFrame
{
    private final JavaScriptDebugTarget fTarget;
    private final String fSourcePath;

    /**
     * @param target the target whose script is suspended in this frame
     * @param sourcePath the path of the script's source as the engine names it
     */
    public JavaScriptStackFrame(JavaScriptDebugTarget target, String sourcePath)
    {
        fTarget = target;
        fSourcePath = sourcePath;
    }

    public JavaScriptDebugTarget getDebugTarget()
    {
        return fTarget;
    }

    public String getSourcePath()
    {
        return fSourcePath;
    }
}
