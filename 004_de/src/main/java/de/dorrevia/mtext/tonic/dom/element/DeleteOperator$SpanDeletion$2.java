/*
 * A DOM visitor that records spans, images and numberings into a list supplied by the caller,
 * returning ABORT after each one. It also covers all translations. The flag and part instance path
 * go unchanged to the adapter.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import java.util.List;
import java.util.Map;

class DeleteOperator$SpanDeletion$2 extends DOMVisitorAdapter {
    final DeleteOperator.SpanDeletion spanDeletion;
    /**
     * A raw list owned by the caller. Entries are only appended and never cleared here, so reusing
     * the list across visits accumulates elements.
     */
    private final List deletable;

    DeleteOperator$SpanDeletion$2(DeleteOperator.SpanDeletion spanDeletion, boolean flag, PartInstancePath partInstancePath, List list) {
        super(flag, partInstancePath);
        this.spanDeletion = spanDeletion;
        deletable = list;
    }

    @Override
    public boolean visitAllTranslations() {
        return true;
    }

    @Override
    public DOMVisitorResult visitSpanStart(Span span, Map userData) throws DOMVisitorException {
        // The span is added before ABORT is returned as this callback's result. The image and
        // numbering callbacks below do the same.
        deletable.add(span);
        return DOMVisitorResult.ABORT;
    }

    @Override
    public DOMVisitorResult visitImageStart(Image image, Map userData) throws DOMVisitorException {
        deletable.add(image);
        return DOMVisitorResult.ABORT;
    }

    @Override
    public DOMVisitorResult visitNumberingStart(Numbering numbering, Map userData) throws DOMVisitorException {
        deletable.add(numbering);
        return DOMVisitorResult.ABORT;
    }
}
