/*
 * Adapts the view visitor interface so that a subclass can handle every element type through one
 * callback. Each start method forwards its element and user data to visitElement, whose default
 * result is CONTINUE. Each end method hands back the result it received without touching it. A
 * subclass therefore overrides visitElement for common handling, and overrides individual start or
 * end methods only for the types that need something different.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.Map;

/**
 * This base class for {@link de.dorrevia.mtext.tonic.view.ViewVisitor view visitors} allows to easier handle
 * requirements of subclasses which don't need special tracking of specific view element types but want to perform
 * the same action on these elements, e.g. perform an action on all image views.
 * In this case the subclass must override only the {@link #visitElement} method
 * which is called by all interface methods delegating to it by default.
 * <p/>
 * <b>Note</b>: This class must only be used if all implemented nodes are handled in the same way which is normally the
 * case for only a small number of visitors.
 */
public abstract class AbstractViewVisitor implements ViewVisitor
{
    /**
     * Subclasses can override this method to handle all visit* methods with one central callback method.
     * @param element the element
     * @param userData the user data
     * @return the result of the visiting, defaults to ViewVisitorResult.CONTINUE
     */
    protected ViewVisitorResult visitElement(View element, Map userData)
    {
        // This is the default for every element type; whatever it returns becomes the result of
        // the start method that called it.
        return ViewVisitorResult.CONTINUE;
    }

    @Override
    public ViewVisitorResult visitDocumentStart(DocumentView element, Map userData)
    {
        // The user data map is forwarded as is, so visitElement sees the same map the caller
        // passed in.
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitDocumentEnd(DocumentView element, ViewVisitorResult currentResult)
    {
        // End callbacks receive no user data and never reach visitElement, so handling an element
        // on exit needs an explicit override of the matching end method.
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitPageStart(PageView element, Map userData)
    {
        // Pages go to the same callback as every other element; a subclass that must tell them
        // apart has to check the element's runtime type inside visitElement or override this
        // method.
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitPageEnd(PageView element, ViewVisitorResult currentResult)
    {
        // Returns the incoming result unchanged, so this class adds no decision of its own when a
        // page closes.
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitParStart(ParView element, Map userData)
    {
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitParEnd(ParView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitLineStart(LineView element, Map userData)
    {
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitLineEnd(LineView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitSpanStart(SpanView element, Map userData)
    {
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitSpanEnd(SpanView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitImageStart(ImageView element, Map userData)
    {
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitImageEnd(ImageView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData)
    {
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitImageBoxEnd(ImageBoxView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitTableStart(TableView element, Map userData)
    {
        // Table, row, cell and column starts are each forwarded on their own, so visitElement runs
        // for each of them as well as for the table.
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitTableEnd(TableView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitRowStart(RowView element, Map userData)
    {
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitRowEnd(RowView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitCellStart(CellView element, Map userData)
    {
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitCellEnd(CellView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitRegionStart(RegionView element, Map userData)
    {
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitRegionEnd(RegionView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitContainerStart(ContainerView element, Map userData)
    {
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitContainerEnd(ContainerView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData)
    {
        // Symbol views come from a separate package but are routed to the same callback as the
        // views of this package.
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitSymbolEnd(SymbolView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitColumnStart(ColumnView element, Map userData)
    {
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitColumnEnd(ColumnView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitVectorStart(VectorView element, Map userData)
    {
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitVectorEnd(VectorView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitBorderBoxStart(BorderBoxView element, Map userData)
    {
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitBorderBoxEnd(BorderBoxView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView element, Map userData)
    {
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitHeaderFooterEnd(HeaderFooterView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitNumberingStart(NumberingView element, Map userData)
    {
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitNumberingEnd(NumberingView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData)
    {
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitInlineFieldEnd(InlineFieldView element, ViewVisitorResult currentResult)
    {
        return currentResult;
    }

    @Override
    public ViewVisitorResult visitExternalObjectStart(ExternalObjectView element, Map userData)
    {
        // External objects are forwarded too, so visitElement runs for them like for any other
        // start callback.
        return visitElement(element, userData);
    }

    @Override
    public ViewVisitorResult visitExternalObjectEnd(ExternalObjectView element, ViewVisitorResult currentResult)
    {
        // This last end callback also passes its result through, so no end method of this class
        // has side effects.
        return currentResult;
    }
}
