/*
 * Removes one guideline from its ruler and adds the same instance back on undo, refreshing the
 * editor's guideline actions after each change. The guideline reference can be swapped through
 * replaceGuidelines, and both redo and undo act on whichever instance is current at the time.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.LayoutDesignerRulerProvider;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineCommand;

import java.util.Map;

/**
 * This command is used to delete a guideline.
 * 
 */
public class DeleteGuidelineCommand extends AbstractGuidelineCommand implements IGuidelineCommand
{
    private LayoutDesignerGraphicalEditor mEditor;

    public DeleteGuidelineCommand(LayoutDesignerRulerProvider ruler, Guideline guideline)
    {
        super(ruler, guideline);
        
        // The editor is taken from the ruler provider once, at construction.
        mEditor = ((LayoutDesignerRulerProvider)getRulerProvider()).getEditor();
    }

    @Override
    public void execute()
    {
        redo();
    }
    
    @Override
    public void redo()
    {
        // Actions are refreshed after the ruler change, so their state reflects the guideline set
        // without this guideline.
        getRulerProvider().removeGuide(mGuideline);
        mEditor.updateGuidelineActions();
    }

    @Override
    public void undo()
    {
        getRulerProvider().addGuide(mGuideline);
        mEditor.updateGuidelineActions();
    }
    
    public Guideline getGuideline()
    {
      return (Guideline)mGuideline;
    }

    @Override
    public Guideline[] getGuidelines()
    {
        return new Guideline[] { (Guideline)mGuideline };
    }

    @Override
    public void replaceGuidelines(Map<Guideline, Guideline> guidelines)
    {
        Guideline value = guidelines.get(mGuideline);
        // Guidelines with no entry in the map are kept unchanged.
        if(value != null)
        {
            mGuideline = value;
        }
    }
}
