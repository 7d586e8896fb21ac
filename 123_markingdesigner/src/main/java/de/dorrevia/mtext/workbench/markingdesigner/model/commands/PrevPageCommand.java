/*
 * Page-back command that checks with the editor that a previous page exists and then shows it; it
 * only moves the view and cannot be undone.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingDesignerEditor;

import org.eclipse.gef.commands.Command;

public class PrevPageCommand extends Command
{          
    private MarkingDesignerEditor mEditor;
    
    public PrevPageCommand(MarkingDesignerEditor editor)
    {
        this.mEditor = editor;
    }
    
    /**
     * True only with a non-null editor that reports a previous page.
     */
    public boolean canExecute()
    {
        if (this.mEditor != null && this.mEditor.canShowPrevPage()) {
            return true;
        }
        return false;
    }
    
    public void execute()
    {
        // Guarded again so that a direct call on the first page has no effect.
        if (this.canExecute()) {
            this.mEditor.prevPage();
        }
    }
    
    public boolean canUndo()
    {
        return false;
    }
}
