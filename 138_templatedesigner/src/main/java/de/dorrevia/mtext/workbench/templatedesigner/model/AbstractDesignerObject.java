package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.LeafSyntaxElement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;

/**
 * abstract base class for all objects in the Designer Tree
 * every AbstractDesignerObject has a parent AbstractDesignerObject and a ISyntaxElement.
 * 
 */
public abstract class AbstractDesignerObject implements IAdaptable, Cloneable
{
    private ISyntaxElement mElement;
    private AbstractDesignerObject mParent;

    /**
     * Designer-tree children. The move methods keep this order in step with the order of the
     * matching syntax elements.
     */
    private List<AbstractDesignerObject> mChildren = new ArrayList<AbstractDesignerObject>();

    /**
     * Basic constructor
     * @param element  the ISyntaxElement associated with that DesignerObject
     */
    public AbstractDesignerObject(ISyntaxElement element)
    {
        setElement(element);
    }

    /**
     * Always returns null, so no adapter is ever available.
     */
    public Object getAdapter(Class adapter)
    {
        // TODO: sometimes there should be the DesignerObject adaptable to a
        // ISyntaxElement
        return null;
    }

    /**
     * sets the associated ISyntaxElement to this DesignerObject
     * @param   element  the new ISyntaxElement
     */
    public void setElement(ISyntaxElement element)
    {
        mElement = element;
    }

    /**
     * returns the associated ISyntaxElement
     * @return ISyntaxElement
     */
    public ISyntaxElement getElement()
    {
        return mElement;
    }

    /**
     * sets the parent of this object 
     *  
     * if already a parent object is set, this object will be removed from the children
     * of this parent object, and if a new parent is set, this will addd this object as
     * a new child 
     * 
     * @param  parent   the new parent, can be null
     */
    public void setParent(AbstractDesignerObject parent, boolean handleSyntaxElement, boolean destroyElement)
    {
        // first remove object from old parent
        if (mParent != null)
            mParent.removeChild(this, handleSyntaxElement, destroyElement);

        mParent = parent;

        // add object to new parent
        if (mParent != null)
            mParent.addChild(this, handleSyntaxElement);
    }

    /**
     * returns the parent of this DesignerObject or Null, if no Parent
     * is set
     * @return  the parent
     */
    public AbstractDesignerObject getParent()
    {
        return mParent;
    }

    public List<AbstractDesignerObject> getChildren()
    {
        return mChildren;
    }

    public void removeChild(AbstractDesignerObject child, boolean handleSyntaxElement, boolean destroyElement)
    {
        // Removing a child that is not in the list is a no-op for the list. The syntax removal
        // still runs when requested.
        mChildren.remove(child);

        if (handleSyntaxElement)
            removeChildElement(child.getElement(), destroyElement);
    }

    public void addChild(AbstractDesignerObject child, boolean handleSyntaxElement)
    {
        // Children are silently ignored when this object cannot have children or already holds the
        // child. In that case the syntax tree is not touched either.
        if (canHaveChildren())
        {
            if (!mChildren.contains(child))
            {
                mChildren.add(child);
                if (handleSyntaxElement)
                    addChildElement(child.getElement());
            }
        }
    }

    /**
     * Removes the given ISyntaxElement from the SyntaxElement connected with 
     * this DesignerObject
     * If the SyntaxElement of this DesignerObject has not the given element as direct
     * child, we call remove on the given element's direct parent  
     * @param child             the syntax element to remove
     * @param destroyElement    flag, if we destroy the element and delete all created SourceCode
     */
    protected void removeChildElement(ISyntaxElement child, boolean destroyElement)
    {
        ISyntaxElement element = getElement();
        if (element != null && child != null)
        {
            boolean removed = element.remove(child, destroyElement);
            // The child may sit deeper than a direct child. Then it is removed from its own direct
            // parent before this element is updated.
            if (!removed && element.isInChildTree(child))
                child.getParent().remove(child, destroyElement);
            element.fullUpdate();
        }
    }

    protected void addChildElement(ISyntaxElement child)
    {
        ISyntaxElement element = getElement();
        if (element != null && child != null)
        {
            element.addChild(child);
            child.fullUpdate();
        }
    }

    /**
     * We will call this method, to generate a description for that DesignerObject.
     * @return  a String, which can be set as Description of the MetaData for that
     * DesignerObjects SourceCodeElement
     */
    public abstract String generateDescription();

