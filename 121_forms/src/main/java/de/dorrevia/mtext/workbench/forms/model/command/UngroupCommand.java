/*
 * Ungroup command for GroupObject instances. Dissolve moves each child out of the group into the
 * group's parent, starting at the given position. Rebuild, used on undo, moves the children back
 * into the group and reinserts the group. Both pass true to remove, where the virtual-group
 * variant passes false.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.AbstractVectorGraphicChildContainerObject;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.GroupObject;

import java.util.List;

/**
 * Dissolves {@link GroupObject}s: the children and their syntax move from the group into the
 * group's parent, and the group and its syntax are removed.
 */
public class UngroupCommand extends AbstractUngroupCommand
{
    public UngroupCommand(String label, GuidelineHandler guidelineHandler)
    {
        super(label, guidelineHandler);
    }

    @Override
    protected boolean isGroup(DesignerObject model)
    {
        return model instanceof GroupObject;
    }

    @Override
    protected void dissolve(AbstractVectorGraphicChildContainerObject group, ContainerObject parent, int position,
        List<DesignerObject> children)
    {
        // The group leaves the parent first, so the children fill the slots starting at position.
        parent.remove(group);
        for (int i = 0; i < children.size(); i++)
        {
            DesignerObject child = children.get(i);
            group.remove(child, true);
            // Consecutive indexes keep the children's order; Math.min clamps an index past the end
            // to an append. Example: position 2 with children a and b puts a at 2 and b at 3.
            parent.add(Math.min(position + i, parent.getChildCount()), child);
        }
    }

    @Override
    protected void rebuild(AbstractVectorGraphicChildContainerObject group, ContainerObject parent, int position,
        List<DesignerObject> children)
    {
        for (DesignerObject child : children)
        {
            parent.remove(child, true);
            group.add(child);
        }
        // Reinserts the group at its recorded position, clamped to the end if the parent now has
        // fewer children.
        parent.add(Math.min(position, parent.getChildCount()), group);
    }
}
