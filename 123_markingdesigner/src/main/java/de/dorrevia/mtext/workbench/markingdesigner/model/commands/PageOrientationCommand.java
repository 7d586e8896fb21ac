/*
 * Switches the page orientation between landscape and portrait through the editor's configuration
 * handler, once the editor confirms a change is allowed. It also reads back the current
 * orientation from the same handler. The change is not undoable.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingDesignerEditor;

import org.eclipse.gef.commands.Command;

public class PageOrientationCommand extends Command
{          
    private MarkingDesignerEditor mEditor;
    
    public PageOrientationCommand(MarkingDesignerEditor editor)
    {
        this.mEditor = editor;
    }
    
    public boolean canExecute()
    {
        if (this.mEditor != null && this.mEditor.canChangePageOrientation()) {
            return true;
        }
        return false;
    }
    
    /**
     * Overloads Command.execute() instead of overriding it, so a caller must invoke this method
     * directly with the wanted orientation; true selects landscape and false selects portrait.
     */
    public void execute(boolean landscape)
    {
        // Repeats the canExecute check, so a null editor or a refused orientation change leaves
        // the configuration untouched.
        if (this.canExecute()) {
            if (landscape) {
                this.mEditor.getMomsConfigurationHandler().setOrientationLandscape();
            }
            else {
                this.mEditor.getMomsConfigurationHandler().setOrientationPortrait();
            }
        }
    }
    
    public boolean canUndo()
    {
        return false;
    }

    /**
     * Get the current page orientation
     * @return -1 if there is no editor, otherwise the orientation
     *         reported by the configuration handler
     */
	public int getCurrentOrientation() {
		if(this.mEditor == null) {
			return -1;
		}
		return this.mEditor.getMomsConfigurationHandler().getCurrentOrientation();
	}
}
