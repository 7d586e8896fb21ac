/*
 * Dissolves groups of one kind, which the subclass picks through isGroup, dissolve and rebuild,
 * and records enough state to build them back. Groups are collected through addElement or
 * setGroup. Execute and redo run ungroup, which first captures each group's parent, position,
 * child list and attached guidelines into four maps and then hands the group to dissolve. Undo
 * reads those maps in reverse group order, calls rebuild and reattaches the guidelines. Both
 * directions end by notifying each distinct parent once. The maps are keyed by the group objects,
 * so replaceDesignerObjects rebuilds all of them when model objects are swapped.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.AbstractVectorGraphicChildContainerObject;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.Guideline;
import de.dorrevia.mtext.workbench.forms.model.StructureChangeEvent;
import de.dorrevia.mtext.workbench.forms.parts.DesignerEditorPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.commands.Command;

/**
 * Dissolves groups again (the reverse of {@link GroupCommand}): the children of each group move
 * back into the group's parent at the group's position and the group is removed. Undo builds the
 * groups again. Subclasses move the children for their kind of group.
 */
public abstract class AbstractUngroupCommand extends Command implements IDesignerObjectCommand
{
    /**
     * May be null; groups are then dissolved and rebuilt without detaching or reattaching any
     * guidelines.
     */
    protected final GuidelineHandler mGuidelineHandler;
    /** Designer object all groups are in */
    protected ContainerObject mModelRoot;
    /** The groups to dissolve */
    protected List<AbstractVectorGraphicChildContainerObject> mGroups = new ArrayList<AbstractVectorGraphicChildContainerObject>();
    /** Parent and position of each group before the last ungroup */
    protected Map<AbstractVectorGraphicChildContainerObject, ContainerObject> mParents = new HashMap<AbstractVectorGraphicChildContainerObject, ContainerObject>();
    /**
     * Index of the group inside its parent, taken just before the group was dissolved; undo passes
     * it back to rebuild.
     */
    protected Map<AbstractVectorGraphicChildContainerObject, Integer> mPositions = new HashMap<AbstractVectorGraphicChildContainerObject, Integer>();
    /** Children of each group before the last ungroup */
    protected Map<AbstractVectorGraphicChildContainerObject, List<DesignerObject>> mChildren = new HashMap<AbstractVectorGraphicChildContainerObject, List<DesignerObject>>();
    /** Guidelines detached from each group */
    protected Map<DesignerObject, Guideline[]> mModelGuidelines = new HashMap<DesignerObject, Guideline[]>();

    public AbstractUngroupCommand(String label, GuidelineHandler guidelineHandler)
    {
        super(label);
        mGuidelineHandler = guidelineHandler;
    }

    /**
     * Whether this command dissolves the given kind of group.
     */
    protected abstract boolean isGroup(DesignerObject model);

    /**
     * Moves the children out of the group into the parent at the given position and removes the
     * group from the parent.
     */
    protected abstract void dissolve(AbstractVectorGraphicChildContainerObject group, ContainerObject parent,
        int position, List<DesignerObject> children);

    /**
     * Moves the children back into the group and puts the group into the parent at the given
     * position.
     */
    protected abstract void rebuild(AbstractVectorGraphicChildContainerObject group, ContainerObject parent,
        int position, List<DesignerObject> children);

    /**
     * Adds the group shown by the edit part; false if it is no group of this kind or already added.
     */
    public boolean addElement(DesignerEditorPart editPart)
    {
        DesignerObject model = editPart.getModel();
        // A model of another kind is refused without touching the root or the group list.
        if (!isGroup(model))
        {
            return false;
        }
        // Only the first accepted group fixes the root; later groups are expected to lie under the
        // same outermost container.
        if (mModelRoot == null)
        {
            // the outermost container is the root, as in GroupCommand
            DesignerEditorPart parent = editPart;
            // The walk keeps overwriting mModelRoot, so the last ContainerObject met going upward,
            // the outermost one, remains. Example: a group in a frame on the page yields the
            // page's model, not the frame's.
            while (parent != null)
            {
                if (parent.getModel() instanceof ContainerObject)
                {
                    mModelRoot = (ContainerObject) parent.getModel();
                }
                // The walk stops at the first parent that is not a DesignerEditorPart.
                parent = (parent.getParent() instanceof DesignerEditorPart) ? (DesignerEditorPart) parent.getParent() : null;
            }
        }
        // The cast relies on isGroup accepting only AbstractVectorGraphicChildContainerObject
        // models.
        AbstractVectorGraphicChildContainerObject group = (AbstractVectorGraphicChildContainerObject) model;
        // A group selected twice is kept once, and the second call returns false.
        if (!mGroups.contains(group))
        {
            return mGroups.add(group);
        }
        return false;
    }

    /**
     * Sets the one group to dissolve (used by GroupCommand's undo).
     */
    public void setGroup(AbstractVectorGraphicChildContainerObject group, ContainerObject modelRoot)
    {
        // Replaces any groups collected before, so afterwards at most one group is dissolved; a
        // null group leaves the list empty and canExecute false.
        mGroups.clear();
        if (group != null)
        {
            mGroups.add(group);
        }
        mModelRoot = modelRoot;
    }

    @Override
    public boolean canExecute()
    {
        // A root to search parents in and at least one group are both needed.
        return mModelRoot != null && !mGroups.isEmpty();
    }

    @Override
    public void execute()
    {
        redo();
    }

    @Override
    public void redo()
    {
        ungroup();
        fireStructureChanged();
    }

