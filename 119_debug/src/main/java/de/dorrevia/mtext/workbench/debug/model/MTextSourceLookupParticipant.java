/*
 * Resolves debug elements to source elements during source lookup. findSourceElements tries three
 * candidates in turn. First it takes a script path from a marker, a JavaScript stack frame or a
 * script, and wraps it in DataModelScriptFileInfo. Next it tries the workspace file at the path
 * from getSourceName. Last it falls back to the superclass lookup. getSourceName maps an
 * MTextStackFrame's resource name through DocumentName and PathUtil to an OS path, and converts
 * any other object's script path into a model path.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.format.util.ScriptPathUtil;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;
import org.eclipse.wst.jsdt.debug.core.model.IScript;
import org.eclipse.wst.jsdt.debug.internal.core.model.JavaScriptStackFrame;

public class MTextSourceLookupParticipant extends AbstractSourceLookupParticipant
{
    public Object[] findSourceElements(Object object) throws CoreException
    {
        String source = getScriptPath(object);
        DataModelScriptFileInfo fi;
        
        if (source != null)
        {
            // The wrapper is returned only when it yields a script file input; otherwise control
            // falls through to the workspace file check.
            fi = new DataModelScriptFileInfo(source);
            
            if (fi.getScriptFileInput() != null) return new Object[] {fi};
        }
        
        source = getSourceName(object);
        
        if (source != null)
        {
            Path  path = new Path(source);
            IFile file;
       
            // getFile builds a handle whether or not the file is there, so the exists() check is
            // what decides this candidate.
            file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);

            if (file.exists()) return new Object[] { file };
        }

        // Reached when neither the script path nor the workspace file resolved.
        return super.findSourceElements(object);
    }

    public String getSourceName(Object object) throws CoreException
    {
        if (object instanceof MTextStackFrame)
        {
            MTextStackFrame frame = (MTextStackFrame) object;
            String          result = frame.getResourceName();

            DocumentName    name = DocumentName.fromResourceName(result);
            // The resource type derived from the document name decides which workspace path
            // PathUtil builds; toOSString returns it with platform separators.
            ResourceType    resourceType = DebugThread.getResourceType(name);
            IPath           resource = PathUtil.fromDocumentName(name, resourceType);
            return resource.toOSString();
        }
        else
        {
            String sourcePath = getScriptPath(object);

            // Null here means the object is none of the kinds getScriptPath handles, and that null
            // is passed on to the caller.
            if (sourcePath == null) return sourcePath;
            
            return ScriptPathUtil.getModelPathFromScriptPath(sourcePath);
        }
    }
    
    private String getScriptPath(Object object) throws CoreException
    {
        String sourcePath = null;
        
        // For a marker, the full workspace path of its resource, as a string, is turned into the
        // script path attribute.
        if (object instanceof IMarker)
            sourcePath = ScriptPathUtil.getScriptPathAttributeFromScriptResourceName(((IMarker) object).getResource().getFullPath().toString());
        else if (object instanceof JavaScriptStackFrame)
            sourcePath = ((JavaScriptStackFrame) object).getSourcePath();
        else if (object instanceof IScript)
        {
            IScript script = (IScript) object;
            
            // For a script, its source URI in string form serves as the path.
            sourcePath = script.sourceURI().toString();
        }
        
        return sourcePath;
    }
}
