package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.AbstractVectorGraphicChildContainerObject;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.VirtualGroupObject;

import java.util.List;

/**
 * Dissolves {@link VirtualGroupObject}s. A virtual group only groups the models: the syntax of
 * its children stays where it is, and the group is unregistered from the root.
 */
public class UngroupVirtualGroupCommand extends AbstractUngroupCommand
{
    public UngroupVirtualGroupCommand(String label, GuidelineHandler guidelineHandler)
    {
        super(label, guidelineHandler);
    }

    @Override
    protected boolean isGroup(DesignerObject model)
    {
        return model instanceof VirtualGroupObject;
    }

    /**
     * Unregisters the groups as well; GroupCommand's undo calls ungroup() alone and unregisters
     * itself.
     */
    @Override
    public void redo()
    {
        super.redo();
        if (mModelRoot instanceof DesignerObjectRoot)
        {
            for (AbstractVectorGraphicChildContainerObject group : mGroups)
            {
                ((DesignerObjectRoot) mModelRoot).unregisterVirtualGroup((VirtualGroupObject) group);
            }
        }
    }

    @Override
    public void undo()
    {
        if (mModelRoot instanceof DesignerObjectRoot)
        {
            for (AbstractVectorGraphicChildContainerObject group : mGroups)
            {
                ((DesignerObjectRoot) mModelRoot).registerVirtualGroup((VirtualGroupObject) group, true);
            }
        }
        super.undo();
    }

    @Override
    protected void dissolve(AbstractVectorGraphicChildContainerObject group, ContainerObject parent, int position,
        List<DesignerObject> children)
    {
        // the group's own element is removed as after a paste's undo; the children's syntax stays
        parent.remove(group);
        for (DesignerObject child : children)
        {
            group.remove(child, false);
            parent.add(child);
        }
    }

    @Override
    protected void rebuild(AbstractVectorGraphicChildContainerObject group, ContainerObject parent, int position,
        List<DesignerObject> children)
    {
        for (DesignerObject child : children)
        {
            parent.remove(child, false);
            group.add(child);
        }
        parent.add(Math.min(position, parent.getChildCount()), group);
    }
}
