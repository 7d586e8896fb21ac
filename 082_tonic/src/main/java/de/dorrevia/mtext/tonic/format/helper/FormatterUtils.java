package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatter;
import de.dorrevia.mtext.tonic.format.PartialFormatterImage;
import de.dorrevia.mtext.tonic.format.PartialFormatterInlineField;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.dimension.DimensionAware;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionHandler;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

/**
 * The <code>FormatterUtils</code> class is a static holder for utility functions.
 */
public class FormatterUtils {

	public final static String SECTION = "Section";
	public final static String PAGE = "Page";
	public final static String BORDERS = "Borders";

	public static final String DEFAULT_BODY_REGION_NAME = "Body";

	private FormatterUtils() {
		/* avoid instantiation */
	}

	/**
	 * Extends the current bottom-right corner so that it covers the element. An element whose
	 * dimension is not initialized leaves the corner unchanged. Example: corner (100, 50) and
	 * element max (80, 70) give (100, 70).
	 */
	public static Point getMaxBottomPosition(Point currentMaxBottomRight, DimensionAware element) {

		if (element.isDimensionInitialized()) {
			return Point.valueOf(
					Math.max(element.getMaxX(), currentMaxBottomRight.getX()),
					Math.max(element.getMaxY(), currentMaxBottomRight.getY()));
		} else {
			return currentMaxBottomRight;
		}
	}

	/**
	 * Takes the component-wise maximum of two points. When one point is at least as large in both
	 * coordinates, that instance is returned, and a new point is created only otherwise. Example:
	 * (10, 5) and (8, 9) give (10, 9).
	 */
	public static Point getMaxBottomPosition(Point size1, Point size2) {
		if (size1.getX() >= size2.getX() && size1.getY() >= size2.getY()) {
			return size1;
		} else if (size2.getX() >= size1.getX() && size2.getY() >= size1.getY()) {
			return size2;
		} else {
			return Point.valueOf(Math.max(size1.getX(), size2.getX()), Math.max(size1.getY(), size2.getY()));
		}
	}

	public static int getLineHeight(FontMetricsContainer fontMetrics) {
		// A fixed fallback height is used when no font metrics are given.
		return fontMetrics != null ? fontMetrics.getLineHeight() : 14172;
	}

	/**
	 * Sums the non-null points component-wise. Nulls are skipped, and null or empty input yields
	 * (0, 0). When the sum equals the first non-null point, for example (3, 4) plus (0, 0), that
	 * instance is returned instead of a new one.
	 */
	public static Point mergePoints(Point... points) {
		int x = 0;
		int y = 0;
		Point firstPoint = null;

		if (points != null && points.length > 0) {
			for (Point point : points) {
				if (point != null) {
					if (firstPoint == null) {
						firstPoint = point;
					}
					x += point.getX();
					y += point.getY();
				}
			}

			if (firstPoint != null && firstPoint.getX() == x && firstPoint.getY() == y) {
				return firstPoint;
			}
		}
		return Point.valueOf(x, y);
	}

	/**
	 * Returns the value in mpt, or the default when no value is given.
	 */
	public static int getUnitMptValue(UnitValue primaryValue, int defaultValue) {

		return primaryValue != null ? primaryValue.getMpt() : defaultValue;
	}

	/**
	 * Creates and renders the content of an image.
	 * 
	 * @param element
	 *            the image element data
	 * @param formatter
	 *            the main formatter
	 * @param partialFormatter
	 *            the formatter which must apply the image
	 * @param dimensions
	 *            the possible image dimension (may be <code>null</code>)
	 * @param imageDimensions
	 *            the next piece within image (should only be used if an image was split in two areas)
	 * @param hyperlink
	 *            the script to execute if user clicks onto image (openDocument, openURL, ...)
	 * @param runContentFlowPropertiesBefore
	 *            passed on to the image formatter
	 * @return the view representing the image
	 * @throws DOMVisitorException
	 *             if error occurs
	 */
	public static ImageBoxView applyImageFormatter(AbstractImage element, TonicFormatter formatter, AbstractPartialFormatter partialFormatter,
			DimensionsContainer dimensions, ImageDimensionHandler imageDimensions, Script hyperlink,
			boolean runContentFlowPropertiesBefore) throws DOMVisitorException {

		// The image box is appended to the parent view before the image formatter is built. The
		// pushed partial formatter is not popped in this method.
		ViewFactory viewFactory = formatter.getViewFactory();
		ImageBoxView imageView = viewFactory.appendImageBox(partialFormatter.getView(), element);

		PartialFormatterImage imageFormatter = null;
		try {
			imageFormatter = new PartialFormatterImage(formatter, partialFormatter, element, imageView, dimensions, imageDimensions,
					hyperlink);
			imageFormatter.setRunContentFlowPropertiesBefore(runContentFlowPropertiesBefore);
			formatter.pushPartialFormatter(imageFormatter);
			imageFormatter.fullImageFormatting();

		} catch (FormatterException e) {
			// Formatter failures surface to the DOM visitor as DOMVisitorException.
			throw new DOMVisitorException(e);
		}

		return imageView;
	}

