/*
 * Deletes one designer object from a container model and restores it on undo. Redo first detaches
 * the object from its guidelines and records its model index, its syntax parent and its syntax
 * index. For a virtual group in the root it also unregisters the group and removes its members'
 * syntax before the object itself is removed. Undo reinserts the model, moves it back to its
 * syntax position, registers a virtual group again, restores the member syntax and finally
 * reattaches the guidelines. All recorded state is taken again on every redo.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.Guideline;
import de.dorrevia.mtext.workbench.forms.model.VirtualGroupObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Removes a designer object (and its syntax) from its parent and detaches it from its
 * guidelines; undo puts it back at its position and attaches it again.
 */
public class DeleteCommand extends Command implements IDesignerObjectCommand
{
    private ContainerObject mParent;
    private DesignerObject mChild;
    private final GuidelineHandler mGuidelineHandler;
    private Guideline[] mGuidelines;
    /**
     * Stays -1 until a redo has run, which keeps canUndo false before then.
     */
    private int mIndex = -1;
    private ISyntaxElement mSyntaxParent;
    /**
     * -1 when the element had no syntax parent.
     */
    private int mSyntaxIndex;
    /** For a virtual group: the elements of its members with their syntax parents and positions. */
    private final List<ISyntaxElement> mMemberElements = new ArrayList<ISyntaxElement>();
    private final List<ISyntaxElement> mMemberParents = new ArrayList<ISyntaxElement>();
    private final List<Integer> mMemberPositions = new ArrayList<Integer>();

    public DeleteCommand(ContainerObject parent, DesignerObject child, GuidelineHandler guidelineHandler)
    {
        super(Messages.getString("DeleteCommand.CAPTION"));
        mParent = parent;
        mChild = child;
        mGuidelineHandler = guidelineHandler;
    }

    @Override
    public boolean canExecute()
    {
        // The child must currently sit in the parent; otherwise the command cannot run.
        return mParent != null && mChild != null && mParent.indexOf(mChild) >= 0;
    }

    @Override
    public void execute()
    {
        redo();
    }

    @Override
    public void redo()
    {
        // Guidelines are captured before removal; with a null handler they stay null and undo
        // reattaches nothing.
        if (mGuidelineHandler != null)
        {
            mGuidelines = mGuidelineHandler.getAttachedGuidelines(mChild);
            mGuidelineHandler.detachModelFromGuidelines(mGuidelines, mChild);
        }
        // Index and syntax position are read before the removal shifts them.
        mIndex = mParent.indexOf(mChild);
        mSyntaxParent = mChild.getElement().getParent();
        mSyntaxIndex = mSyntaxParent == null ? -1 : mSyntaxParent.indexOf(mChild.getElement());
        // Only a virtual group lying directly in the root model is unregistered; in any other
        // parent it is removed like a plain object.
        if (mChild instanceof VirtualGroupObject && mParent instanceof DesignerObjectRoot)
        {
            ((DesignerObjectRoot) mParent).unregisterVirtualGroup((VirtualGroupObject) mChild);
            removeMemberSyntax();
        }
        mParent.remove(mChild);
    }

    @Override
    public boolean canUndo()
    {
        return mIndex >= 0;
    }

    @Override
    public void undo()
    {
        // The index is clamped to the current child count. Example: recorded 5 while the parent
        // now holds 3 children, so the child goes in at 3.
        mParent.add(Math.min(mIndex, mParent.getChildCount()), mChild);
        // the parent orders its children by their syntax, so the element goes back to its place
        if (mSyntaxParent != null && mSyntaxParent == mChild.getElement().getParent())
        {
            mParent.move(mChild, mParent.indexOf(mChild), mSyntaxIndex);
            mSyntaxParent.fullUpdate();
        }
        if (mChild instanceof VirtualGroupObject && mParent instanceof DesignerObjectRoot)
        {
            ((DesignerObjectRoot) mParent).registerVirtualGroup((VirtualGroupObject) mChild, true);
            restoreMemberSyntax();
        }
        if (mGuidelineHandler != null)
        {
            mGuidelineHandler.attachModelToGuidelines(mGuidelines, mChild);
        }
    }

    /**
     * A virtual group only groups models: the syntax of its members stands in their own parents
     * and is deleted with the group (as the undo of a paste does).
     */
    private void removeMemberSyntax()
    {
        mMemberElements.clear();
        mMemberParents.clear();
        mMemberPositions.clear();
        // Members are walked from last to first, so each recorded position is the index left after
        // the later members were removed.
        for (int i = mChild.getChildCount() - 1; i >= 0; i--)
        {
            ISyntaxElement element = mChild.getChild(i).getElement();
            ISyntaxElement parent = element.getParent();
            // Members without a syntax parent are not recorded and so are not restored.
            if (parent != null)
            {
                mMemberElements.add(element);
                mMemberParents.add(parent);
                mMemberPositions.add(Integer.valueOf(parent.indexOf(element)));
                parent.remove(element, true);
            }
        }
    }

    private void restoreMemberSyntax()
    {
        // re-inserted in the reverse order of the removal, so each position is valid again
        for (int i = mMemberElements.size() - 1; i >= 0; i--)
        {
            ISyntaxElement element = mMemberElements.get(i);
            ISyntaxElement parent = mMemberParents.get(i);
            parent.addChild(element);
            int position = mMemberPositions.get(i).intValue();
            // Example: members in one parent at 2 and 5; removal takes the one at 5 and then the
            // one at 2, and restoring puts back the one at 2 first and then the one at 5.
            int current = parent.indexOf(element);
            // The element is moved only when it sits behind its recorded position; at or before
            // that index it stays where it is.
            if (current >= 0 && position >= 0 && position < current)
            {
                parent.moveChild(current, position);
            }
            parent.fullUpdate();
        }
    }

    public DesignerObject[] getDesignerObjects()
    {
        // Returned so the owner can swap them through replaceDesignerObjects.
        return new DesignerObject[] { mParent, mChild };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mParent);
        // A replacement that is not a container is ignored and the old parent kept.
        if (value instanceof ContainerObject)
        {
            mParent = (ContainerObject) value;
        }
        value = objects.get(mChild);
        if (value != null)
        {
            mChild = value;
        }
    }
}
