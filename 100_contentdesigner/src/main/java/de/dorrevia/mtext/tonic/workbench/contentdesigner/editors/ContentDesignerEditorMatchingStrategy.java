/*
 * Decides whether an open editor should be reused for an input by comparing the file behind that
 * editor with the file the input refers to. Data binding and script files are first mapped back to
 * their template, while template and mtxz files are compared directly. A template input that also
 * carries a virtual node path hands that path to the matched designer, restoring the editor part
 * first if it is not loaded. Other inputs fall back to plain equality of the two editor inputs,
 * and so do data binding files with no template.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.debug.TonicScriptFileInfo;
import de.dorrevia.mtext.workbench.datamapping.util.DataBindingHelper;
import de.dorrevia.mtext.workbench.debug.model.VirtualNodeScriptEditorInput;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;

public class ContentDesignerEditorMatchingStrategy implements IEditorMatchingStrategy
{
    @Override
    public boolean matches(IEditorReference editorRef,IEditorInput input)
    {
        // This is null when the editor's input cannot be read or is neither a file input nor an
        // MtxzFileInput, and then none of the file comparisons below can succeed.
        IFile editorFile = getEditorFile(editorRef);
        if (input instanceof IFileEditorInput)
        {
            IFile file = ((IFileEditorInput)input).getFile();
            if (file != null)
            {
                String fileExtension = file.getFileExtension();
                if ("dataBinding".equalsIgnoreCase(fileExtension))
                {
                    // When no template is found, control falls through to the input equality check
                    // at the end of the method.
                    IFile templateFile = DataBindingHelper.getTemplateFromDataBinding(file);
                    if (templateFile != null)
                    {
                        return templateFile.equals(editorFile);
                    }
                }
                else if ("template".equalsIgnoreCase(fileExtension))
                {
                    boolean result = file.equals(editorFile);
                    if (result && input instanceof VirtualNodeScriptEditorInput)
                    {
                        // getEditor(false) returns null while the part is not yet restored, so
                        // getEditor(true) is called to restore it before the path can be handed
                        // over.
                        IEditorPart iEditor = editorRef.getEditor(false);
                        if (iEditor == null)
                        {
                            iEditor = editorRef.getEditor(true);
                        }
                        ((ContentDesigner)iEditor).setRequestedElementPath(((VirtualNodeScriptEditorInput)input).getNodePath());
                    }
                    return result;
                }
                else if ("js".equalsIgnoreCase(fileExtension))
                {
                    // A script with no resolvable template never matches, and it does not reach
                    // the input equality fallback.
                    IFile template = TonicScriptFileInfo.getTemplateFromScriptResourceName(file);
                    if (template != null && template.equals(editorFile))
                    {
                        return true;
                    }
                    return false;
                }
                else if ("mtxz".equalsIgnoreCase(fileExtension))
                {
                    boolean result = file.equals(editorFile);
                    return result;
                }
            }
        }
        try
        {
            // Reading the open editor's input can throw PartInitException when the part cannot be
            // restored; that case counts as no match.
            if (input != null && input.equals(editorRef.getEditorInput()))
            {
                return true;
            }
            return false;
        }
        catch (PartInitException ex)
        {
            return false;
        }
    }

    /**
     * Returns the file for plain file inputs and the save-as file for MtxzFileInput, or null on
     * failure or for any other input type.
     */
    protected IFile getEditorFile(IEditorReference editorRef)
    {
        IEditorInput editorInput;
        try
        {
            editorInput = editorRef.getEditorInput();
        }
        catch (PartInitException ex)
        {
            editorInput = null;
        }
        if (editorInput instanceof IFileEditorInput)
        {
            return ((IFileEditorInput)editorInput).getFile();
        }
        else if (editorInput instanceof MtxzFileInput)
        {
            return ((MtxzFileInput)editorInput).getSaveAsFile();
        }
        return null;
    }
}
