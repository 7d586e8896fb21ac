/*
 * Model for the default branch of a switch, which never moves up.
 */
package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AtomCaseDefaultSyntax;
import de.dorrevia.mtext.workbench.common.syntax.CaseDefaultSyntax;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;

public class CaseDefaultObject extends AbstractCaseObject
{
    public CaseDefaultObject(ISyntaxElement element)
    {
        super(element);
    }

    public String generateDescription()
    {
        return Messages.format("CaseDefaultObjectDescription");
    }

    @Override
    public ISourceCodeLine getStartingSourceLine()
    {
        // Lines moved to the start of this branch go after this header line, which is found by the
        // AtomCaseDefaultSyntax tag in its snippet; null when there is no case syntax.
        AtomCaseDefaultSyntax caseDefaultSyntax = (AtomCaseDefaultSyntax) ((CaseDefaultSyntax) getElement())
                .getCaseSyntax();
        if (caseDefaultSyntax != null)
        {
            ISourceSnippet snippet = caseDefaultSyntax.getSnippet();
            return snippet.get(caseDefaultSyntax.getTag());
        }
        return null;
    }

    @Override
    public boolean canMoveUp()
    {
        // The default stays after all cases, and inside a SwitchCaseSyntax the inherited
        // canMoveDown refuses too.
        return false;
    }
}
