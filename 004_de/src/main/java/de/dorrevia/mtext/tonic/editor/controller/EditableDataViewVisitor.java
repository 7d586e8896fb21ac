package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Map;

/**
 * Finds the editable view under a point. It also lets zero-width editable data spans be hit.
 */
class EditableDataViewVisitor extends SelectedViewVisitorForTooltip {

	private final FontMetricsManager mFontManager;
	
	public EditableDataViewVisitor(final FontMetricsManager fontManager) {
		mFontManager = fontManager;
	}

	/**
	 * Ermittelt die EditableView an dem Offset und liefert diese als Ergebnis.
	 *
	 * @param parent
	 *            zu durchsuchende PageView
	 * @param xOffsetPT
	 *            x-Offset innerhalb der PageView
	 * @param yOffsetPT
	 *            y-Offset innerhalb der PageView
	 * @return <code>null</code>, wenn keine EditableView ermittelt werden konnte.
	 *         Die ermittelte EditableView.
	 *         Es wird die EditableView geliefert, unter der der Mauszeiger steht.
	 *         Dabei wird keine Aussage getroffen, ob das ermittelte Element wirklich selektiert sein kann.
	 */
	EditableView findEditableView(final PageView parent, final int xOffsetPT, final int yOffsetPT) {
		init(Point.valueOf(xOffsetPT, yOffsetPT), true, true);
		parent.accept(this, null);
		return getSelectedView();
	}

	@Override
	public ViewVisitorResult visitSpanStart(final SpanView element, final Map userData) {

		final Point size = element.getSize();
		// A zero-width span cannot contain the point, so an editable data span is widened for the
		// hit test only.
		if (size.getX() == 0 && element instanceof SpanDataView) {
			final SpanDataView view = (SpanDataView) element;
			if (view.getData().isEditable()) {
				return visitEmptySpanDataView(element, userData, size);
			}
		}

		return super.visitSpanStart(element, userData);
	}

	protected ViewVisitorResult visitEmptySpanDataView(final SpanView element, final Map userData, final Point size) {
	    final Font font = element.getProperty(TextFontProperties.FONT);
	    int width = 0;
	    try {
	        // Width of one 'H' in the span's font at its size.
	        width = mFontManager.getFontMetrics(font).getCharWidth('H', font.getSize());
	    }
	    catch (final MissingFontException e) {
	        // Without font metrics, the span's height is used as its width, giving a roughly
	        // square target.
	        width = size.getY();
	    }
	    element.setSize(width, size.getY());
	    // The finally restores the original size even if the visit throws, so the hit test leaves
	    // layout unchanged.
	    try {
	        return super.visitSpanStart(element, userData);
	    } finally {
	        element.setSize(size);
	    }
	}

	@Override
	protected ViewVisitorResult visitBoxElement(final BoxView element) {
		// This routes to the two-argument overload so the rule below also applies here.
		return visitBoxElement(element, false);
	}

	@Override
	protected ViewVisitorResult visitBoxElement(final BoxView element, final boolean enterRegion) {
		final ViewVisitorResult result = super.visitBoxElement(element, enterRegion);
		// When the base would skip the children but checkOffset accepts the box, it is remembered
		// and its children are still visited.
		if (result == ViewVisitorResult.SKIP_CHILDREN && checkOffset(element)) {
			setLastBoxView(element);
			return ViewVisitorResult.CONTINUE;
		}
		return result;
	}

}
