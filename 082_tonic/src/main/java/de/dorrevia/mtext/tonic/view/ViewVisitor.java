/*
 * Declares the callback contract for walking a tree of views, with a Start and an End method for
 * each of twenty view kinds, from document and page down to span, symbol, table cell and external
 * object. Each Start method gets the view and a raw user-data Map. Each End method gets the same
 * view and the result passed in by the caller. Every method returns one of the four
 * ViewVisitorResult values. ViewVisitorAdapter implements all forty methods, so a visitor can
 * extend it and override only the pairs it needs.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.Map;

/**
 * Start and End of one kind take the same view type, but End gets no userData. Any state needed at
 * End must be kept by the visitor or read during Start.
 */
public interface ViewVisitor {
	/**
	 * userData is a raw Map with no key or value types, so every read needs a cast.
	 * ViewVisitorAdapter.getUserData also accepts a null map here.
	 */
	public ViewVisitorResult visitDocumentStart(DocumentView document, Map userData);
	/**
	 * Returning currentResult unchanged keeps whatever result the caller passed in, and returning
	 * any other value replaces it.
	 */
	public ViewVisitorResult visitDocumentEnd(DocumentView document, ViewVisitorResult currentResult);
	public ViewVisitorResult visitPageStart(PageView pageView, Map userData);
	public ViewVisitorResult visitPageEnd(PageView pageView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitRegionStart(RegionView regionView, Map userData);
	public ViewVisitorResult visitRegionEnd(RegionView regionView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitContainerStart(ContainerView containerView, Map userData);
	public ViewVisitorResult visitContainerEnd(ContainerView containerView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitParStart(ParView parView, Map userData);
	public ViewVisitorResult visitParEnd(ParView parView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitLineStart(LineView lineView, Map userData);
	public ViewVisitorResult visitLineEnd(LineView lineView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitSpanStart(SpanView spanView, Map userData);
	public ViewVisitorResult visitSpanEnd(SpanView spanView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitImageStart(ImageView imageView, Map userData);
	public ViewVisitorResult visitImageEnd(ImageView imageView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitImageBoxStart(ImageBoxView imageBoxView, Map userData);
	public ViewVisitorResult visitImageBoxEnd(ImageBoxView imageBoxView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitTableStart(TableView tableView, Map userData);
	public ViewVisitorResult visitTableEnd(TableView tableView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitRowStart(RowView rowView, Map userData);
	public ViewVisitorResult visitRowEnd(RowView rowView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitCellStart(CellView cellView, Map userData);
	public ViewVisitorResult visitCellEnd(CellView cellView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitSymbolStart(SymbolView symbolView, Map userData); 
	public ViewVisitorResult visitSymbolEnd(SymbolView symbolView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitColumnStart(ColumnView columnView, Map userData);
	public ViewVisitorResult visitColumnEnd(ColumnView columnView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitVectorStart(VectorView vectorView, Map userData);
	public ViewVisitorResult visitVectorEnd(VectorView vectorView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitBorderBoxStart(BorderBoxView vectorView, Map userData);
	public ViewVisitorResult visitBorderBoxEnd(BorderBoxView vectorView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView headerFooterView, Map userData);
	public ViewVisitorResult visitHeaderFooterEnd(HeaderFooterView headerFooterView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitNumberingStart(NumberingView numberingView, Map userData);
	public ViewVisitorResult visitNumberingEnd(NumberingView numberingView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitInlineFieldStart(InlineFieldView inlineFieldView, Map userData);
	public ViewVisitorResult visitInlineFieldEnd(InlineFieldView inlineFieldView, ViewVisitorResult currentResult);
	public ViewVisitorResult visitExternalObjectStart(ExternalObjectView imageView, Map userData);
	public ViewVisitorResult visitExternalObjectEnd(ExternalObjectView imageView, ViewVisitorResult currentResult);
}
