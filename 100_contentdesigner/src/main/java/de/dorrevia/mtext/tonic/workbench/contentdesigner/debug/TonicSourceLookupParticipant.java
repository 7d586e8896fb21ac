/*
 * Resolves a debug object (a breakpoint marker, a JSDT stack frame or a script) to the source
 * element that should be shown for it. getScriptPath reads the raw script path from the object.
 * findSourceElements wraps that path in a TonicScriptFileInfo and returns it when its template
 * file exists. Frames running in a TonicScriptDebugProcess get special routing: a data model
 * template wins first, then the template named by the process. Otherwise the script path is
 * converted to a model path through getSourceName. That path is returned as a workspace file if
 * one exists, and in all remaining cases lookup is left to the superclass.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug;

import de.dorrevia.mtext.format.util.ScriptPathUtil;
import de.dorrevia.mtext.util.StringUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;
import org.eclipse.wst.jsdt.debug.core.model.IScript;
import org.eclipse.wst.jsdt.debug.internal.core.model.JavaScriptStackFrame;

public class TonicSourceLookupParticipant extends AbstractSourceLookupParticipant
{
    @Override
    public Object[] findSourceElements(Object object) throws CoreException
    {
        // The path is null for any object other than a marker, a JSDT stack frame or a script.
        String source = getScriptPath(object);
        if (source != null)
        {
            TonicScriptFileInfo dataModelScriptFileInfo = new TonicScriptFileInfo(source);
            final IFile templateFile = dataModelScriptFileInfo.getTemplateFile();
            // When no template file exists the extension is null, which also passes the "js" check
            // below.
            final String fileExtension = (templateFile != null) ? templateFile.getFileExtension() : null;
            // Plain .js templates skip the Tonic routing and fall through to the existence check
            // at the end.
            if (!"js".equals(fileExtension) && object instanceof JavaScriptStackFrame && ((JavaScriptStackFrame)object).getDebugTarget().getProcess() instanceof TonicScriptDebugProcess)
            {
                if(dataModelScriptFileInfo.getTemplateFile() != null && "datamodel".equals(fileExtension))
                {
                    return new Object[] {dataModelScriptFileInfo};
                }

                // NOTE: Special handling for Tonic templates like parts, views and stylesheets.
                //       We always will see the scriptPathAttribute but later we need the template name
                final String template = ((TonicScriptDebugProcess)((JavaScriptStackFrame)object).getDebugTarget().getProcess()).getTemplate();
                // With an empty template name the frame is handled like any other object by the
                // check below.
                if(!StringUtilities.isEmpty(template))
                {
                    return new Object[] {new TonicScriptFileInfo(source, template)};
                }
            }

            // This path covers objects outside a Tonic process and Tonic frames with no template
            // name.
            if(dataModelScriptFileInfo.getTemplateFile() != null)
            {
                return new Object[] {dataModelScriptFileInfo};
            }
        }

        // Fallback: the model path derived from the script path is treated as a workspace-relative
        // file path.
        source = getSourceName(object);
        if (source == null)
        {
            return super.findSourceElements(object);
        }
        Path path = new Path(source);
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);

        // getFile returns a handle even for a missing resource, so existence has to be checked
        // before returning it.
        if (file.exists())
        {
            return new Object[]
            { file };
        }
        return super.findSourceElements(object);
    }

    /**
     * Maps the script path to a model path; when there is no script path the result is null.
     */
    public String getSourceName(Object object) throws CoreException
    {
        String sourcePath = getScriptPath(object);
        if (sourcePath == null)
        {
            return sourcePath;
        }

        return ScriptPathUtil.getModelPathFromScriptPath(sourcePath);
    }

    /**
     * Returns the script path or <code>null</code> if none.
     *
     * @param object The object to get the script path from
     * @return The script path or <code>null</code> if none
     * @throws CoreException on internal error
     */
    public static String getScriptPath(Object object) throws CoreException
    {
        String scriptPath = null;
        if (object instanceof IMarker)
        {
            // For markers, the JSDT script path attribute is preferred and the
            // targetEditorPropertyID attribute serves as the fallback.
            scriptPath = ((IMarker) object).getAttribute("org.eclipse.wst.jsdt.debug.core.script_path", null); //$NON-NLS-1$
            if (scriptPath == null)
            {
                scriptPath = ((IMarker) object).getAttribute("targetEditorPropertyID", null); //$NON-NLS-1$ 
            }
        }
        else if (object instanceof JavaScriptStackFrame)
        {
            JavaScriptStackFrame stack = (JavaScriptStackFrame) object;
            // A stack frame supplies its source path directly.
            scriptPath = stack.getSourcePath();
        }
        else if (object instanceof IScript)
        {
            IScript script = (IScript) object;
            // A script supplies its source URI, converted to a string.
            scriptPath = script.sourceURI().toString();
        }

        return scriptPath;
    }

}
