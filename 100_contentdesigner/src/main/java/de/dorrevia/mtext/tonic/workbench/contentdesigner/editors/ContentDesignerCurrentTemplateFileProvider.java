/*
 * Decides which template file counts as current, in priority order: a file pushed explicitly, then
 * the file of an active ModelEditingTemplateContext found in the ContextRegistry, then the
 * designer's own current file. A pushed file overrides both others until it is cleared.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import org.eclipse.core.resources.IFile;

public class ContentDesignerCurrentTemplateFileProvider
{
    private ContentDesigner mContentDesigner;
    private IFile mCurrentTemplateFile;

    public ContentDesignerCurrentTemplateFileProvider(
            ContentDesigner contentDesigner)
    {
        mContentDesigner = contentDesigner;
    }

    /**
     * Get the current template file.
     *
     * @return The file can be <code>null</code>.
     */
    public IFile getCurrentTemplateFile()
    {
        // A pushed file wins even while a model-editing context is active.
        if (mCurrentTemplateFile != null)
        {
            return mCurrentTemplateFile;
        }
        ModelEditingTemplateContext modelEditingTemplateContext = (ModelEditingTemplateContext)ContextRegistry
                .getInstance().get(ModelEditingTemplateContext.class);
        // The context is used only when registered and active; otherwise the lookup falls through
        // to the designer.
        if (modelEditingTemplateContext != null
                && modelEditingTemplateContext.isActive())
        {
            return modelEditingTemplateContext.getTemplateFile();
        }
        return mContentDesigner.getCurrentFile();
    }

    /**
     * Pushing null has the same effect as clearCurrentTemplateFile; there is no stack, so a second
     * push replaces the first.
     */
    public void pushCurrentTemplateFile(IFile file)
    {
        mCurrentTemplateFile = file;
    }

    public void clearCurrentTemplateFile()
    {
        mCurrentTemplateFile = null;
    }

}
