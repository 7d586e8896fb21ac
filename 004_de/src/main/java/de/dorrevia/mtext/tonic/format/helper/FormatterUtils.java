package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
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
import de.dorrevia.mtext.tonic.view.proptypes.Point;

/**
 * Some helper methods frequently used by different formatters
 * 
 */
public class FormatterUtils
{
   public static final String SECTION = "Section";
   public static final String PAGE = "Page";
   public static final String BORDERS = "Borders";
   /**
    * Standard name for document body region which contains text body (document body)
    */
   public static final String DEFAULT_BODY_REGION_NAME = "Body";

   private FormatterUtils()
   {
   }

   /**
    * Returns the position of extended maxBottomRight by the size of the given dimensionAware object
    */
   public static Point getMaxBottomPosition(Point currentMaxBottomRight, DimensionAware element)
   {
      // An element whose dimension is not initialized leaves the maximum unchanged, and the same
      // instance is returned.
      if (element.isDimensionInitialized())
      {
         int right = Math.max(element.getMaxX(), currentMaxBottomRight.getX());
         int bottom = Math.max(element.getMaxY(), currentMaxBottomRight.getY());
         return Point.valueOf(right, bottom);
      }
      return currentMaxBottomRight;
   }

   /**
    * Returns the position of extended maxBottomRight by the size of the given offset
    */
   public static Point getMaxBottomPosition(Point size1, Point size2)
   {
      // An existing instance is returned when one point is at least as large in both coordinates.
      // Only a mixed case builds a new Point: (10,5) and (8,7) give (10,7).
      if (size1.getX() >= size2.getX() && size1.getY() >= size2.getY())
         return size1;

      if (size2.getX() >= size1.getX() && size2.getY() >= size1.getY())
         return size2;

      return Point.valueOf(Math.max(size1.getX(), size2.getX()), Math.max(size1.getY(), size2.getY()));
   }

   /**
    * Returns the line height or a default value if font metrics are missing
    */
   public static int getLineHeight(FontMetricsContainer fontMetrics)
   {
      // Without font metrics a fixed fallback height is used.
      return fontMetrics != null ? fontMetrics.getLineHeight() : 14172;
   }

   /**
    * Sums the non-null points component by component: (1,2), null and (3,4) give (4,6). A null
    * array, an empty array or only nulls give (0,0). When the sum equals the first non-null point,
    * as with (3,4) plus (0,0), that instance is returned instead of a new one.
    */
   public static Point mergePoints(Point... points)
   {
      int x = 0;
      int y = 0;
      Point firstPoint = null;
      if (points != null && points.length > 0)
      {
         for (Point point : points) {
           if (point != null) {
             if (firstPoint == null)
               firstPoint = point;

             x += point.getX();
             y += point.getY();
           }
         }

         if (firstPoint != null && firstPoint.getX() == x && firstPoint.getY() == y)
            return firstPoint;
      }

      return Point.valueOf(x, y);
   }

   /**
    * Returns the {@link UnitValue} mpt value if available, else the default value.
    */
   public static int getUnitMptValue(UnitValue primaryValue, int defaultValue)
   {
      return primaryValue != null ? primaryValue.getMpt() : defaultValue;
   }

   /**
    * This method generates a new partial formatter to format an image and returns
    * its view
    * 
    * @param element
    *                   DOM element image
    */
   public static ImageBoxView applyImageFormatter(AbstractImage element, TonicFormatter formatter, AbstractPartialFormatter parentFormatter, DimensionsContainer dimensions,
       ImageDimensionHandler imageDimensions, Script hyperlink, boolean runContentFlowPropertiesBefore) throws DOMVisitorException
   {
      // The image box is appended to the parent view before formatting, so it stays attached if
      // formatting throws.
      ImageBoxView imageView = formatter.getViewFactory().appendImageBox(parentFormatter.getView(), element);
      PartialFormatterImage imageFormatter = null;
      try
      {
         imageFormatter = new PartialFormatterImage(formatter, parentFormatter, element, imageView, dimensions, imageDimensions, hyperlink);
         imageFormatter.setRunContentFlowPropertiesBefore(runContentFlowPropertiesBefore);
         // The image formatter is pushed before full formatting, and this method never pops it.
         formatter.pushPartialFormatter(imageFormatter);
         imageFormatter.fullImageFormatting();
         return imageView;
      }
      catch (FormatterException e)
      {
         throw new DOMVisitorException(e);
      }
   }

