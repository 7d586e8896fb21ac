/*
 * Forwards the ViewVisitor start and end callbacks for documents, pages, regions, containers,
 * paragraphs, lines, spans, images, image boxes, tables, rows, cells, symbols, columns, vectors,
 * border boxes, headers and footers, numberings, inline fields and external objects to one wrapped
 * visitor. Each method passes its arguments through untouched and returns the delegate's result as
 * is. The only state is the delegate reference, so call order and the meaning of results are set
 * by the traversing caller and the delegate alone. Subclasses can override single callbacks to act
 * on one view kind and call super to keep the rest forwarding.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.tonic.view.BorderBoxView;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ColumnView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ExternalObjectView;
import de.dorrevia.mtext.tonic.view.HeaderFooterView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.NumberingView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.VectorView;
import de.dorrevia.mtext.tonic.view.ViewVisitor;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.Map;

/**
 * Simple delegating implementation of the {@link de.dorrevia.mtext.tonic.view.ViewVisitor}
 */
public class DelegatingViewVisitor implements ViewVisitor {
    /**
     * Final and assigned once, so every callback on this instance reaches the same visitor for the
     * whole traversal.
     */
    private final ViewVisitor mDelegate;

    /**
     * A null delegate is not rejected here; the first callback would then fail with a
     * NullPointerException.
     */
    public DelegatingViewVisitor(ViewVisitor delegate) {
        mDelegate = delegate;
    }

    /**
     * The userData map is passed by reference, so entries the delegate adds or removes are seen by
     * the caller and by later callbacks that receive the same map.
     */
    @Override
    public ViewVisitorResult visitDocumentStart(DocumentView element, Map userData) {
        return mDelegate.visitDocumentStart(element, userData);
    }

    /**
     * currentResult is forwarded unchanged, and the delegate alone decides whether to keep it or
     * return a different result.
     */
    @Override
    public ViewVisitorResult visitDocumentEnd(DocumentView element, ViewVisitorResult currentResult) {
        return mDelegate.visitDocumentEnd(element, currentResult);
    }

    /**
     * Whatever the delegate returns for a page, such as an abort result, goes straight back to the
     * traverser, which then decides whether to descend into the page.
     */
    @Override
    public ViewVisitorResult visitPageStart(PageView pageView, Map userData) {
        return mDelegate.visitPageStart(pageView, userData);
    }

    /**
     * No wrapping or recovery happens around the call, so a runtime exception from the delegate
     * propagates to the traverser.
     */
    @Override
    public ViewVisitorResult visitPageEnd(PageView pageView, ViewVisitorResult currentResult) {
        return mDelegate.visitPageEnd(pageView, currentResult);
    }

    /**
     * Region callbacks are plain forwards here; a subclass overriding them should still call super
     * if the delegate must see regions.
     */
    @Override
    public ViewVisitorResult visitRegionStart(RegionView regionView, Map userData) {
        return mDelegate.visitRegionStart(regionView, userData);
    }

    @Override
    public ViewVisitorResult visitRegionEnd(RegionView regionView, ViewVisitorResult currentResult) {
        return mDelegate.visitRegionEnd(regionView, currentResult);
    }

    @Override
    public ViewVisitorResult visitContainerStart(ContainerView containerView, Map userData) {
        return mDelegate.visitContainerStart(containerView, userData);
    }

    /**
     * End callbacks carry the result accumulated for the view rather than userData, matching the
     * start/end pairing the delegate expects.
     */
    @Override
    public ViewVisitorResult visitContainerEnd(ContainerView containerView, ViewVisitorResult currentResult) {
        return mDelegate.visitContainerEnd(containerView, currentResult);
    }

    @Override
    public ViewVisitorResult visitParStart(ParView parView, Map userData) {
        return mDelegate.visitParStart(parView, userData);
    }

    @Override
    public ViewVisitorResult visitParEnd(ParView parView, ViewVisitorResult currentResult) {
        return mDelegate.visitParEnd(parView, currentResult);
    }

    /**
     * Line, span and symbol callbacks are forwarded in the order the traverser issues them, so
     * nesting seen by the delegate is identical to the original.
     */
    @Override
    public ViewVisitorResult visitLineStart(LineView lineView, Map userData) {
        return mDelegate.visitLineStart(lineView, userData);
    }

    @Override
    public ViewVisitorResult visitLineEnd(LineView lineView, ViewVisitorResult currentResult) {
        return mDelegate.visitLineEnd(lineView, currentResult);
    }

    @Override
    public ViewVisitorResult visitSpanStart(SpanView textView, Map userData) {
        return mDelegate.visitSpanStart(textView, userData);
    }

    @Override
    public ViewVisitorResult visitSpanEnd(SpanView textView, ViewVisitorResult currentResult) {
        return mDelegate.visitSpanEnd(textView, currentResult);
    }

    /**
     * Images and image boxes have separate callback pairs, and each pair is forwarded to its own
     * matching delegate method.
     */
    @Override
    public ViewVisitorResult visitImageStart(ImageView imageView, Map userData) {
        return mDelegate.visitImageStart(imageView, userData);
    }

    @Override
    public ViewVisitorResult visitImageEnd(ImageView imageView, ViewVisitorResult currentResult) {
        return mDelegate.visitImageEnd(imageView, currentResult);
    }

