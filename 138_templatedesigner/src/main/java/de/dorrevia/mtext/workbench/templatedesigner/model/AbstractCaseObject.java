/*
 * Base model for the case branches of a switch. It handles reordering among sibling cases and
 * routes child syntax to the right element. Moves only swap a case with its direct neighbour, and
 * a case may move down only while it stays before the default branch. Case syntax is passed to the
 * parent SwitchObject, while other statements go into the case's BlockCommandSyntax, which is
 * fully updated after each change.
 */
package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AbstractCaseSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BlockCommandSyntax;
import de.dorrevia.mtext.workbench.common.syntax.CaseDefaultSyntax;
import de.dorrevia.mtext.workbench.common.syntax.SwitchCaseSyntax;

import java.util.List;

public abstract class AbstractCaseObject extends AbstractDesignerObject
{
    public AbstractCaseObject(ISyntaxElement element)
    {
        super(element);
    }

    public void copyFrom(AbstractDesignerObject source)
    {
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject#canMoveDown()
     */
    public boolean canMoveDown()
    {
        ISyntaxElement parent = getElement().getParent();
        // When the element sits in a switch that has a default branch, the default must stay last,
        // so moving down is allowed only if the next slot is still before it.
        if (parent instanceof SwitchCaseSyntax)
        {
            SwitchCaseSyntax switchCaseSyntax = (SwitchCaseSyntax) parent;
            CaseDefaultSyntax caseDefaultSyntax = switchCaseSyntax.getCaseDefault();
            if (caseDefaultSyntax != null)
            {
                int caseIndex = switchCaseSyntax.indexOf(getElement());
                int caseDefaultIndex = switchCaseSyntax.indexOf(caseDefaultSyntax);
                // Example: a case at index 1 with the default at index 3 gives 2 < 3, so it may
                // move; a case at index 2 gives 3 < 3, so it may not; the default itself also
                // fails this test.
                if (caseIndex + 1 < caseDefaultIndex)
                    return true;
                else
                    return false;
            }
        }
        return !isLastChild();
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject#canMoveUp()
     */
    public boolean canMoveUp()
    {
        // Unlike the base version, a case in first position can never climb into an ancestor.
        return !isFirstChild();
    }

    protected void moveChildUp(AbstractDesignerObject child)
    {
        List<AbstractDesignerObject> children = getParent().getChildren();
        int index = children.indexOf(child);
        // The child is swapped with its direct neighbour rather than nested into it, as the base
        // class does when the neighbour can hold children.
        AbstractDesignerObject prevChild = children.get(index - 1);
        moveChildBefore(child, prevChild);
    }

    protected void moveChildDown(AbstractDesignerObject child)
    {
        List<AbstractDesignerObject> children = getParent().getChildren();
        int index = children.indexOf(child);
        AbstractDesignerObject nextChild = children.get(index + 1);
        moveChildAfter(child, nextChild);
    }
    
    
    public String generateDescription()
    {
        return "";
    }

    @Override
    public ISourceCodeLine getStartingSourceLine()
    {
        return null;
    }

    protected void addChildElement(ISyntaxElement child)
    {
        if (child instanceof AbstractCaseSyntax)
            ((SwitchObject) getParent()).addChildElement(child);
        else
        {
            AbstractCaseSyntax abstractCaseSyntax = (AbstractCaseSyntax) getElement();
            BlockCommandSyntax blockCommandSyntax = abstractCaseSyntax.getBlockCommandSyntax();
            if (blockCommandSyntax != null && child != null)
            {
                blockCommandSyntax.addChild(child);
                child.fullUpdate();
            }
        }
    }

    protected void removeChildElement(ISyntaxElement child, boolean destroyElement)
    {
        AbstractCaseSyntax abstractCaseSyntax = (AbstractCaseSyntax) getElement();
        BlockCommandSyntax blockCommandSyntax = abstractCaseSyntax.getBlockCommandSyntax();
        if (blockCommandSyntax != null && child != null)
        {
            boolean removed = blockCommandSyntax.remove(child, destroyElement);
            // A child that lies deeper in the block's tree, and is not a direct child, is removed
            // through its own parent instead.
            if (!removed && blockCommandSyntax.isInChildTree(child))
                child.getParent().remove(child, destroyElement);
            blockCommandSyntax.fullUpdate();
        }
    }
}
