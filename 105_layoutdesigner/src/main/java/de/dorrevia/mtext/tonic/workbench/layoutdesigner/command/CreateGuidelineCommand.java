/*
 * Adds a new guideline to a ruler at a fixed position and removes it on undo, refreshing the
 * editor's guideline actions after each change. The guideline is built on the first redo, and
 * later redos add back the same instance. The replace methods can swap that guideline or the root
 * page layout model for another instance, using the maps handed to them.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AbstractBoundsModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.GuidelineData;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.LayoutDesignerRulerProvider;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineCommand;

import java.util.Map;

/**
 * This command is used to create a guideline.
 * 
 */
public class CreateGuidelineCommand extends AbstractGuidelineCommand implements IDesignerObjectCommand, IGuidelineCommand
{
    private final int mPosition;
    private PageLayoutModel mRootModel;
    private LayoutDesignerGraphicalEditor mEditor;

    public CreateGuidelineCommand(LayoutDesignerRulerProvider rulerProvider, int position)
    {
        // No guideline exists yet, so null is passed up and redo creates it.
        super(rulerProvider, null);

        mPosition = position;
        // The root model and the editor are read once here; the root can change later only through
        // replaceDesignerObjects.
        mRootModel = rulerProvider.getModel();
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
        // Only the first run builds the guideline, from the stored position and the ruler's
        // guideline type. After an undo, redo adds back the same object, so replacements made in
        // between stay in effect.
        if(mGuideline == null)
        {
            GuidelineData data = new GuidelineData(mPosition, mRulerProvider.getGuidelineType());
            mGuideline = new Guideline(data);
            ((Guideline)mGuideline).setLayoutDesignerRulerProvider(mRulerProvider);
        }
        getRulerProvider().addGuide(mGuideline);
        mEditor.updateGuidelineActions();
    }

    @Override
    public void undo()
    {
        getRulerProvider().removeGuide(mGuideline);
        mEditor.updateGuidelineActions();
    }
    
    @Override
    public PageLayoutModel[] getDesignerObjects()
    {
        return new PageLayoutModel[] { mRootModel };
    }
    
    @Override
    public void replaceDesignerObjects(Map<AbstractBoundsModel, AbstractBoundsModel> objects)
    {
        AbstractBoundsModel value = objects.get(mRootModel);
        // A mapping to anything other than a PageLayoutModel, or no mapping at all, leaves the
        // current root in place.
        if(value instanceof PageLayoutModel)
        {
            mRootModel = (PageLayoutModel)value;
        }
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
