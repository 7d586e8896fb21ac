package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

/**
 * A special partial formatter that wraps an element and skips all its children. Wrapping is stopped as soon as a "visitXyzEnd()"
 * visitor method is called for the element passed to the constructor.
 */
public class SkippingPartialFormatter extends AbstractPartialFormatter
{
    /**
     * The element whose end visit stops the skipping; it is matched by identity, so an equal but
     * distinct element does not end it.
     */
    private final Element mLastElement;

    public SkippingPartialFormatter(TonicFormatter formatter, AbstractPartialFormatter parentFormatter,
                                    Element skipUntilEndOf)
    {
        super(formatter, parentFormatter, null, null);
        mLastElement = skipUntilEndOf;
    }

    @Override
    public String getName()
    {
        return "";
    }

    /**
     * Every end visit returns CONTINUE so traversal goes on. Skipping ends only when the visited
     * element is the one given to the constructor; end visits of nested children of any type are
     * ignored.
     */
    public DOMVisitorResult visitRowEnd(Row element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitCellEnd(Cell element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitColumnEnd(Column element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitContainerEnd(AbstractContainer element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitDocumentEnd(Document element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitImageEnd(Image element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitParEnd(Par element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitSectionEnd(Section element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitSpanEnd(Span element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitTableEnd(Table element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitStaticContainerEnd(StaticContainer element, DOMVisitorResult currentResult)
            throws DOMVisitorException 
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitTableHeaderEnd(TableHeader element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitTableFooterEnd(TableFooter element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitDocumentPartEnd(DocumentPart element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitSectionPartEnd(SectionPart element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);

        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitContainerPartEnd(ContainerPart element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitParPartEnd(ParPart element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitTablePartEnd(TablePart element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);

        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitRowPartEnd(RowPart element, DOMVisitorResult currentResult)
                throws DOMVisitorException
    {
        checkLast(element);

        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Shared by all end visits: pops this formatter only when the visited element is the same
     * instance as the constructor's element.
     */
    private void checkLast(Element element)
            throws DOMVisitorException
    {
        if (mLastElement == element)
            popPartialFormatter();
    }
}
