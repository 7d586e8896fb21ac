/*
 * Checks each visited structural element through the inherited checkElement, and prunes whole
 * subtrees with SKIP_CHILDREN where the configured target or the header/footer flag rules them
 * out. The element types handled are attachment sections, cells, containers, documents, images,
 * root parts, rows, sections, spans, static containers, table headers and table footers. Root part
 * instances are the exception: they are always pruned, so content held in them is never checked by
 * this visitor. The two constructors differ only in whether a Language is handed to the
 * superclass.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;

import java.util.Map;

public class ElementFindingVisitor extends AbstractElementFindingVisitor {

    public ElementFindingVisitor() {
        super();
    }

    public ElementFindingVisitor(Language language) {
        super(language);
    }

    @Override
    public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException {
        return checkElement(element);
    }


    @Override
    public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {
        return checkElement(element);
    }

    @Override
    public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
        // The pruning needs both conditions at once. A section-parented container under any other
        // target, or a container with a different parent under REPEATED_CONTENT, goes to
        // checkElement like any other element.
        if (element.getParentContentElement() instanceof Section && mTarget == VisitorTarget.REPEATED_CONTENT) {
            // A container inside a section (repeated content) is skipped when targeting repeated content
            return DOMVisitorResult.SKIP_CHILDREN;
        } else {
            return checkElement(element);
        }
    }

    @Override
    public DOMVisitorResult visitDocumentStart(Document element, Map userData) throws DOMVisitorException {
        return checkElement(element);
    }

    @Override
    public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
        return checkElement(element);
    }

    @Override
    public DOMVisitorResult visitRootPartInstanceStart(RootPartInstance element, Map userData) throws DOMVisitorException {
        // This returns SKIP_CHILDREN without calling checkElement, so neither the instance itself
        // nor anything beneath it is ever tested, whatever the target.
        return DOMVisitorResult.SKIP_CHILDREN;
    }

    @Override
    public DOMVisitorResult visitRootPartStart(RootPart element, Map userData) throws DOMVisitorException {
        return checkElement(element);
    }

    @Override
    public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {
        return checkElement(element);
    }

    @Override
    public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException {
        return checkElement(element);
    }

    @Override
    public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
        return checkElement(element);
    }

    @Override
    public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException {
        // Under MAIN_CONTENT a static container and everything in it is left out. Every other
        // target checks it normally.
        if (mTarget == VisitorTarget.MAIN_CONTENT) {
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        return checkElement(element);
    }

    @Override
    public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException {
        // Headers and footers share the single mIgnoreHeadersFooters switch from the superclass.
        // When it is set, neither the header row content nor anything below it is checked.
        if (mIgnoreHeadersFooters) {
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        return checkElement(element);
    }

    @Override
    public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException {
        if (mIgnoreHeadersFooters) {
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        return checkElement(element);
    }
}