    /**
     * returns true, if the DesignerObject can be moved up in the tree
     * This will return false, if the DesignerObject is the first Child of it's
     * parent.
     * By default, we will perform a check, if we also can move up with a different
     * parent
     * @return
     */
    public boolean canMoveUp()
    {
        AbstractDesignerObject parent = getParent();
        boolean result = !isFirstChild(); 
        // Inside a case or default branch, moves stay within that branch.
        if (parent instanceof CaseObject || parent instanceof CaseDefaultObject)
            return result;
        if (!result)
        {
            // For a first child, this walks up towards the document root and allows the move if a
            // higher ancestor, or any of its descendants, could take this object. The direct
            // parent itself is not checked.
            while (parent != null && !(parent instanceof DocumentTemplateObject))
            {
                parent = parent.getParent();
                if (parent.canBeParentOf(this, true))
                    return true;
            }
        }
        return result;
    }

    /**
     * returns true, if the DesignerObject can be deleted in the tree
     * @return
     */
    public boolean canDelete()
    {
        return true;
    }

    /**
     * returns true, if the DesignerObject can be moved down in the tree
     * This will return false, if the DesignerObject is the last Child of
     * it's parent
     * @return
     */
    public boolean canMoveDown()
    {
        AbstractDesignerObject parent = getParent();
        boolean result = !isLastChild();
        if (parent instanceof CaseObject || parent instanceof CaseDefaultObject)
            return result;
        // Same ancestor search as canMoveUp, but for a last child.
        if (!result)
        {
            while (parent != null && !(parent instanceof DocumentTemplateObject))
            {
                parent = parent.getParent();
                if (parent.canBeParentOf(this, true))
                    return true;
            }
        }
        return result;
    }

    /**
     * The parent must be set. An empty child list counts as "last", because indexOf gives -1 and
     * size - 1 is also -1.
     */
    protected boolean isLastChild()
    {
        AbstractDesignerObject parent = getParent();
        int index = parent.getChildren().indexOf(this);
        if (index == (parent.getChildren().size() - 1))
        {
            return true;
        }
        return false;
    }