   /**
    * This method generates a new partial formatter to format an inline field and returns its view
    * 
    * @param element
    *           DOM element inline field
    */
   @SuppressWarnings("unchecked")
   public static ImageBoxView applyInlineFieldFormatter(AbstractInlineField element, TonicFormatter formatter, AbstractPartialFormatter parentFormatter,
       DimensionsContainer dimensions, SpanOffsetContext spanContext, ImageDimensionHandler imageDimensions) throws DOMVisitorException
   {
      ImageBoxView boxView = formatter.getViewFactory().appendImageBox(parentFormatter.getView(), element);

      PartialFormatterInlineField imageFormatter = null;
      try
      {
         imageFormatter = new PartialFormatterInlineField(formatter, parentFormatter, element, boxView, dimensions, spanContext, imageDimensions);
         formatter.pushPartialFormatter(imageFormatter);
         imageFormatter.fullFormatting();

         // Apply children
         ElementList<InlineLabelContainer> children = (ElementList<InlineLabelContainer>) element.getChildren();
         for (InlineLabelContainer child : children)
         {
            // Children are visited while the inline field formatter is on top of the stack.
            child.accept(formatter.getDomVisitor(), null);
         }
         
         // Comb lines and the height check need the children to be formatted first.
         imageFormatter.setupCombFieldLines();
         imageFormatter.validateHeight();
         return boxView;
      }
      catch (FormatterException e)
      {
         throw new DOMVisitorException(e);
      }
      finally
      {
         // Runs on success and on failure. The formatter now on top of the stack is finished if it
         // is an inline field formatter, and its invalid flag is passed on to the parent.
         AbstractPartialFormatter peekFormatter = formatter.peekPartialFormatter();
         if (peekFormatter instanceof PartialFormatterInlineField)
            ((PartialFormatterInlineField) peekFormatter).finishFormatter();
         if (peekFormatter.isInvalidElement())
            parentFormatter.setInvalidElementFlag();
      }
   }

   /**
    * Returns the field id of the given text or retrieve the expression value.
    * 
    */
   public static String resolveFieldId(String fieldId, Span span, AbstractPartInstance currentInstance)
   {
      // Only ids starting with "$" are evaluated as expressions, which requires currentInstance.
      // Either way the result is normalized.
      if (fieldId != null && fieldId.startsWith("$"))
      {
         fieldId = currentInstance.getExpressionFormattedValue(fieldId, LanguageContext.get(), span);
      }
      return normalizeFieldId(fieldId);
   }

   /**
    * Returns the field id simplified (no dots) for id cache keys.
    * 
    * @param fieldId
    *           field id containing dots and numbers such as EVIE.SUBF.SUBF1.1.0.field
    * @return field id with all dots removed
    */
   public static String normalizeFieldId(String fieldId)
   {
      // Null and dot-free ids are returned unchanged without copying. "A.B.1.0.f" becomes "AB10f".
      // Different ids can collapse to one key: "A.B1" and "AB.1" both give "AB1".
      if (fieldId != null && fieldId.indexOf('.') > -1)
      {
         StringBuilder tmp = new StringBuilder(fieldId.length());
         for (int i = 0; i < fieldId.length(); i++)
         {
            char c = fieldId.charAt(i);
            if(c != '.')
               tmp.append(c);
         }
         fieldId = tmp.toString();
      }

      return fieldId;
   }
}
