/*
 * Maps objects found during debug source lookup to editors. initializeParticipants registers the
 * Tonic participant, the MText participant and the JSDT JavaScript participant, in that order.
 * getEditorInput wraps a TonicScriptFileInfo in a VirtualNodeScriptEditorInput bound to its
 * template file, and wraps a plain IFile in a FileEditorInput. getEditorId then chooses the
 * workbench default editor for the file behind that input.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug;

import de.dorrevia.mtext.workbench.debug.model.MTextSourceLookupParticipant;
import de.dorrevia.mtext.workbench.debug.model.VirtualNodeScriptEditorInput;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;
import org.eclipse.debug.ui.ISourcePresentation;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.wst.jsdt.debug.internal.core.launching.JavaScriptSourceLookupParticipant;

public class TonicSourceLookupDirector extends AbstractSourceLookupDirector implements ISourcePresentation
{
    public void initializeParticipants()
    {
        // The Tonic participant is added first so that Tonic script paths are resolved to
        // templates before the generic JavaScript participant sees them.
        addParticipants(new ISourceLookupParticipant[]
        { new TonicSourceLookupParticipant(), new MTextSourceLookupParticipant(), new JavaScriptSourceLookupParticipant() });
    }

    public IEditorInput getEditorInput(Object element)
    {
        if (element instanceof TonicScriptFileInfo)
        {
            TonicScriptFileInfo pathHolder = (TonicScriptFileInfo) element;
            IFile template = pathHolder.getTemplateFile();
            // For a data model template the virtual script is addressed by the node path taken
            // from the script id; other templates use the script path attribute unchanged.
            if("datamodel".equals(template.getFileExtension()))
            {
                return new VirtualNodeScriptEditorInput(template, pathHolder.getNodePath());                
            }
            else
            {
                return new VirtualNodeScriptEditorInput(template, pathHolder.getScriptPathAttribute());
            }
        }
        else if (element instanceof IFile)
        {
            // A workspace file returned by a participant, for example a standalone script, opens
            // as an ordinary file.
            return new FileEditorInput((IFile) element);
        }

        // Any other element type gets no editor input.
        return null;
    }

    public String getEditorId(IEditorInput input, Object element)
    {
        IFile fileName = null;
        if (input instanceof FileEditorInput)
        {
            fileName = ((FileEditorInput) input).getFile();
        }
        else if ((element instanceof TonicScriptFileInfo) && (((TonicScriptFileInfo) element).getTemplateFile() != null))
        {
            fileName = ((TonicScriptFileInfo) element).getTemplateFile();
        }
        if (fileName != null)
        {
            // Passing true lets the file's content type guide the choice of editor. A file with no
            // registered editor results in a null id.
            final IEditorDescriptor defaultEditor = IDE.getDefaultEditor(fileName, true);
            return (defaultEditor != null) ? defaultEditor.getId() : null;
        }
        
        return null;
    }
}
