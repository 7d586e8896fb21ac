/*
 * Implements every ViewVisitor callback with neutral answers: each Start method returns
 * ViewVisitorResult.CONTINUE and each End method returns the currentResult it was given. A
 * subclass overrides only the view kinds it cares about, and every other node passes through
 * without changing the result. The class is abstract although it declares no abstract methods, so
 * it can only be used through a subclass, named or anonymous. A protected helper reads values from
 * the userData map given to the Start callbacks and tolerates a null map.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.Map;

/**
 * A subclass changes the result only by overriding a Start method to return something other than
 * CONTINUE, or an End method to return something other than currentResult. All other pairs keep
 * the defaults below.
 */
public abstract class ViewVisitorAdapter implements ViewVisitor {

	/**
	 * Default for every Start method: CONTINUE, without reading the view or userData.
	 */
	@Override
	public ViewVisitorResult visitDocumentStart(DocumentView document, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	/**
	 * Default for every End method is to echo currentResult, so the End call neither hides nor
	 * replaces what the caller passed in. For example, a currentResult of SKIP_SIBLINGS comes back
	 * as SKIP_SIBLINGS.
	 */
	@Override
	public ViewVisitorResult visitDocumentEnd(DocumentView document, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitPageStart(PageView pageView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitPageEnd(PageView pageView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitParStart(ParView parView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitParEnd(ParView parView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitLineStart(LineView lineView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitLineEnd(LineView lineView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitSpanStart(SpanView spanView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitSpanEnd(SpanView spanView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitImageStart(ImageView imageView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitImageEnd(ImageView imageView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitImageBoxStart(ImageBoxView imageBoxView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitImageBoxEnd(ImageBoxView imageBoxView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitTableStart(TableView tableView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitTableEnd(TableView tableView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitRowStart(RowView rowView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitRowEnd(RowView rowView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitCellStart(CellView cellView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitCellEnd(CellView cellView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	/**
	 * Region and Container come after Cell here, not in the interface's order. Method order in the
	 * class has no effect on which override Java calls.
	 */
	@Override
	public ViewVisitorResult visitRegionStart(RegionView regionView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitRegionEnd(RegionView regionView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitContainerStart(ContainerView containerView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitContainerEnd(ContainerView containerView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitSymbolStart(SymbolView symbolView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitSymbolEnd(SymbolView symbolView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitColumnStart(ColumnView columnView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitColumnEnd(ColumnView columnView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitVectorStart(VectorView vectorView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitVectorEnd(VectorView vectorView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitBorderBoxStart(BorderBoxView vectorView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitBorderBoxEnd(BorderBoxView vectorView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView headerFooterView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitHeaderFooterEnd(HeaderFooterView headerFooterView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitNumberingStart(NumberingView numberingView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitNumberingEnd(NumberingView numberingView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	@Override
	public ViewVisitorResult visitInlineFieldStart(InlineFieldView inlineFieldView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitInlineFieldEnd(InlineFieldView inlineFieldView, ViewVisitorResult currentResult) {
		return currentResult;
	}
	
	/**
	 * The parameter is named externalObjectView here and imageView in the interface. Java matches
	 * overrides by parameter type, not by name, so this still implements visitExternalObjectStart.
	 */
	@Override
	public ViewVisitorResult visitExternalObjectStart(ExternalObjectView externalObjectView, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}
	@Override
	public ViewVisitorResult visitExternalObjectEnd(ExternalObjectView externalObjectView, ViewVisitorResult currentResult) {
		return currentResult;
	}

    /*
    ****************************
	*******  Helper Methods *****
	****************************
    */

	protected Object getUserData(Object key, Map userData) {
		// A null userData map yields null instead of a NullPointerException, so a subclass can
		// pass a Start callback's map straight through without checking it.
		if (userData == null) {
			return null;
		}
		// Map.get also returns null for a missing key or for a key mapped to null, so a null
		// result cannot tell these cases apart from a null map. For example, getUserData("k",
		// null) and getUserData("k", emptyMap) both return null.
		return userData.get(key);
	}
}
