package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug;

import de.dorrevia.mtext.tonic.data.script.ScriptPathUtil;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.JavascriptFileCreator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Locates the template resource a debugged script belongs to, either from the script id alone or
 * from an explicitly given template path.
 */
public class TonicScriptFileInfo
{
    private String  mScriptId;
    private String  mTemplate     = null;

    public TonicScriptFileInfo(String scriptId)
    {
        this.mScriptId = scriptId;
    }

    public TonicScriptFileInfo(String scriptPathAttribute, String template)
    {
        this.mScriptId = scriptPathAttribute;
        this.mTemplate = template;
    }

    public IFile getTemplateFile()
    {
        // An explicit template path takes precedence. Otherwise the resource path is derived from
        // the script id.
        String templatePath = ((this.mTemplate == null) ? ScriptPathUtil.getResourcePathFromScriptId(this.mScriptId)
                : this.mTemplate);
        // An empty path gives null instead of a workspace lookup.
        IFile result = (!templatePath.isEmpty()) ? ResourcesPlugin.getWorkspace().getRoot()
                .getFile(new Path(templatePath)) : null;
        // Only existing files are returned, so callers get null for a missing template.
        return (result != null && result.exists()) ? result : null;
    }

    /**
     * Returns the script path attribute.
     * 
     * @return The script path attribute
     */
    public String getScriptPathAttribute()
    {
        return this.mScriptId;
    }

    /**
     * Returns the path within the data model where the main script is attached to.
     * 
     * @return The path within the data model where the main script is attached to.
     */
    public String getNodePath()
    {
        return ScriptPathUtil.getDataModelNodePathFromScriptId(this.mScriptId);
    }

    /**
     * Builds the row ident for the script editor from the tonic id and resource path contained in the
     * <code>scriptPathAttribute</code>.
     * 
     * @param scriptPathAttribute The <code>scriptPathAttribute</code>
     * @return The row ident
     */
    public static String getRowIndentFromScriptPathAttribute(String scriptPathAttribute)
    {
        if (scriptPathAttribute == null)
        {
            return null;
        }

        String id = ScriptPathUtil.getTonicIdFromScriptId(scriptPathAttribute);
        String resourcePath = ScriptPathUtil.getResourcePathFromScriptId(scriptPathAttribute, true);
        final String rowIdent = JavascriptFileCreator.constructIdForScriptEditor(id, resourcePath);
        return rowIdent;
    }

    public static IPath getScriptResourceNameFromTemplate(IFile template)
    {
        if (template != null)
        {
            IPath path = template.getFullPath();
            // Example: /proj/dir/x.part becomes /proj/dir/.#scripts/x.part.js.
            // getTemplateFromScriptResourceName reverses this mapping.
            path = path.removeLastSegments(1).addTrailingSeparator().append(".#scripts") //$NON-NLS-1$ 
                    .addTrailingSeparator().append(template.getName() + ".js"); //$NON-NLS-1$
            return path;
        }
        return null;
    }

    public static IFile getTemplateFromScriptResourceName(IFile scriptFile)
    {
        IPath fullPath = scriptFile.getFullPath();
        String scriptName = fullPath.lastSegment();
        // Example: /proj/dir/.#scripts/x.part.js gives /proj/dir/x.part. Only the last extension
        // is stripped.
        IPath path = fullPath.removeLastSegments(2).append(scriptName).removeFileExtension();
        // The returned handle may point to a file that does not exist. Any exception from the
        // lookup yields null.
        try
        {
            final IFile result = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

}
