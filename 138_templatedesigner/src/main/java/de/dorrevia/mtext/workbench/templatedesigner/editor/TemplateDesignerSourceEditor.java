/*
 * Source editor for templates that can find the metadata file belonging to the template's test
 * data binding. getTestMetadataSource reads the test data binding document from the template
 * properties, resolves it to a workspace file and then hands it to MTextDocumentTemplateCompiler,
 * so the editor and the builder locate the metadata file the same way. The cast in that method
 * depends on createResourceProperties returning template properties.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceEditor;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.common.property.TemplateProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class TemplateDesignerSourceEditor extends MTextSourceEditor
{
    public TemplateDesignerSourceEditor()
    {
    	super(false);
    }

    public IFile getTestMetadataSource()
    {
        TemplateProperties templateProperties=(TemplateProperties)getResourceProperties();
        if (templateProperties!=null)
        {
            String templateName=templateProperties.getTestDataBindingDocument();
            // A null or empty test binding name gives no document, and the method returns null.
            DocumentName document=StringUtilities.isEmpty(templateName)?null:DocumentName.fromPath(templateName);
            if (document!=null)
            {
                // An absolute workspace path is resolved against the workspace root, and a
                // relative one against the current project.
                IPath path=new Path(PathUtil.toWorkspacePath(document.toString()));
                IFile file=null;
                if (path.isAbsolute())
                    file=ResourcesPlugin.getWorkspace().getRoot().getFile(path);
                else
                    file=getCurrentProject().getFile(path);
                
                return MTextDocumentTemplateCompiler.getTestMetadataSource(getCurrentProject(),file);
            }
        }
        
        return null;
    }

	protected ResourceProperties createResourceProperties()
    {
	    return TemplateProperties.getTemplateProperties(getCurrentFile());
    }	
}
