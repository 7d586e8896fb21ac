/*
 * Renames the element of a designer object as an undoable step and keeps guideline attachments in
 * step with the new id. Only objects whose element is an IIdentifiableSyntax can take part;
 * execute saves the current id, and redo and undo both go through setId with the old and new id
 * swapped. The guideline id lists are edited before the element id changes, and a property change
 * is fired last.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.Guideline;

import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Sets the id of the element of a designer object. Guidelines keep the ids of the objects
 * attached to them, so the attached guidelines are told the new id as well.
 */
public class SetIdCommand extends Command implements IDesignerObjectCommand
{
    private DesignerObject mModel;
    private final String mNewId;
    private String mOldId;
    /** May be null, in which case no guideline is updated. */
    private final GuidelineHandler mGuidelineHandler;

    public SetIdCommand(DesignerObject model, String id, GuidelineHandler guidelineHandler)
    {
        mModel = model;
        mNewId = id;
        mGuidelineHandler = guidelineHandler;
    }

    @Override
    public boolean canExecute()
    {
        return mModel != null && mModel.getElement() instanceof IIdentifiableSyntax;
    }

    @Override
    public void execute()
    {
        if (!canExecute())
        {
            return;
        }
        // If the element had no id, mOldId is null, and undo later sets the id back to null while
        // only removing the new id from the guidelines.
        mOldId = ((IIdentifiableSyntax) mModel.getElement()).getId(false);
        redo();
    }

    @Override
    public void redo()
    {
        setId(mOldId, mNewId);
    }

    @Override
    public void undo()
    {
        setId(mNewId, mOldId);
    }

    private void setId(String from, String to)
    {
        IIdentifiableSyntax element = (IIdentifiableSyntax) mModel.getElement();
        if (mGuidelineHandler != null)
        {
            for (Guideline guideline : mGuidelineHandler.getAttachedGuidelines(mModel))
            {
                List<String> ids = guideline.getAttachedIds();
                if (ids != null)
                {
                    // Example: attached ids [a, b] renamed from a to c become [b, c], and undoing
                    // gives [b, a], so the order can change; a null target only removes.
                    ids.remove(from);
                    // The contains check keeps an id from being listed twice.
                    if (to != null && !ids.contains(to))
                    {
                        ids.add(to);
                    }
                }
            }
        }
        element.setId(to);
        mModel.firePropertyChange();
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        if (value != null)
        {
            mModel = value;
        }
    }
}
