/*
 * Sorts and flattens trees of LTK Change objects. Both walks use TreeTraversal.depthFirst with a
 * content strategy under which only a CompositeChange has children, so the visitor acts on leaf
 * changes alone. preparePreAndPostChanges detaches each leaf from its parent composite. It puts
 * text edits into a pre change and MovedTextFileChange instances and all other leaves into a post
 * change. prepareChanges wraps this and reports an empty group as null. toChangeList only collects
 * the leaves and leaves the tree as it is.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.util.tree.ITreeContentWalkStrategy;
import de.dorrevia.mtext.workbench.common.util.tree.IVisitor;
import de.dorrevia.mtext.workbench.common.util.tree.TreeTraversal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.TextEditBasedChange;

public class ParticipantsUtils
{
    /**
     * Result of prepareChanges; a null field means that group received no change.
     */
    public static class PreAndPostChanges
    {
        public CompositeChange preChange;
        public CompositeChange postChange;
    }
    
    /**
     * Changes the input tree: every leaf is removed from its parent, while the composites stay in
     * place, possibly empty.
     */
    public static void preparePreAndPostChanges(Change change, final CompositeChange preChange, final CompositeChange postChange)
    {
        IVisitor<Change> visitor = new IVisitor<Change>()
        {
            @Override
            public void visit(Change visitChange)
            {
                // Composites are only walked through; only leaves are sorted.
                if (visitChange instanceof CompositeChange == false)
                {
                    // Tested before TextEditBasedChange because MovedTextFileChange is a
                    // TextFileChange and so a TextEditBasedChange too; in the other order, moved
                    // files would land in the pre change.
                    if (visitChange instanceof MovedTextFileChange)
                    {
                        ((CompositeChange) visitChange.getParent()).remove(visitChange);
                        // Each leaf is cast to its parent CompositeChange and removed before being
                        // added to the target group.
                        postChange.add(visitChange);
                    }
                    else if (visitChange instanceof TextEditBasedChange)
                    {
                        ((CompositeChange) visitChange.getParent()).remove(visitChange);
                        // Plain text edits go to the pre change.
                        preChange.add(visitChange);
                    }
                    else
                    {
                        ((CompositeChange) visitChange.getParent()).remove(visitChange);
                        // Every other leaf, such as a resource move or rename, goes to the post
                        // change.
                        postChange.add(visitChange);
                    }
                }
            }
        };

        ITreeContentWalkStrategy<Change, Change> treeContentStrategy = new ITreeContentWalkStrategy<Change, Change>()
        {
            @Override
            public List<Change> getChildren(Change node)
            {
                if (node instanceof CompositeChange)
                {
                    Change[] children = ((CompositeChange) node).getChildren();
                    // Children of a composite in their stored order, which fixes the order of the
                    // depth-first walk.
                    return Arrays.asList(children);
                }
                else
                {
                    // Leaves have no children, so the walk stops there.
                    return Collections.EMPTY_LIST;
                }
            }
        };

        TreeTraversal.depthFirst(change, visitor, treeContentStrategy);
    }

    /**
     * Returns the leaves in depth-first order, for example [a, b, c] for a composite holding a, a
     * composite with b, and c.
     */
    public static List<Change> toChangeList(Change change)
    {
        final List<Change> result = new ArrayList<Change>();

        IVisitor<Change> visitor = new IVisitor<Change>()
        {
            @Override
            public void visit(Change visitChange)
            {
                if (visitChange instanceof CompositeChange == false)
                {
                    result.add(visitChange);
                }
            }
        };

        ITreeContentWalkStrategy<Change, Change> treeContentStrategy = new ITreeContentWalkStrategy<Change, Change>()
        {
            @Override
            public List<Change> getChildren(Change node)
            {
                if (node instanceof CompositeChange)
                {
                    Change[] children = ((CompositeChange) node).getChildren();
                    return Arrays.asList(children);
                }
                else
                {
                    return Collections.EMPTY_LIST;
                }
            }
        };

        TreeTraversal.depthFirst(change, visitor, treeContentStrategy);
        return result;
    }

    /**
     * Both groups take the name of the input change.
     */
    public static PreAndPostChanges prepareChanges(Change change)
    {
        String name = change.getName();
        CompositeChange preChange = new CompositeChange(name);
        CompositeChange postChange = new CompositeChange(name);
        
        preparePreAndPostChanges(change, preChange, postChange);
        
        PreAndPostChanges result = new PreAndPostChanges();
        
        // An empty group becomes null; a tree that holds only a MoveResourceChange gives preChange
        // null and a postChange holding that move.
        result.preChange = preChange.getChildren().length > 0? preChange: null;
        result.postChange = postChange.getChildren().length > 0? postChange: null;
        
        return result;
    }
}
