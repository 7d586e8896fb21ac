/*
 * Represents the then branch of a condition as a fixed node: it cannot be moved or deleted, has no
 * description, and copyFrom does nothing. Its starting line is the parent condition's .IF line.
 */
package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.workbench.common.syntax.AtomIfSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BlockCommandSyntax;
import de.dorrevia.mtext.workbench.common.syntax.EnhancedConditionSyntax;

public class ConditionThenBlockObject extends AbstractConditionBlockObject
{
    public ConditionThenBlockObject(BlockCommandSyntax element)
    {
        super(element);
    }

    public boolean canMoveDown()
    {
        return false;
    }

    public boolean canMoveUp()
    {
        return false;
    }

    @Override
    public String generateDescription()
    {
        return "";
    }

    @Override
    public ISourceCodeLine getStartingSourceLine()
    {
        // Expects the block's syntax parent to be an EnhancedConditionSyntax and returns null when
        // that condition has no if atom. An empty then branch is thereby anchored at the .IF line.
        AtomIfSyntax ifSyntax = ((EnhancedConditionSyntax) getElement().getParent()).getCondition();
        if (ifSyntax != null)
        {
            ISourceSnippet snippet = ifSyntax.getSnippet();
            return snippet.get(ifSyntax.getTag());
        }
        return null;
    }

    @Override
    public boolean canDelete()
    {
        return false;
    }

    @Override
    public void copyFrom(AbstractDesignerObject source)
    {
    }

}
