/*
 * Stand-in for the JSDT debug API (org.eclipse.wst.jsdt.debug.core, which no registry serves): the
 * source lookup participant for scripts. It names the source of a script or of a script's frame,
 * which the director's containers then find by that name.
 */
package org.eclipse.wst.jsdt.debug.internal.core.launching;

import java.net.URI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;
import org.eclipse.wst.jsdt.debug.core.model.IScript;
import org.eclipse.wst.jsdt.debug.internal.core.model.JavaScriptStackFrame;

public class JavaScriptSourceLookupParticipant extends AbstractSourceLookupParticipant
{
    public String getSourceName(Object object) throws CoreException
    {
        if (object instanceof JavaScriptStackFrame)
        {
            return ((JavaScriptStackFrame) object).getSourcePath();
        }
        if (object instanceof IScript)
        {
            URI uri = ((IScript) object).sourceURI();
            if (uri != null)
            {
                // a file or workspace URI names its source by its path, any other by the whole URI
                return uri.getPath() != null ? uri.getPath() : uri.toString();
            }
        }
        return null;
    }
}
