/*
 * Moves a guideline to a new ruler position and back on undo, refreshing the editor's guideline
 * actions after each move. Both the target and the original position are computed once, at
 * construction. replaceGuidelines can swap the guideline instance that later moves act on.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.LayoutDesignerRulerProvider;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineCommand;

import java.util.Map;

/**
 * This command is used to move a guideline.
 * 
 */
public class MoveGuidelineCommand extends AbstractGuidelineCommand implements IGuidelineCommand
{
    private final int mPosition;
    private final int mOriginalPosition;
    private final LayoutDesignerGraphicalEditor mEditor;

    public MoveGuidelineCommand(LayoutDesignerRulerProvider ruler, Guideline guideline, int positionDelta)
    {
        super(ruler, guideline);

        // The target is the current position plus the delta, so a guideline at 100 moved by -20
        // goes to 80, and undo returns it to 100.
        mPosition = guideline.getPosition() + positionDelta;
        // Read at construction, so undo returns to this position even if the guideline moved in
        // the meantime.
        mOriginalPosition = mGuideline.getPosition();
        mEditor = ruler.getEditor();
    }

    @Override
    public void redo()
    {
        getRulerProvider().moveGuide(mGuideline, mPosition);
        mEditor.updateGuidelineActions();
    }

    @Override
    public void undo()
    {
        getRulerProvider().moveGuide(mGuideline, mOriginalPosition);
        mEditor.updateGuidelineActions();
    }

    @Override
    public void execute()
    {
        redo();
    }

    @Override
    public Guideline[] getGuidelines()
    {
        return new Guideline[] {(Guideline)mGuideline};
    }

    @Override
    public void replaceGuidelines(Map<Guideline, Guideline> replacements)
    {
        Guideline value = replacements.get(mGuideline);
        // Guidelines with no entry in the map are kept unchanged.
        if(value != null)
        {
            mGuideline = value;
        }
    }
}