    /**
     * Dissolves the groups without notifying the parents.
     */
    public void ungroup()
    {
        // Clearing first means a redo after an undo captures fresh state instead of mixing it with
        // the previous run.
        mParents.clear();
        mPositions.clear();
        mChildren.clear();
        mModelGuidelines.clear();
        for (AbstractVectorGraphicChildContainerObject group : mGroups)
        {
            ContainerObject parent = mModelRoot.findParent(group);
            // A group no longer found under the root is skipped and gets no map entries, so undo
            // skips it too.
            if (parent == null)
            {
                continue;
            }
            // The children are copied before dissolve moves them, so undo still knows which
            // objects belong back in the group.
            List<DesignerObject> children = new ArrayList<DesignerObject>();
            for (int i = 0; i < group.getChildCount(); i++)
            {
                children.add(group.getChild(i));
            }
            // The position reflects the parent after the groups earlier in this loop were already
            // dissolved; undo's reverse order depends on that.
            int position = parent.indexOf(group);
            mParents.put(group, parent);
            mPositions.put(group, Integer.valueOf(position));
            mChildren.put(group, children);
            if (mGuidelineHandler != null)
            {
                // Guidelines are detached before the group leaves the model and are kept per group
                // for undo.
                Guideline[] attached = mGuidelineHandler.getAttachedGuidelines(group);
                mModelGuidelines.put(group, attached);
                mGuidelineHandler.detachModelFromGuidelines(attached, group);
            }
            dissolve(group, parent, position, children);
        }
    }

    @Override
    public boolean canUndo()
    {
        // True only after an ungroup found a parent for at least one group.
        return !mParents.isEmpty();
    }

    @Override
    public void undo()
    {
        // Reverse order rebuilds each group against the parent state its position was recorded in.
        // Example: G1 at 0 with three children and G2 at 2 in one parent; G2 is recorded at 4
        // after G1 spread out, so G2 must be rebuilt before G1 collapses its children again.
        for (int i = mGroups.size() - 1; i >= 0; i--)
        {
            AbstractVectorGraphicChildContainerObject group = mGroups.get(i);
            ContainerObject parent = mParents.get(group);
            if (parent == null)
            {
                continue;
            }
            rebuild(group, parent, mPositions.get(group).intValue(), mChildren.get(group));
            if (mGuidelineHandler != null)
            {
                mGuidelineHandler.attachModelToGuidelines(mModelGuidelines.get(group), group);
            }
        }
        // Parents are notified once after all groups are rebuilt, not after each one.
        fireStructureChanged();
    }

    private void fireStructureChanged()
    {
        // The LinkedHashSet notifies a parent shared by several groups only once, in first-seen
        // order.
        Set<ContainerObject> parents = new LinkedHashSet<ContainerObject>(mParents.values());
        for (ContainerObject parent : parents)
        {
            parent.fireModelEvent(new StructureChangeEvent(parent, -1, -1));
            // After the model event, the parent's syntax element also gets a full update.
            parent.getElement().fullUpdate();
        }
    }

    public DesignerObject[] getDesignerObjects()
    {
        List<DesignerObject> list = new ArrayList<DesignerObject>();
        // The list may hold one object more than once, for example when the root is also a group's
        // direct parent.
        list.add(mModelRoot);
        list.addAll(mGroups);
        list.addAll(mParents.values());
        for (List<DesignerObject> children : mChildren.values())
        {
            list.addAll(children);
        }
        return list.toArray(new DesignerObject[list.size()]);
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModelRoot);
        if (value instanceof ContainerObject)
        {
            mModelRoot = (ContainerObject) value;
        }
        // New maps are built because the existing ones are keyed by the old group objects; reusing
        // them would keep the stale keys.
        Map<AbstractVectorGraphicChildContainerObject, ContainerObject> parents = new HashMap<AbstractVectorGraphicChildContainerObject, ContainerObject>();
        Map<AbstractVectorGraphicChildContainerObject, Integer> positions = new HashMap<AbstractVectorGraphicChildContainerObject, Integer>();
        Map<AbstractVectorGraphicChildContainerObject, List<DesignerObject>> childrenMap = new HashMap<AbstractVectorGraphicChildContainerObject, List<DesignerObject>>();
        Map<DesignerObject, Guideline[]> guidelines = new HashMap<DesignerObject, Guideline[]>();
        for (int i = 0; i < mGroups.size(); i++)
        {
            AbstractVectorGraphicChildContainerObject old = mGroups.get(i);
            AbstractVectorGraphicChildContainerObject group = old;
            value = objects.get(old);
            // A missing mapping, or one of another type, keeps the old group.
            if (value instanceof AbstractVectorGraphicChildContainerObject)
            {
                group = (AbstractVectorGraphicChildContainerObject) value;
                mGroups.set(i, group);
            }
            // Only groups that an ungroup actually recorded carry a parent, a position and
            // children.
            if (mParents.containsKey(old))
            {
                ContainerObject parent = mParents.get(old);
                value = objects.get(parent);
                parents.put(group, value instanceof ContainerObject ? (ContainerObject) value : parent);
                positions.put(group, mPositions.get(old));
                List<DesignerObject> children = new ArrayList<DesignerObject>();
                for (DesignerObject child : mChildren.get(old))
                {
                    value = objects.get(child);
                    // Children without a replacement stay as they are.
                    children.add(value != null ? value : child);
                }
                childrenMap.put(group, children);
            }
            if (mModelGuidelines.containsKey(old))
            {
                // The guideline arrays move to the new key unchanged; the guidelines inside them
                // are not remapped here.
                guidelines.put(group, mModelGuidelines.get(old));
            }
        }
        mParents = parents;
        mPositions = positions;
        mChildren = childrenMap;
        mModelGuidelines = guidelines;
    }
}