    @Override
    public ViewVisitorResult visitImageBoxStart(ImageBoxView imageboxView, Map userData) {
        return mDelegate.visitImageBoxStart(imageboxView, userData);
    }

    @Override
    public ViewVisitorResult visitImageBoxEnd(ImageBoxView imageboxView, ViewVisitorResult currentResult) {
        return mDelegate.visitImageBoxEnd(imageboxView, currentResult);
    }

    /**
     * Table, row, column and cell callbacks keep their nesting because each start and end is
     * forwarded one to one without buffering.
     */
    @Override
    public ViewVisitorResult visitTableStart(TableView tableView, Map userData) {
        return mDelegate.visitTableStart(tableView, userData);
    }

    @Override
    public ViewVisitorResult visitTableEnd(TableView tableView, ViewVisitorResult currentResult) {
        return mDelegate.visitTableEnd(tableView, currentResult);
    }

    @Override
    public ViewVisitorResult visitRowStart(RowView rowView, Map userData) {
        return mDelegate.visitRowStart(rowView, userData);
    }

    @Override
    public ViewVisitorResult visitRowEnd(RowView rowView, ViewVisitorResult currentResult) {
        return mDelegate.visitRowEnd(rowView, currentResult);
    }

    @Override
    public ViewVisitorResult visitCellStart(CellView cellView, Map userData) {
        return mDelegate.visitCellStart(cellView, userData);
    }

    @Override
    public ViewVisitorResult visitCellEnd(CellView cellView, ViewVisitorResult currentResult) {
        return mDelegate.visitCellEnd(cellView, currentResult);
    }

    /**
     * Symbol views come from a separate package but are forwarded the same way as the other view
     * kinds.
     */
    @Override
    public ViewVisitorResult visitSymbolStart(SymbolView rowView, Map userData) {
        return mDelegate.visitSymbolStart(rowView, userData);
    }

    @Override
    public ViewVisitorResult visitSymbolEnd(SymbolView rowView, ViewVisitorResult currentResult) {
        return mDelegate.visitSymbolEnd(rowView, currentResult);
    }

    @Override
    public ViewVisitorResult visitColumnStart(ColumnView columnView, Map userData) {
        return mDelegate.visitColumnStart(columnView, userData);
    }

    @Override
    public ViewVisitorResult visitColumnEnd(ColumnView columnView, ViewVisitorResult currentResult) {
        return mDelegate.visitColumnEnd(columnView, currentResult);
    }

    @Override
    public ViewVisitorResult visitVectorStart(VectorView vectorView, Map userData) {
        return mDelegate.visitVectorStart(vectorView, userData);
    }

    @Override
    public ViewVisitorResult visitVectorEnd(VectorView vectorView, ViewVisitorResult currentResult) {
        return mDelegate.visitVectorEnd(vectorView, currentResult);
    }

    /**
     * Border boxes and vectors are forwarded with no inspection of their geometry; any positioning
     * is left to the delegate.
     */
    @Override
    public ViewVisitorResult visitBorderBoxStart(BorderBoxView borderBoxView, Map userData) {
        return mDelegate.visitBorderBoxStart(borderBoxView, userData);
    }

    @Override
    public ViewVisitorResult visitBorderBoxEnd(BorderBoxView borderBoxView, ViewVisitorResult currentResult) {
        return mDelegate.visitBorderBoxEnd(borderBoxView, currentResult);
    }

    @Override
    public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView headerFooterView, Map userData) {
        return mDelegate.visitHeaderFooterStart(headerFooterView, userData);
    }

    @Override
    public ViewVisitorResult visitHeaderFooterEnd(HeaderFooterView headerFooterView, ViewVisitorResult currentResult) {
        return mDelegate.visitHeaderFooterEnd(headerFooterView, currentResult);
    }

    /**
     * Numbering and inline field callbacks likewise pass through with their userData or
     * currentResult untouched.
     */
    @Override
    public ViewVisitorResult visitNumberingStart(NumberingView numberingView, Map userData) {
        return mDelegate.visitNumberingStart(numberingView, userData);
    }

    @Override
    public ViewVisitorResult visitNumberingEnd(NumberingView numberingView, ViewVisitorResult currentResult) {
        return mDelegate.visitNumberingEnd(numberingView, currentResult);
    }

    @Override
    public ViewVisitorResult visitInlineFieldStart(InlineFieldView inlineFieldView, Map userData) {
        return mDelegate.visitInlineFieldStart(inlineFieldView, userData);
    }

    @Override
    public ViewVisitorResult visitInlineFieldEnd(InlineFieldView inlineFieldView, ViewVisitorResult currentResult) {
        return mDelegate.visitInlineFieldEnd(inlineFieldView, currentResult);
    }

    /**
     * External object callbacks are the same plain forwards; overriding only these lets a subclass
     * handle embedded objects while every other view still reaches the delegate.
     */
    @Override
    public ViewVisitorResult visitExternalObjectStart(ExternalObjectView externalObjectView, Map userData) {
        return mDelegate.visitExternalObjectStart(externalObjectView, userData);
    }

    @Override
    public ViewVisitorResult visitExternalObjectEnd(ExternalObjectView externalObjectView, ViewVisitorResult currentResult) {
        return mDelegate.visitExternalObjectEnd(externalObjectView, currentResult);
    }
}
