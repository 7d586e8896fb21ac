/*
 * Decides whether an editor that is already open should be reused for an input: it matches when
 * the editor's current input equals the requested one, and for virtual node script inputs it also
 * hands the node path to that editor.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditor;
import de.dorrevia.mtext.workbench.debug.model.VirtualNodeScriptEditorInput;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;

public class DataModelEditorMatchingStrategy implements IEditorMatchingStrategy
{

    public boolean matches(IEditorReference editorRef, IEditorInput input)
    {

        try
        {
            IEditorInput editorInput = editorRef.getEditorInput();
            // Passing false avoids restoring an editor that has not been instantiated just to
            // compare inputs.
            IEditorPart iEditor = editorRef.getEditor(false);

            boolean result = editorInput != null && editorInput.equals(input);
            if (result && input instanceof VirtualNodeScriptEditorInput)
            { // pass the node path of the input on to the matching editor
                if (iEditor == null)
                {
                    // The editor is restored only for a matching virtual node script input,
                    // because the node path must be set on a live DataModelEditor.
                    iEditor = editorRef.getEditor(true);
                }
                DataModelEditor editor = (DataModelEditor) iEditor;
                editor.setPath(((VirtualNodeScriptEditorInput) input).getNodePath());
            }

            return result;
        }
        catch (PartInitException e)
        {
            // An editor whose input or part cannot be restored counts as no match.
            return false;
        }
    }
}