	/**
	 * Creates and renders an inline field.
	 * 
	 * @param element
	 *            the inline field DOM node
	 * @param formatter
	 *            the main formatter
	 * @param partialFormatter
	 *            the formatter which must apply the inline field
	 * @param dimensions
	 *            the possible image dimension (may be <code>null</code>)
	 * @param fieldOffset
	 *            the span offset context
	 * @param imageDimensions
	 *            the next piece within image (should only be used if an image was split in two areas)
	 * @return the view representing the image
	 * @throws DOMVisitorException
	 *             if an error occurs
	 */
	public static ImageBoxView applyInlineFieldFormatter(AbstractInlineField<?, ?, ?> element, TonicFormatter formatter,
			AbstractPartialFormatter partialFormatter, DimensionsContainer dimensions, SpanOffsetContext fieldOffset,
			ImageDimensionHandler imageDimensions) throws DOMVisitorException {

		// The inline field is formatted first, then its children are visited, and only after that
		// are comb field lines set up and the height validated.
		ViewFactory viewFactory = formatter.getViewFactory();
		ImageBoxView borderView = viewFactory.appendImageBox(partialFormatter.getView(), element);

		PartialFormatterInlineField imageFormatter = null;
		try {
			imageFormatter = new PartialFormatterInlineField(formatter, partialFormatter, element, borderView, dimensions, fieldOffset,
					imageDimensions);
			formatter.pushPartialFormatter(imageFormatter);
			imageFormatter.fullFormatting();

			// process now the content nodes, these are InlineLabelContainer instances
			for (InlineLabelContainer container : element.getChildren()) {
				container.accept(formatter.getDomVisitor(), null);
			}

			imageFormatter.setupCombFieldLines();
			imageFormatter.validateHeight();

		} catch (FormatterException e) {
			throw new DOMVisitorException(e);

		} finally {
			// This runs on failure too. The formatter now on top is finished if it is an inline
			// field formatter, and its invalid flag is carried over to the calling partial
			// formatter.
			AbstractPartialFormatter formatterAfterReading = formatter.peekPartialFormatter();
			if (formatterAfterReading instanceof PartialFormatterInlineField) {
				((PartialFormatterInlineField) formatterAfterReading).finishFormatter();
			}
			if (formatterAfterReading.isInvalidElement()) {
				partialFormatter.setInvalidElementFlag();
			}
		}

		return borderView;
	}

	/**
	 * Resolves a field ID. If expression is given (starting with "$") the expression is resolved. After this the DOTs are removed (if found).
	 * 
	 * @param fieldId
	 *            the field ID or <code>null</code>
	 * @param containingSpan
	 *            the surrounding span
	 * @param currentInstance
	 *            the current part instance
	 * @return the resolved fieldId.
	 */
	public static String resolveFieldId(String fieldId, Span containingSpan, AbstractPartInstance currentInstance) {

		// Only ids starting with "$" are evaluated, as expressions in the current language
		// context.
		if (fieldId != null && fieldId.startsWith("$")) {
			fieldId = currentInstance.getExpressionFormattedValue(fieldId, LanguageContext.get(), containingSpan);
		}
		return normalizeFieldId(fieldId);
	}

	/**
	 * Removes every '.' from the id, so "a.b.c" becomes "abc". Null is returned as is, and an id
	 * without a dot is returned without copying.
	 */
	public static String normalizeFieldId(String fieldId) {

		if (fieldId != null) {
			if (fieldId.indexOf('.') > -1) {
				StringBuilder tmp = new StringBuilder(fieldId.length());
				char c;
				for (int i = 0; i < fieldId.length(); i++) {
					c = fieldId.charAt(i);
					if (c != '.') {
						tmp.append(c);
					}
				}
				fieldId = tmp.toString();
			}
		}
		return fieldId;
	}
}
