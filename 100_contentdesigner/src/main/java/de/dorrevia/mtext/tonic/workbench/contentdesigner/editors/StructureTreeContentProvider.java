package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ILockableAbstractPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Supplies tree children with locked objects flattened away: a locked object is replaced by its
 * own visible children, so getParent has to skip locked ancestors the same way.
 */
public class StructureTreeContentProvider
    implements ITreeContentProvider
{
    private ContentDesignerPage mContentDesignerPage;
    
    public StructureTreeContentProvider(ContentDesignerPage contentDesignerPage)
    {
        mContentDesignerPage = contentDesignerPage;
    }
    
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {}

    @Override
    public Object[] getElements(Object inputElement)
    {
        // The input's children are the roots, filtered by the same locking rules.
        return getChildren(inputElement);
    }
    
    private ContentDesignerModelLockingManager getLockingManager()
    {
        return mContentDesignerPage.getController().getModelLockingManager();
    }

    @Override
    public Object[] getChildren(Object parentElement)
    {
        List<Object> result = new ArrayList<Object>();
        // Anything other than an AbstractObject has no children and yields an empty array.
        if (parentElement instanceof AbstractObject)
        {
            AbstractObject parentElementObject = (AbstractObject) parentElement;
            ContentDesignerModelLockingManager lockingManager = getLockingManager();
            
            List<AbstractObject> children = parentElementObject.getChildren();
            for (int i = 0, size = children.size(); i < size; i++)
            {
                AbstractObject childObject = children.get(i);
                if (childObject != null)
                {
                    // With nothing locked, children pass through unchanged. Otherwise a locked
                    // child is shown only if it overrides visibility, is replaced recursively by
                    // its children if it has a visible instance, and is dropped if not.
                    if (lockingManager.isAllUnlocked())
                    {
                        // simply add the child
                        result.add(childObject);
                    }
                    else
                    {
                        // check if the child is locked
                        if (!lockingManager.isLocked(childObject)
                                || (childObject instanceof ILockableAbstractPartObject)
                                        && ((ILockableAbstractPartObject) childObject).isLockingVisibilityOverride())
                        {
                            // the part is not locked or it is a part with visibility override,
                            // so add the part itself
                            result.add(childObject);
                        }
                        else if (childObject.hasVisibleInstance())
                        {
                            // the part is locked, so show its children in its place
                            result.addAll(Arrays.asList(getChildren(childObject)));
                        }
                    }
                }
            }
        }
        
        return result.toArray();
    }

    @Override
    public Object getParent(Object element)
    {
        if (element instanceof AbstractObject)
        {
            AbstractObject parent = ((AbstractObject) element).getParent();
            if (parent != null)
            {
                // A locked parent without visibility override is not in the tree, so the nearest
                // ancestor, starting with the parent, that is unlocked or overrides visibility is
                // returned, matching what getChildren shows.
                return getLockingManager().getFirstUnlockedParent(parent);
            }
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object element)
    {
        // Runs the full filtered child computation, so an object whose children are all hidden
        // gets no expand arrow.
        Object[] children = getChildren(element);
        if (children != null && children.length > 0)
        {
            // if we have children return true
            return true;
        }
        return false;
    }

    @Override
    public void dispose()
    {
    }
}
