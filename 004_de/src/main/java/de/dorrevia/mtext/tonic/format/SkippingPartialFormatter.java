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
 * A partial formatter that skips element formatting until
 * a given element is reached and removes itself when that
 * element finished formatting
 */
public class SkippingPartialFormatter extends AbstractPartialFormatter {
    /**
     * Compared by identity in checkLast, so this must be the very instance the traversal visits;
     * an equal copy never ends the skip.
     */
    private final Element mLastElement;

    /**
     * Standard constructor.
     * @param formatter the iterating formatter
     * @param parentFormatter the parent formatter
     * @param skipUntilEndOf the element up to which is formatting gets skipped
     */
    public SkippingPartialFormatter(TonicFormatter formatter,
            AbstractPartialFormatter parentFormatter,
            Element skipUntilEndOf) {
        super(formatter, parentFormatter, null, null);
        mLastElement = skipUntilEndOf;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public DOMVisitorResult visitRowEnd(Row element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        // Every end callback only checks for the target and always continues. The skip ends at the
        // target's end, so the target itself and all its children are skipped too.
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitCellEnd(Cell element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitColumnEnd(Column element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitContainerEnd(AbstractContainer element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitDocumentEnd(Document element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitImageEnd(Image element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitParEnd(Par element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitSectionEnd(Section element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitSpanEnd(Span element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitTableEnd(Table element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitStaticContainerEnd(StaticContainer element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitTableHeaderEnd(TableHeader element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitTableFooterEnd(TableFooter element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitDocumentPartEnd(DocumentPart element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitSectionPartEnd(SectionPart element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitContainerPartEnd(ContainerPart element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitParPartEnd(ParPart element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitTablePartEnd(TablePart element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitRowPartEnd(RowPart element,
            DOMVisitorResult currentResult) throws DOMVisitorException {
        checkLast(element);
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Pops this formatter once the end of the target element is visited. If skipUntilEndOf is
     * null, nothing matches and this formatter never removes itself. Element types without an end
     * override here cannot end the skip.
     */
    private void checkLast(Element element) throws DOMVisitorException {
        if (mLastElement == element) {
            popPartialFormatter();
        }
    }

}
