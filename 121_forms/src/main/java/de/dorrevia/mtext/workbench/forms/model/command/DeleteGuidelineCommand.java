/*
 * Deletes a guideline undoably, keeping the ruler and the page info's guideline data list in step.
 * The page info is taken once from the ruler's root model at construction; when there is no root,
 * only the ruler changes.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineCommand;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerPageInfo;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.Guideline;
import de.dorrevia.mtext.workbench.forms.parts.DesignerRulerProvider;

import java.util.Map;

/**
 * Removes a guideline from its ruler and its data from the page info's guideline list; undo
 * adds both back (the counterpart of CreateGuidelineCommand).
 */
public class DeleteGuidelineCommand extends AbstractGuidelineCommand implements IGuidelineCommand
{
    private final FormsDesignerPageInfo mPageInfo;

    public DeleteGuidelineCommand(DesignerRulerProvider ruler, Guideline guideline)
    {
        super(ruler, guideline);
        DesignerObjectRoot root = ruler.getModel();
        // A null root gives a null page info, and both redo and undo then leave the data list
        // alone.
        mPageInfo = root == null ? null : root.getPageInfo();
    }

    @Override
    public void execute()
    {
        redo();
    }

    @Override
    public void redo()
    {
        getRulerProvider().removeGuide(mGuideline);
        if (mPageInfo != null)
        {
            mPageInfo.getGuidelineDataList().remove(mGuideline.getGuidelineData());
        }
    }

    @Override
    public void undo()
    {
        getRulerProvider().addGuide(mGuideline);
        if (mPageInfo != null)
        {
            // List.add appends, so after undo the data may sit at another index than it had before
            // the delete.
            mPageInfo.getGuidelineDataList().add(mGuideline.getGuidelineData());
        }
    }

    public Guideline[] getGuidelines()
    {
        return new Guideline[] { (Guideline) mGuideline };
    }

    public void replaceGuidelines(Map<Guideline, Guideline> guidelines)
    {
        // A guideline with no replacement is kept.
        Guideline value = guidelines.get(mGuideline);
        if (value != null)
        {
            mGuideline = value;
        }
    }
}
