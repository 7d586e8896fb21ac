/*
 * Checks style trees. The page layouts of a section style go to a PageLayoutValidator built with
 * the same checker, reporter and indexer, and the child styles of a document style are checked
 * recursively. Styles of any other kind are neither checked nor descended into.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.DocumentStyle;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;

public class StyleValidator extends AbstractTonicValidator
{
    private final PageLayoutValidator mPageLayoutValidator;

    public StyleValidator(ReferenceChecker refChecker, ProblemReporter problemReporter, ReferenceIndexer refIndexer)
    {
        super(refChecker, problemReporter, refIndexer);
        this.mPageLayoutValidator = new PageLayoutValidator(refChecker, problemReporter, refIndexer);
    }

    public void validate(AbstractStyle<?> style)
    {
        if (style instanceof SectionStyle)
        {
            PageLayouts pageLayouts = ((SectionStyle) style).getPageLayouts();
            // A section style without page layouts is skipped.
            if (pageLayouts != null)
                this.mPageLayoutValidator.validate(pageLayouts);
        }
        if (style instanceof DocumentStyle)
        {
            for (Style<?> childStyle : style.getChildElementsStyles())
            {
                validate((AbstractStyle<?>) childStyle);
            }
            return;
        }
        return;
    }
}