    protected boolean isFirstChild()
    {
        AbstractDesignerObject parent = getParent();
        int index = parent.getChildren().indexOf(this);
        if (index == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * performs a moveUp on this DesignerObject
     */
    public void moveUp()
    {
        // A first child leaves its parent and is placed before it in the grandparent. Any other
        // child goes through moveChildUp, which may nest it into the previous sibling. Afterwards
        // the source lines are realigned with the new tree position.
        if (canMoveUp())
        {
            if (isFirstChild())
            { // move out of parent
                AbstractDesignerObject parent = getParent();
                AbstractDesignerObject newParent = parent.getParent();
                if (newParent != null)
                {
                    newParent.moveChildUnder(this, true, parent);
                }
            }
            else
                moveChildUp(this);
            updateSourceCodePosition();
        }
    }

    /**
     * Reparents with handleSyntaxElement true and destroyElement false, so the element is moved,
     * not destroyed. With no sibling, a child arriving upward is put after the last child and one
     * arriving downward before the first. In a container that was empty, the only child is the
     * child itself, and the equals guard in the move methods makes this a no-op.
     */
    protected void moveChildUnder(AbstractDesignerObject child, boolean directionUp, AbstractDesignerObject sibling)
    {
        if (child != null)
        {
            child.setParent(this, true, false);
            if (sibling == null)
            {
                List<AbstractDesignerObject> children = getChildren();
                int size = children.size();
                if (size > 0)
                {
                    if (directionUp)
                        sibling = children.get(size - 1);
                    else
                        sibling = children.get(0);
                    if (directionUp)
                        moveChildAfter(child, sibling);
                    else
                        moveChildBefore(child, sibling);
                }
            }
            else if (directionUp)
                moveChildBefore(child, sibling);
            else
                moveChildAfter(child, sibling);
        }
    }

    /**
     * performs a moveDown on this DesignerObject
     */
    public void moveDown()
    {
        if (canMoveDown())
        {
            if (isLastChild())
            { // move out of parent
                AbstractDesignerObject parent = getParent();
                AbstractDesignerObject newParent = parent.getParent();
                if (newParent != null)
                {
                    newParent.moveChildUnder(this, false, parent);
                }
            }
            else
                moveChildDown(this);
            updateSourceCodePosition();
        }
    }

    protected void moveChildUp(AbstractDesignerObject child)
    {
        List<AbstractDesignerObject> children = getParent().getChildren();
        int index = children.indexOf(child);
        AbstractDesignerObject prevChild = children.get(index - 1);
        // A previous sibling that can have children receives the child as its last child instead
        // of swapping places with it.
        if (prevChild.canHaveChildren())
            prevChild.moveChildUnder(child, true, null);
        else
            moveChildBefore(child, prevChild);
    }

    protected void moveChildDown(AbstractDesignerObject child)
    {
        List<AbstractDesignerObject> children = getParent().getChildren();
        int index = children.indexOf(child);
        AbstractDesignerObject nextChild = children.get(index + 1);
        // A next sibling that can have children receives the child as its first child.
        if (nextChild.canHaveChildren())
            nextChild.moveChildUnder(child, false, null);
        else
            moveChildAfter(child, nextChild);
    }

    public boolean canHaveChildren()
    {
        return true;
    }

    /**
     * Moves the given child so that it is placed directly before the given
     * sibling, both in the syntax tree and in the list of children
     * @param movedChild   the child to move
     * @param nextSibling  the sibling to place the child before
     */
    public void moveChildBefore(AbstractDesignerObject movedChild, AbstractDesignerObject nextSibling)
    {
        if (movedChild.equals(nextSibling))
            return;
        
        // adapt ISyntaxElements
        ISyntaxElement element = movedChild.getElement();
        ISyntaxElement parentElement = element.getParent();
        ISyntaxElement nextElement = nextSibling.getElement();
        ISyntaxElement newParentElement = nextElement.getParent();
        // The target index is read before anything moves. With parent children [a,b,c] and b as
        // the next sibling, toIndex is 1. Appending x gives [a,b,c,x], and moving index 3 to 1
        // gives [a,x,b,c].
        int toIndex = newParentElement.indexOf(nextElement);
        if (parentElement.equals(newParentElement))
        {
            parentElement.moveChild(parentElement.indexOf(element), toIndex);
        }
        else
        {
            // remove from old parent
            parentElement.remove(element, false);
            // add to new parent as last
            newParentElement.addChild(element);
            // move to correct position
            newParentElement.moveChild(newParentElement.indexOf(element), toIndex);
        }

        // adapt children list
        List<AbstractDesignerObject> children = movedChild.getParent().getChildren();
        // The child is removed first so that the sibling's index is looked up in the shortened
        // list. This requires both to be in the same designer list.
        children.remove(movedChild);
        children.add(children.indexOf(nextSibling), movedChild);

        element.fullUpdate();
    }

    /**
     * Moves the given child so that it is placed directly after the given
     * sibling, both in the syntax tree and in the list of children
     * @param movedChild       the child to move
     * @param previousSibling  the sibling to place the child after
     */
    public void moveChildAfter(AbstractDesignerObject movedChild, AbstractDesignerObject previousSibling)
    {
        if (movedChild.equals(previousSibling))
            return;

        // adapt ISyntaxElements
        ISyntaxElement element = movedChild.getElement();
        ISyntaxElement parentElement = element.getParent();
        ISyntaxElement previousElement = previousSibling.getElement();
        ISyntaxElement newParentElement = previousElement.getParent();
        int toIndex = newParentElement.indexOf(previousElement);
        if (parentElement.equals(newParentElement))
        {
            int fromIndex = parentElement.indexOf(element);
            parentElement.moveChild(fromIndex, fromIndex > toIndex ? toIndex + 1 : toIndex);
        }
        else
        {
            // remove from old parent
            parentElement.remove(element, false);
            // add to new parent as last
            boolean isLastChild = newParentElement.getChildCount() - 1 == toIndex;
            newParentElement.addChild(element);
            if (!isLastChild)
                newParentElement.moveChild(newParentElement.indexOf(element), toIndex + 1);
        }

        // adapt children list
        List<AbstractDesignerObject> children = movedChild.getParent().getChildren();
        children.remove(movedChild);
        // +1 puts the child just behind the sibling, after the child itself has been removed.
        children.add(children.indexOf(previousSibling) + 1, movedChild);

        element.fullUpdate();
    }

    /**
     * Places the element's lines directly after the last source line of the previous element.
     * Nothing happens if the previous element has no lines.
     */
    protected void moveSourceCodeAfter(ISyntaxElement element, ISyntaxElement previousElement)
    {
        if (previousElement != null && element != null)
        {
            ISourceCodeLine[] prevElementSourceLines = getElementSourceLines(previousElement);
            if (prevElementSourceLines != null && prevElementSourceLines.length > 0)
            {
                ISourceCodeLine lastLine = prevElementSourceLines[prevElementSourceLines.length - 1];
                moveSourceLinesAfter(getElementSourceLines(element), previousElement.getSourceCode(), lastLine);
            }
        }
    }

    protected void moveSourceLinesAfter(ISourceCodeLine lines[], ISourceCode sourceCode, ISourceCodeLine line)
    {
        if (sourceCode != null && lines.length > 0)
        {
            for (ISourceCodeLine sourceLine : lines)
            {
                // All lines are removed before the anchor is looked up, so the anchor index
                // reflects the shortened source. If the anchor is not found, the lines stay
                // removed.
                sourceCode.remove(sourceLine);
            }
            int lineIndex = sourceCode.indexOf(line);
            if (lineIndex != -1)
            {
                for (int i = 0; i < lines.length; i++)
                {
                    sourceCode.insert(lineIndex + i + 1, lines[i]);
                }
            }
        }
    }

    protected void moveSourceCodeBefore(ISyntaxElement element, ISyntaxElement nextElement)
    {
        if (nextElement != null && element != null)
        {
            ISourceCodeLine[] nextElementSourceLines = getElementSourceLines(nextElement);
            if (nextElementSourceLines != null && nextElementSourceLines.length > 0)
            {
                ISourceCodeLine firstLine = nextElementSourceLines[0];
                moveSourceLinesBefore(getElementSourceLines(element), nextElement.getSourceCode(), firstLine);
            }
        }
    }

    protected void moveSourceLinesBefore(ISourceCodeLine lines[], ISourceCode sourceCode, ISourceCodeLine line)
    {
        if (sourceCode != null && lines.length > 0)
        {
            for (ISourceCodeLine sourceLine : lines)
            {
                sourceCode.remove(sourceLine);
            }
            int lineIndex = sourceCode.indexOf(line);
            if (lineIndex != -1)
            {
                for (int i = 0; i < lines.length; i++)
                {
                    // Inserting at lineIndex + i pushes the anchor down each time, so the lines
                    // end up in order in front of it.
                    sourceCode.insert(lineIndex + i, lines[i]);
                }
            }
        }
    }

    /**
     * updates the SourceCode position of the associated ISyntaxElement so that it is placed correctly based on its
     * children list.
     */
    public void updateSourceCodePosition()
    {
        AbstractDesignerObject parent = getParent();
        if (parent != null)
        {
            List<AbstractDesignerObject> children = parent.getChildren();
            int position = children.indexOf(this);
            // A child that is not first follows its previous sibling. A first child goes before
            // the second sibling, or to the container's beginning if it is alone.
            if (position > 0)
            {
                parent.moveSourceCodeAfter(getElement(), children.get(position - 1).getElement());
            }
            else
            {
                if (children.size() > 1)
                    parent.moveSourceCodeBefore(getElement(), children.get(1).getElement());
                else
                    parent.moveSourceCodeOnBeginning(getElement());
            }
        }
    }

    protected void moveSourceCodeOnBeginning(ISyntaxElement element)
    {
        if (element != null)
        {
            // The lines go right after this container's starting line.
            ISourceCodeLine firstLine = getStartingSourceLine();
            moveSourceLinesAfter(getElementSourceLines(element), element.getSourceCode(), firstLine);
        }
    }

    public abstract ISourceCodeLine getStartingSourceLine();

    protected ISourceCodeLine[] getElementSourceLines(ISyntaxElement element)
    {
        List<ISourceCodeLine> list = new ArrayList<ISourceCodeLine>();
        addElementSourceLines(list, element);
        return list.toArray(new ISourceCodeLine[list.size()]);
    }

    /**
     * Collects lines depth-first in child order. Each leaf contributes the snippet line for its
     * tag.
     */
    private void addElementSourceLines(List<ISourceCodeLine> list, ISyntaxElement element)
    {
        if (element instanceof LeafSyntaxElement)
        {
            list.add(element.getSnippet().get(((LeafSyntaxElement) element).getTag()));
        }
        else
        {
            for (int i = 0; i < element.getChildCount(); i++)
            {
                ISyntaxElement child = element.getChild(i);
                addElementSourceLines(list, child);
            }
        }
    }

    protected boolean canBeParentOf(AbstractDesignerObject object, boolean recursive)
    {
        // With recursive set, any descendant able to take the object also makes this return true.
        boolean result = canBeParentOf(object);
        if (!result && recursive)
        {
            for (AbstractDesignerObject child : getChildren())
            {
                if (child.canBeParentOf(object, recursive))
                    return true;
            }
        }
        return result;
    }

    protected boolean canBeParentOf(AbstractDesignerObject child)
    {
        return canHaveChildren();
    }

    /**
     * copy properties to new DesignerObject
     * @param source
     */
    public abstract void copyFrom(AbstractDesignerObject source);

    public DocumentTemplateObject getRoot()
    {
        // The search starts at the parent, so a root object returns null for itself. Only a
        // DocumentTemplateObject without a parent counts as root.
        AbstractDesignerObject parent = getParent();
        while (parent != null)
        {
            if (parent instanceof DocumentTemplateObject && parent.getParent() == null)
                return (DocumentTemplateObject) parent;
            parent = parent.getParent();
        }
        return null;
    }
}
