/*
 * Paints a view tree onto an AWT Graphics2D as a visitor walks it. Start callbacks fill
 * backgrounds, including spacing backgrounds, and draw text glyphs, images and vector lines; end
 * callbacks outline active elements and overlay misspelling marks and selection on containers.
 * Most start callbacks return SKIP_CHILDREN for views outside the clip, yet several still fill a
 * clipped view that has an explicit background color. Font, font metrics and color are cached in
 * fields so the graphics are only updated when a value changes, and text drawing needs setFont to
 * have set the metrics first.
 */
package de.dorrevia.mtext.tonic.swt.viewpainter;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.BarcodeException;
import de.dorrevia.mtext.format.extensions.barcode.BarcodeImageObj;
import de.dorrevia.mtext.format.font.EnhancedFontMetrics;
import de.dorrevia.mtext.format.font.FontAdapterHelper;
import de.dorrevia.mtext.format.render.ComposedGlyphHelper;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.editor.controller.CaretPosition;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.SpecialCharacter;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.format.BackgroundEvaluator;
import de.dorrevia.mtext.tonic.format.border.ViewLineSegment;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.intermediate.BarcodeImageObjFactory;
import de.dorrevia.mtext.tonic.format.intermediate.XMLizableObjectSource;
import de.dorrevia.mtext.tonic.resource.ImageCacheException;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.serialize.Serializer;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.AwtFontMetricsManager;
import de.dorrevia.mtext.tonic.swt.Messages;
import de.dorrevia.mtext.tonic.swt.SingleSelection;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.HeaderFooterView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.NumberingView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.VectorLineView;
import de.dorrevia.mtext.tonic.view.VectorView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.ImageProperties;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;
import de.dorrevia.mtext.tonic.view.propgroup.VectorProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.view.proptypes.Segments;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.Normalizer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.fop.render.intermediate.ObjectSource;

/**
 * ViewVisitor implementation that renders backgrounds, rasterized content (glyphs) and borders.<br/>
 * Produces the actual screen/print output from the given Views and other information.<br/>
 */
class PaintBackgroundContentBordersViewVisitor
    extends AbstractPaintViewVisitor {

  /**
   * Queried for each view's active, focused, activated, inactive and editable state, and for the
   * part instance lookup used to attach image errors to DOM elements.
   */
  private final AbstractViewModelPainter mPainter;

  /**
   * Computes the before, after and previous-after spacing rectangles that fillSpacingBackground
   * paints around a view.
   */
  private BackgroundEvaluator mBgEvaluator = new BackgroundEvaluator();

  // Region border rect preset
  private final static int REGION_RECT_EXPAND = 3;
  private final static Color REGION_BORDER_COLOR = Color.GRAY;
  private final static Color REGION_NAME_COLOR = Color.GRAY;
  private final static Color REGION_NAME_BG_COLOR = Color.LIGHT_GRAY;
  /**
   * One-pixel dashed stroke, five units on and five off, shared by every region outline.
   */
  private final static Stroke REGION_BORDER_STROKE =
    new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
                    BasicStroke.JOIN_MITER,
                    5f, new float[] { 5.0f }, 0.0f);
  private final static Font REGION_NAME_FONT = new Font("Arial", Font.PLAIN, 12);

  /**
   * Last model font applied by setFont, compared with equals so the AWT font is only rebuilt on a
   * change; null until the first text is drawn.
   */
  private de.dorrevia.mtext.tonic.dom.style.proptypes.Font mCurrentFont;
  /**
   * Metrics of mCurrentFont in model units; null after a MissingFontException, and every text path
   * returns early while it is null.
   */
  private FontMetrics mCurrentFontMetrics;

  private final AwtFontMetricsManager mFontManager;

  /**
   * Per content view, the special characters whose alternative glyph is drawn when formatter
   * symbols are shown; may be null if never set.
   */
  private Map<ContentView, Set<SpecialCharacter>> mSpecialCharacters;
  private boolean mShowFormatterSymbols;

  private IResourceProvider mResourceProvider;
  private ImagePreviewCache mImageCache;

  /**
   * Selection ranges grouped by container in the constructor, so visitContainerEnd can paint them
   * with one map lookup.
   */
  private final Map<ContainerView, List<SingleSelection>> mSelection;
  
  /** dimension helper */
  private final AWTVectorDimension mVector;
  /**
   * Misspelled ranges grouped by container the same way, painted before the selection in
   * visitContainerEnd.
   */
  private final Map<ContainerView, List<SingleSelection>> mMisspelled;
  
  

  /**
   * Constructor
   * @param transform AffineTransform to be initially used
   * @param clipRect the current Clip region for Painting and/or Caret position calculation
   * @param contentWidthMpt ContentWidth [mpt] IMPORTANT: necessary for centering the document
   * @param gcProvider provider of the graphics to paint on
   * @param fontMetricsManager Font and FontMetrics support
   */
  PaintBackgroundContentBordersViewVisitor(AffineTransform transform,
                                           Rectangle clipRect,
                                           int contentWidthMpt,
                                           GraphicProvider gcProvider,
                                           AwtFontMetricsManager fontMetricsManager,
                                           IResourceProvider resourceProvider,
                                           ImagePreviewCache imageCache,
                                           List<SingleSelection> selection,
                                           Collection<SingleSelection> misspelled,
                                           AbstractViewModelPainter painter) {
    super(transform, clipRect, contentWidthMpt, gcProvider);

    mFontManager = fontMetricsManager;
    mResourceProvider = resourceProvider;
    mImageCache = imageCache;
    mSelection = buildSelectionMap(selection);
    mPainter = painter;
    mMisspelled = buildSelectionMap(misspelled);
    // Reads mTransform, which the super constructor has just set, so it must stay after the super
    // call.
    mVector = new AWTVectorDimension(mTransform);
  }



  /**
   * End callbacks run after the children are painted, so outlines and labels sit on top of the
   * content. The region name label is drawn only when the region is both active and focused, with
   * 10 horizontal and 3 vertical margins.
   */
  @Override
  public ViewVisitorResult visitRegionEnd(RegionView element, ViewVisitorResult currentResult) {
    if (mPainter.isActiveElement(element)) {
      renderRegionBorderRect(element);
      if (mPainter.isFocusedElement(element)) {
        renderRegionElementName(element, REGION_NAME_FONT, 10, 3);
      }
    }
    return super.visitRegionEnd(element, currentResult);
  }

  @Override
  public ViewVisitorResult visitTableEnd(TableView element, ViewVisitorResult currentResult) {
    if (mPainter.isActiveElement(element)) {
      renderActiveBorderRect(element);
    }
    return super.visitTableEnd(element, currentResult);
  }

  @Override
  public ViewVisitorResult visitCellEnd(CellView element, ViewVisitorResult currentResult) {
    if (mPainter.isActiveElement(element)) {
      renderActiveBorderRect(element);
    }
    return super.visitCellEnd(element, currentResult);
  }
  
  @Override
  public ViewVisitorResult visitRowEnd(RowView element, ViewVisitorResult currentResult) {
    if (mPainter.isActiveElement(element)) {
      renderActiveBorderRect(element);
    }
    return super.visitRowEnd(element, currentResult);
  }
  
  @Override
  public ViewVisitorResult visitImageBoxEnd(ImageBoxView element, ViewVisitorResult currentResult) {
    if (mPainter.isActiveElement(element)) {
      renderActiveBorderRect(element);
    }
    return super.visitImageBoxEnd(element, currentResult);
  }

  /**
   * Order matters: active outline first, then misspelling marks, then selection, so the selection
   * is painted over the marks.
   */
  @Override
  public ViewVisitorResult visitContainerEnd(ContainerView element, ViewVisitorResult currentResult) {
    if (mPainter.isActiveElement(element)) {
      renderActiveBorderRect(element);
    }
    List<SingleSelection> misspelled = mMisspelled.get(element);
    if (misspelled != null) {
      paintMisspelled(misspelled, mVector);
    }
    
    List<SingleSelection> selected = mSelection.get(element);
    if (selected != null) {
      paintSelection(selected);
    }
    return super.visitContainerEnd(element, currentResult);
  }

  @Override
  public ViewVisitorResult visitParEnd(ParView element, ViewVisitorResult currentResult) {
    if (mPainter.isActiveElement(element)) {
      renderActiveBorderRect(element);
    }
    return super.visitParEnd(element, currentResult);
  }

  @Override
  public ViewVisitorResult visitHeaderFooterEnd(HeaderFooterView element, ViewVisitorResult currentResult) {
    if (mPainter.isActiveElement(element)) {
      renderActiveBorderRect(element);
    }
    return super.visitHeaderFooterEnd(element, currentResult);
  }



  /**
   * Lines have no background of their own; the callback only decides whether glyph children are
   * visited.
   */
  @Override
  public ViewVisitorResult visitLineStart(LineView element, Map userData) {
    super.visitLineStart(element, userData);
    boolean clippedOut = isClippedOut(element);
    if (clippedOut) {
      return ViewVisitorResult.SKIP_CHILDREN;
    }
    return ViewVisitorResult.CONTINUE;
  }

  @Override
  public ViewVisitorResult visitPageStart(PageView element, Map userData) {
    super.visitPageStart(element, userData);
    boolean clippedOut = isClippedOut(element);
    if (clippedOut) {
      return ViewVisitorResult.SKIP_CHILDREN;
    }
    return ViewVisitorResult.CONTINUE;
  }

  /**
   * Only VectorLineView is drawn here, and the result is always CONTINUE because no clip check is
   * made.
   */
  @Override
  public ViewVisitorResult visitVectorStart(VectorView element, Map userData) {
    super.visitVectorStart(element, userData);
    if (element instanceof VectorLineView) {
      drawVectorLine((VectorLineView) element);
    }
    return ViewVisitorResult.CONTINUE;
  }

  /**
   * Unlike the other start callbacks, a container's background is filled even when it is clipped
   * out and has no background color.
   */
  @Override
  public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {
    ViewVisitorResult result = super.visitContainerStart(element, userData);
    boolean clippedOut = isClippedOut(element);

    fillBackground(element);

    if (clippedOut) {
      return ViewVisitorResult.SKIP_CHILDREN;
    }
    return result;
  }

  /**
   * A clipped table is still filled when it carries a background color; without one it is only
   * filled when visible. The same rule is used for cells, paragraphs, spans, numberings, symbols,
   * header/footers, images and image boxes.
   */
  @Override
  public ViewVisitorResult visitTableStart(TableView element, Map userData) {
    ViewVisitorResult result = super.visitTableStart(element, userData);
    boolean clippedOut = isClippedOut(element);
    if (! clippedOut || hasBackgroundColor(element)) {
      fillBackground(element);
    }
    if (clippedOut) {
      return ViewVisitorResult.SKIP_CHILDREN;
    }
    return result;
  }
  
  /**
   * Rows make no clip check, so their background is always filled and their children always
   * visited.
   */
  @Override
  public ViewVisitorResult visitRowStart(RowView element, Map userData) {
    ViewVisitorResult result = super.visitRowStart(element, userData);
    fillBackground(element);
    return result;
  }
  
  @Override
  public ViewVisitorResult visitCellStart(CellView element, Map userData) {
    ViewVisitorResult result = super.visitCellStart(element, userData);
    boolean clippedOut = isClippedOut(element);
    if (! clippedOut || hasBackgroundColor(element)) {
      fillBackground(element);
    }
    if (clippedOut) {
      return ViewVisitorResult.SKIP_CHILDREN;
    }
    return result;
  }


  @Override
  public ViewVisitorResult visitParStart(ParView element, Map userData) {
    ViewVisitorResult result = super.visitParStart(element, userData);
    boolean clippedOut = isClippedOut(element);
    if (!clippedOut || hasBackgroundColor(element)) {
      fillBackground(element);
    }
    if (clippedOut) {
      return ViewVisitorResult.SKIP_CHILDREN;
    }
    return result;
  }
  
  /**
   * Background first, then the span's text, then any formatter symbol glyphs, so symbols are
   * painted over the text.
   */
  @Override
  public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
    ViewVisitorResult result = super.visitSpanStart(element, userData);
    boolean clippedOut = isClippedOut(element);
    if (! clippedOut || hasBackgroundColor(element)) {
      fillBackground(element);
    }
    if (clippedOut) {
      return ViewVisitorResult.SKIP_CHILDREN;
    }

    renderTextBasedOn(element);
    if (mShowFormatterSymbols) {
      useAvailableSpecialChars(element);
    }
    
    return result;
  }
  
  @Override
  public ViewVisitorResult visitNumberingStart(NumberingView element, Map userData) {
    ViewVisitorResult result = super.visitNumberingStart(element, userData);
    boolean clippedOut = isClippedOut(element);
    if (! clippedOut || hasBackgroundColor(element)) {
      fillBackground(element);
    }
    if (clippedOut) {
      return ViewVisitorResult.SKIP_CHILDREN;
    }
    renderTextBasedOn(element);

    return result;
  }

  /**
   * Symbols marked always-rendered are drawn as ordinary text; the others only appear as special
   * character glyphs while formatter symbols are shown.
   */
  @Override
  public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
    ViewVisitorResult result = super.visitSymbolStart(element, userData);
    boolean clippedOut = isClippedOut(element);
    if (! clippedOut || hasBackgroundColor(element)) {
      fillBackground(element);
    }
    if (clippedOut) {
      return ViewVisitorResult.SKIP_CHILDREN;
    }

    if (element.isAlwaysRendered()) {
      renderTextBasedOn(element);
    } else if (mShowFormatterSymbols) {
      useAvailableSpecialChars(element);
    }

    return result;
  }

  @Override
  public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView element, Map userData) {
    ViewVisitorResult result = super.visitHeaderFooterStart(element, userData);
    boolean clippedOut = isClippedOut(element);
    if (!clippedOut || hasBackgroundColor(element)) {
      fillBackground(element);
    }
    if (clippedOut) {
      return ViewVisitorResult.SKIP_CHILDREN;
    }
    return result;
  }

  /**
   * Uses fillRegionBackground instead of fillBackground, so regions get the activation veil and
   * never spacing backgrounds.
   */
  @Override
  public ViewVisitorResult visitRegionStart(RegionView element, Map userData) {
    ViewVisitorResult result = super.visitRegionStart(element, userData);
    boolean clippedOut = isClippedOut(element);
    if (!clippedOut || hasBackgroundColor(element)) {
      fillRegionBackground(element);
    }
    if (clippedOut) {
      return ViewVisitorResult.SKIP_CHILDREN;
    }
    return result;
  }

  /**
   * The image is drawn at the current offset with the view's model size; when no image can be
   * loaded only the background remains.
   */
  @Override
  public ViewVisitorResult visitImageStart(ImageView element, Map userData) {
    ViewVisitorResult result = super.visitImageStart(element, userData);
    boolean clippedOut = isClippedOut(element);
    if (! clippedOut || hasBackgroundColor(element)) {
      fillBackground(element);
    }
    if (clippedOut) {
      return ViewVisitorResult.SKIP_CHILDREN;
    }
    BufferedImage bufferedImage = loadBufferedImage(element);
    if (bufferedImage != null) {
      drawImage(bufferedImage, getCurrentOffsetX(), getCurrentOffsetY(), element.getSize());
    }
    return result;
  }

  @Override
  public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData) {
    ViewVisitorResult result = super.visitImageBoxStart(element, userData);
    boolean clippedOut = isClippedOut(element);
    if (! clippedOut || hasBackgroundColor(element)) {
      fillBackground(element);
    }
    if (clippedOut) {
      return ViewVisitorResult.SKIP_CHILDREN;
    }
    return result;
  }

  /**
   * Only activated regions get a white veil at alpha 128 of 255, about half opacity. The color is
   * set on the graphics directly and recorded in mCurrentColor.
   */
  protected void fillRegionBackground(ParentedView element) {
    if (mPainter.isActivatedView(element)) {
      Color color = mGraphicProvider.getG2D().getColor();
      color = new Color(255, 255, 255, 128);
      mGraphicProvider.getG2D().setColor(color);
      // Recording the veil color keeps mCurrentColor in step with the graphics, so the next
      // setForegroundColor compares against the color really set.
      mCurrentColor = de.dorrevia.mtext.tonic.dom.style.proptypes.Color.fromRGBA(255, 255, 255, 128);

      Point size = element.getSize();
      fillBackground(getCurrentOffsetX(), getCurrentOffsetY(), size);
    }
  }

  /**
   * The spacing backgrounds are painted after the view's own background, so they cover it where
   * the rectangles overlap.
   */
  @Override
  protected void fillBackground(ParentedView element) {
    super.fillBackground(element);
    fillSpacingBackground(element);
  }

  @Override
  protected de.dorrevia.mtext.tonic.view.proptypes.Rectangle transformRectangle(int x, int y, Point size,
                                                                              boolean correctionPosition) {
    // correctionPosition selects the centred X position used for document content rather than the
    // plain transformed X; width and height are only scaled, never translated.
    int rectX = correctionPosition ? getCenteredXPosition(x) : transformX(x);
    int rectY = transformY(y);
    int rectW = scaleX(size.getX());
    int rectH = scaleY(size.getY());

    return new de.dorrevia.mtext.tonic.view.proptypes.Rectangle(rectX, rectY, rectW, rectH);
  }

  /**
   * The spacing rectangles are relative to the current view offset. The before and after
   * rectangles are filled with whatever color the preceding background fill left on the graphics.
   */
  private void fillSpacingBackground(ParentedView element) {
    BackgroundEvaluator.SpacingBackground spacingBg = mBgEvaluator.computeSpacingBackground(element);
    if (spacingBg != null) {
      int posX = getCurrentOffsetX();
      int posY = getCurrentOffsetY();

      if (spacingBg.mBeforeRect != null) {
        fillBackground(posX + spacingBg.mBeforeRect.getPosition().getX(),
                       posY + spacingBg.mBeforeRect.getPosition().getY(),
                       spacingBg.mBeforeRect.getSize());
      }

      if (spacingBg.mAfterRect != null) {
        fillBackground(posX + spacingBg.mAfterRect.getPosition().getX(),
                       posY + spacingBg.mAfterRect.getPosition().getY(),
                       spacingBg.mAfterRect.getSize());
      }

      // The previous-after rectangle is painted last, in mPreviousColor, which is set on the
      // graphics and recorded in mCurrentColor first.
      if (spacingBg.mPreviousAfterRect != null) {
        Color c = toAwtScreenColor(spacingBg.mPreviousColor);
        mGraphicProvider.getG2D().setColor(c);
        mCurrentColor = spacingBg.mPreviousColor;
        fillBackground(posX + spacingBg.mPreviousAfterRect.getPosition().getX(),
                       posY + spacingBg.mPreviousAfterRect.getPosition().getY(),
                       spacingBg.mPreviousAfterRect.getSize());
      }
    }
  }

  private BufferedImage loadBufferedImage(ImageView element) {
    // Without an image cache no image is ever produced and the method returns null.
    if (mImageCache != null) {
      String imageType = ViewPropertiesHandler.getImageType(element);
      // Width and height are scaled to device pixels so the cache renders the preview at the
      // on-screen size.
      int width = scaleX(element.getWidth());
      int height = scaleY(element.getHeight());

      // Block or inline image
      if (imageType == null) {
        // No image type means a block or inline image referenced by URI.
        return resolveBufferedImage(element, width, height);
      } else {
        Object imageData = element.getProperty(ImageProperties.INLINE_IMAGE_DATA_OBJ);
        if (imageData != null) {
          // Any inline object that is not a Chart, or a Chart with a chart type set, is serialized
          // through the registry serializer for its class and rendered by the cache; a Chart
          // without a type is reported and yields null.
          if (!(imageData instanceof Chart) || ((Chart) imageData).getChartType() != null) {
            @SuppressWarnings("unchecked")
            Serializer<? extends Object> serializer =
         SerializerRegistry.getInstance().getSerializer(imageData.getClass());
            try {
              return mImageCache.resolveBufferedImage(new XMLizableObjectSource(imageData, serializer), width, height);
            } catch (ImageCacheException e) {
              handleException(e);
              return null;
            }
          } else {
            handleException(new Exception(Messages.getString("PaintViewVisitor.CHART_TYPE_NOT_SET")));
          }
        } else {
          // there is no InlineData object in the ImageView object
          // -> check if it is a BarcodeImage-like object or an Image or nothing
          if (imageType.equals("de.dorrevia.mtext.tonic.barcode")) {
            String data = ViewPropertiesHandler.getInlineImageData(element);
            Map<String, String> params = ViewPropertiesHandler.getInlineImageParams(element);
            try {
              // A BarcodeException while parsing the barcode data returns null without any report.
              BarcodeImageObj barcodeObj = BarcodeImageObjFactory.getBarcodeFromXml(data, params);
              return mImageCache.resolveBufferedImage(new ObjectSource(barcodeObj), width, height);
            } catch (BarcodeException e) {
              return null;
            } catch (ImageCacheException e) {
              // The cause chain is walked so that cache failures caused by a BarcodeException are
              // also dropped silently; only other causes are logged at debug level 3.
              boolean barcodeException = false;
              Throwable cause = e.getCause();
              while (cause != null) {
                if (cause instanceof BarcodeException) {
                  barcodeException = true;
                  break;
                }
                cause = cause.getCause();
              }
              if (!barcodeException) {
                Debug.message("PaintViewVisitor: " + e.getMessage(), 3);
              }
              return null;
            }
          } else if (imageType.equals("de.dorrevia.mtext.tonic.attachment")) {
            return resolveBufferedImage(element, width, height);
          } else {
            // Any other image type is reported as unknown and no image is drawn.
            handleException(new Exception(Messages.getString("PaintViewVisitor.UNKNOWN_IMAGE_TYPE") + ": " + imageType));
          }
        }
      }
    }
    return null;
  }

  private BufferedImage resolveBufferedImage(ImageView element,
                                             int width,
                                             int height) {
    // Without a URI there is nothing to load and the result is null.
    String imageUri = ViewPropertiesHandler.getUri(element);
    if (imageUri == null) {
      return null;
    }
    FolderName baseFolder = element.getProperty(MetadataProperties.BASE);
    String base = null;
    // The base folder is passed only when the URI parses as a relative document name against it;
    // an absolute or unparsable URI, or a missing base, leaves base null. Example: base set and
    // URI "img/a.png" relative gives the folder string as base.
    if (baseFolder != null) {
      DocumentName documentName =
        DocumentNameUriUtil.fromUri(imageUri, baseFolder.toMTextString(false));
      if (documentName != null && !documentName.isAbsolute()) {
        base = baseFolder.toMTextString(false);
      }
    }
    if (mResourceProvider != null) {
      try {
        return mImageCache.resolveBufferedImage(mResourceProvider, base,
                                                imageUri, null, null, null, width, height);
      } catch (ImageCacheException e) {
        // On a load failure the error is attached to a DOM element: the enclosing PageView for
        // attachments, otherwise the direct parent. The element is null when the part instance
        // provider has no info for that view.
        ParentedView parent;
        if ("de.dorrevia.mtext.tonic.attachment".equals(
          element.getProperty(ImageProperties.IMAGE_TYPE))) {
          parent = ViewFinder.getParentView(element, PageView.class);
        } else {
          parent = element.getParent();
        }
        Controller.ElementInfo<AbstractElement> info = mPainter.getPartInstanceProvider()
                                                               .getElementInfo(parent);
        AbstractElement domElement = (info == null
                                        ? null
                                        : info.getElement());
        ElementException.globalHandler(new ElementException(domElement,
                                                            e.getMessage()));
        return null;
      }
    } else {
      // Without a resource provider URI images are not resolved.
      return null;
    }
  }

  /**
   * Compares in device pixels, using the region's position inside its parent rather than the
   * transformed page position. Example: parent height 500, y 400, height 80, label height 20 and
   * expandY 3 give 503 > 500, so the label overlaps.
   */
  private boolean isRegionNameBottomOverlapping(RegionView element,
                                                int regionNameHeight,
                                                int expandY) {
    int parentHeight = scaleY(element.getParent().getHeight());
    int elementHeight = scaleY(element.getSize().getY());
    int elementY = scaleY(element.getPosition().getY());

    if (elementY + elementHeight + regionNameHeight + expandY > parentHeight) {
      return true;
    }
    return false;
  }

  /**
   * Draws the region name in a grey box hanging below the bottom-right corner of the dashed
   * outline, moved above the bottom edge when it would leave the parent. The graphics font and
   * color are saved and restored in the finally block.
   */
  private void renderRegionElementName(RegionView element,
                                       Font font,
                                       int expandX,
                                       int expandY) {
    String name = element.getProperty(FormatterStyleProperties.NAME);
    if (Utils.isEmpty(name)) {
      return; // no name, nothing to render
    }

    int positionX = getCurrentOffsetX();
    int positionY = getCurrentOffsetY();
    Point size = element.getSize();

    Graphics2D g2d = mGraphicProvider.getG2D();
    Font currentFont = g2d.getFont();
    Color currentColor = g2d.getColor();

    try {
      de.dorrevia.mtext.tonic.view.proptypes.Rectangle rect = transformRectangle(positionX, positionY, size, false);
      int posX = rect.getX();
      int posY = rect.getY();
      int width = rect.getWidth();
      int height = rect.getHeight();

      java.awt.FontMetrics fontMetrics = g2d.getFontMetrics(font);
      Rectangle2D bounds = fontMetrics.getStringBounds(name, g2d);

      g2d.setColor(REGION_NAME_BG_COLOR);
      // The box is text width plus two margins wide and ends at the outline's right edge. Example:
      // posX 100, width 200, text width 50, expandX 10 give x = 233 and a 70 wide box ending at
      // 303.
      int x = (int) Math.round(posX + width + REGION_RECT_EXPAND - bounds.getWidth() - 2
                                 * expandX);
      // The box top starts expandY minus one pixel below the region's bottom edge.
      int y = posY + height + expandY - 1;
      int nameHeight = (int) Math.round(bounds.getHeight() + 2 * expandY);
      // default
      int labelPositionY = Math.round(posY + height + expandY)
        + fontMetrics.getAscent();

      if (isRegionNameBottomOverlapping(element, nameHeight, expandY)) {
        // Box and baseline are moved up by the same label height, keeping the text centred in the
        // box.
        y -= nameHeight;
        labelPositionY -= nameHeight;
      }
      g2d.fillRect(x, y,
                   (int) Math.round(bounds.getWidth() + 2 * expandX),
                   nameHeight);
      g2d.setFont(font);
      g2d.setColor(REGION_NAME_COLOR);

      // The text starts one margin inside the box: with the example numbers x = 303 - 50 - 10 =
      // 243.
      x = (int) Math.round(posX + width + REGION_RECT_EXPAND - bounds.getWidth()
                            - expandX);
      g2d.drawString(name, x, labelPositionY);
    } finally {
      g2d.setFont(currentFont);
      g2d.setColor(currentColor);
    }
  }

  /**
   * setFont must run first, since it sets the metrics checked below; a missing font leaves nothing
   * drawn. A missing word spacing becomes 0, which renderTextViaAwt turns into the width of a
   * space.
   */
  private void renderTextBasedOn(ContentView element) {
    de.dorrevia.mtext.tonic.dom.style.proptypes.Color textColor = element.getProperty(TextFontProperties.TEXT_COLOR);
    setFont(ViewPropertiesHandler.getFont(element), textColor);
    if (mCurrentFontMetrics == null) {
      return;
    }

    UnitValue wordSpacing = ViewPropertiesHandler.getWordSpacing(element);
    int x = getCurrentOffsetX();
    int y = getCurrentOffsetY();

    String value = element.getValue(false);
    // Inactive elements are drawn dimmed at half opacity.
    boolean dimmed = mPainter.isInactiveElement(element);
    renderTextViaAwt(x, y, value, wordSpacing == null ? 0 : wordSpacing.getMpt(), dimmed, element);
  }

  /**
   * Advances x in model units with the model font metrics and draws each character separately at
   * its transformed position, so glyph placement follows the model layout, not the AWT font's own
   * advances.
   */
  private void renderTextViaAwt(int x, int y, String text, int wordSpacing, boolean dimmed, ContentView element) {
    // The baseline lies leading plus ascent below the top of the view, computed in model units
    // before transforming.
    int baselineMpt = mCurrentFontMetrics.getLeading(mCurrentFont.getSize())
      + mCurrentFontMetrics.getAscent(mCurrentFont.getSize());
    int yDev = transformY(baselineMpt + y);
    int yDevOriginal = yDev;
    // A zero word spacing, given or defaulted, is replaced by the width of a space in the current
    // font.
    if (wordSpacing == 0) {
      wordSpacing = mCurrentFontMetrics.getCharWidth(' ', mCurrentFont.getSize());
    }
    int xDev = getCenteredXPosition(x);
    int xEndOfLastChar = xDev;

    StringBuilder charBuffer = new StringBuilder();
    char prevChar = 0;
    int prevX = xDev;

    int length = text.length();
    for (int i = 0; i < length; i++) {
      // The device X is recomputed for every character from the advancing model x.
      xDev = getCenteredXPosition(x);

      char c = text.charAt(i);
      boolean nbsp = false;
      // A non-breaking space (160) is drawn as a space but advances by the space width, never by
      // the word spacing.
      if (c == 160) { // Non-breaking space (nbsp - hardspace)
        c = ' ';
        nbsp = true;
      }

      Graphics2D g2d = mGraphicProvider.getG2D();

      charBuffer.setLength(0);
      charBuffer.append(c);

      // Editable span data gets a light grey half-transparent box per character, reaching from the
      // end of the previous box to the end of this character so gaps between glyphs are covered;
      // widths and heights come from the AWT font metrics.
      if (element instanceof SpanDataView && mPainter.isEditable(element)) {
        Color color = g2d.getColor();
        Composite composite = g2d.getComposite();
        try {
          g2d.setColor(new Color(230, 230, 230));
          g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f));

          g2d.fillRect(
            xEndOfLastChar,
            yDev - g2d.getFontMetrics().getAscent(),
            (g2d.getFontMetrics().charWidth(c) + (xDev - xEndOfLastChar)),
            g2d.getFontMetrics().getHeight());
          xEndOfLastChar = xDev + g2d.getFontMetrics().charWidth(c);
        } finally {
          g2d.setColor(color);
          g2d.setComposite(composite);
        }
      }

      // Combining marks leave prevChar and prevX unchanged, so a run of marks all attach to the
      // last base character.
      boolean combiningMark = ComposedGlyphHelper.isCombiningMark(c);
      if (!combiningMark) {
        prevChar = c;
        prevX = xDev;
      }

      if (c != ' ') {
        // The mark's position is computed relative to the base character by ComposedGlyphHelper in
        // coordinates multiplied by 1000, then divided back to device pixels.
        if (combiningMark) { // try to COMPOSE using AdvancedType
          String combined = new String(new char[] { prevChar, c });
          ComposedGlyphHelper.TextChunk tc = new ComposedGlyphHelper.StringTextChunk(combined, x, y, 0, 0, null);
          Font font = g2d.getFont();
          EnhancedFontMetrics enhancedFontMetrics = FontAdapterHelper.getEnhancedFontMetrics(font, null, true);
          float factor = 1000f;
          ComposedGlyphHelper.TextChunk tc2 = ComposedGlyphHelper.INSTANCE.drawCharComponent(enhancedFontMetrics,
                                                                                           prevX * factor,
                                                                                           xDev * factor,
                                                                                           yDev * factor,
                                                                                           prevChar,
                                                                                           c, tc,
                                                                                           0);
          xDev = (int) (tc2.getPositionX() / factor);
          yDev = (int) (tc2.getPositionY() / factor);
        } else { // try to COMPOSE using Java
          // A base character followed by a combining mark is replaced by its NFC composition when
          // that is a single character the font can display, and i++ skips the mark; for example
          // 'e' followed by a combining acute becomes 'é'.
          if (i + 1 < length) {
            char nextChar = text.charAt(i + 1);
            if (ComposedGlyphHelper.isCombiningMark(nextChar)) {
              String combined = new String(new char[] { c, nextChar });
              String normalized = Normalizer.normalize(combined, Normalizer.Form.NFC);
              if (normalized.length() == 1 && g2d.getFont().canDisplay(normalized.charAt(0))) {
                c = normalized.charAt(0);
                charBuffer.setCharAt(0, c);
                i++;
              }
            }
          }
        }
        Composite composite = g2d.getComposite();
        try {
          if (dimmed) {
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f));
          }
          g2d.drawString(charBuffer.toString(), xDev, yDev);
          // yDev is reset after every glyph, so a mark's shifted Y never affects the next
          // character.
          yDev = yDevOriginal;
        } finally {
          if (dimmed) {
            g2d.setComposite(composite);
          }
        }
        // Combining marks do not advance x; a composed character advances by its own composed
        // width.
        if (!combiningMark) {
          x += mCurrentFontMetrics.getCharWidth(c, mCurrentFont.getSize());
        }
      } else {
        // hard space is added only circumstances that char is hard space
        // word spacing is added for normal, soft space
        if (nbsp) {
          x += mCurrentFontMetrics.getCharWidth(' ', mCurrentFont.getSize());
        }
        else {
          x += wordSpacing;
        }
      }
    }

  }

  /**
   * The color is set on every call, the font only when it is non-null and differs from
   * mCurrentFont. A null font keeps the previous font and metrics.
   */
  private void setFont(de.dorrevia.mtext.tonic.dom.style.proptypes.Font font,
                       de.dorrevia.mtext.tonic.dom.style.proptypes.Color textColor) {
    setForegroundColor(textColor);

    if (font != null && !font.equals(mCurrentFont)) {
      mCurrentFont = font;

      // The AWT font size is the model size times the vertical scale, so glyphs match the current
      // zoom.
      Font awtFont =
        mFontManager.getAwtFont(font.getFamily(), mTransform.getScaleY() * font.getSize(), font.getStyle());
      mGraphicProvider.getG2D().setFont(awtFont);

      try {
        mCurrentFontMetrics = mFontManager.getFontMetrics(font);
      } catch (MissingFontException e) {
        mCurrentFontMetrics = null;
      }
    }
  }

  private void setForegroundColor(de.dorrevia.mtext.tonic.dom.style.proptypes.Color textColor) {
    // A null color means opaque black; the graphics are only updated when the color differs from
    // mCurrentColor.
    textColor = textColor == null ? de.dorrevia.mtext.tonic.dom.style.proptypes.Color.fromRGBA(0, 0, 0, 255)
                                  : textColor;
    if (!textColor.equals(mCurrentColor)) {
      mCurrentColor = textColor;
      mGraphicProvider.getG2D().setColor(toAwtScreenColor(textColor));
    }
  }

  /**
   * Read in visitSpanStart and visitSymbolStart, so it must be set before the walk to take effect.
   */
  public void setShowFormatterSymbols(boolean showFormatterSymbols) {
    mShowFormatterSymbols = showFormatterSymbols;
  }

  public void setSpecialCharacters(Map<ContentView, Set<SpecialCharacter>> specialCharacters) {
    mSpecialCharacters = specialCharacters;
  }

  /**
   * Draws the alternative glyph of each special character at its caret position; with no map, an
   * empty map or no entry for the view nothing is drawn.
   */
  private void useAvailableSpecialChars(ContentView element) {
    if (mSpecialCharacters == null || mSpecialCharacters.isEmpty()) {
      return;
    }
    Set<SpecialCharacter> relatedSpecials = mSpecialCharacters.get(element);
    if (relatedSpecials == null) {
      return;
    }

    for (SpecialCharacter character : relatedSpecials) {
      CaretPosition symbolPosition = character.getViewPosition();
      Symbol symbol = character.getCharacter();
      renderSpecialCharsTextBasedOn(symbolPosition, symbol.getChar(),
                                    symbol.getAlternative(), mPainter.isInactiveElement(element));
    }
  }

  private void renderSpecialCharsTextBasedOn(CaretPosition position, char original, char alternative, boolean dimmed) {
    ContentView contentView = position.getContentView();
    de.dorrevia.mtext.tonic.dom.style.proptypes.Font font = ViewPropertiesHandler.getFont(contentView);
    // Special character glyphs use the font of the content view at the caret, in opaque grey 157,
    // 157, 157.
    setFont(font, de.dorrevia.mtext.tonic.dom.style.proptypes.Color.fromRGBA(157, 157, 157, 255));
    if (mCurrentFontMetrics == null) {
      return;
    }

    int width = mCurrentFontMetrics.getCharWidth(alternative, mCurrentFont.getSize());
    // The view's left correction for the alternative glyph's width is applied, then the caret
    // offset in model units is added.
    int x = getCurrentOffsetX() + contentView.getSpecialCharacterLeftCorrection(width, original);
    int y = getCurrentOffsetY();
    x += position.getOffsetMPT();
  
    // A word spacing of 0 makes a space alternative advance by the normal space width.
    renderTextViaAwt(x, y, String.valueOf(alternative), 0, dimmed, contentView);
  }
  
  

  private void renderRegionBorderRect(BoxView element) {
    // Region outlines use the grey dashed preset and the same REGION_RECT_EXPAND that aligns the
    // name label in renderRegionElementName.
    renderBorderRect(element, REGION_BORDER_COLOR, REGION_BORDER_STROKE, 5, REGION_RECT_EXPAND, 0);
  }

  private void drawVectorLine(VectorLineView line) {
    LineType lineType = line.getProperty(VectorProperties.LINE_TYPE);
    // LineType NONE draws nothing; a missing line type passes this check and is drawn solid by
    // getVectorStroke.
    if (LineType.NONE.equals(lineType)) {
      return;
    }

    // A missing line color falls back to opaque black in setForegroundColor.
    setForegroundColor(line.getProperty(VectorProperties.LINE_COLOR));
    Graphics2D g2d = mGraphicProvider.getG2D();

    Segments segments = line.getProperty(VectorProperties.SEGMENTS);

    // antialiasing only for quadrant-rotated transforms
    Object antialiasingHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    Object newAntialiasingHint = (g2d.getTransform().getType() & AffineTransform.TYPE_QUADRANT_ROTATION) != 0
                                  ? RenderingHints.VALUE_ANTIALIAS_ON
                                  : RenderingHints.VALUE_ANTIALIAS_OFF;
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, newAntialiasingHint);
    
    // Each segment gets its own stroke: its model line width is converted to device pixels by
    // mVector and rounded, with the model width kept for the dash pattern.
    for (int i = 0; i < segments.size(); i++) {
      ViewLineSegment segment = segments.get(i);

      // set thickness of the line
      float transformedWidth = mVector.getStrokeWidth(line, segment.getLineWidth());
      int strokeWidth = Math.round(transformedWidth);
      Stroke stroke = getVectorStroke(line, lineType, strokeWidth, segment.getLineWidth());
      g2d.setStroke(stroke);

      drawLineSegment(segment);

    }

    // restore hint
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasingHint);
  }

  /**
   * Segment endpoints are in model units relative to the current view offset; X is centred like
   * text and Y transformed.
   */
  private void drawLineSegment(ViewLineSegment segment) {
    // draw just the segment
    int initialPositionX = getCurrentOffsetX();
    int initialPositionY = getCurrentOffsetY();

    int x1 = getCenteredXPosition(segment.getP1().getX() + initialPositionX);
    int y1 = transformY(segment.getP1().getY() + initialPositionY);

    int x2 = getCenteredXPosition(segment.getP2().getX() + initialPositionX);
    int y2 = transformY(segment.getP2().getY() + initialPositionY);

    mGraphicProvider.getG2D().drawLine(x1, y1, x2, y2);
  }

  /**
   * Constructs stroke object according to input parameters.
   * 
   * @param line object from which are taken properties
   * @param lineType
   * @param strokeWidth in pixels
   * @param strokeWidthMpt in mpt
   * @return stroke object obtained according to parameters
   */
  private Stroke getVectorStroke(VectorLineView line, LineType lineType, int strokeWidth, int strokeWidthMpt) {
    Stroke stroke = null;
    // A missing line type is treated as SOLID.
    if (lineType == null) {
      lineType = LineType.SOLID;
    }
    switch (lineType) {
      // NONE yields a null stroke; drawVectorLine returns before calling this for NONE.
      case NONE:
        break;
        
      case DASHED:
        // Dash patterns come from mVector based on the model line width, with butt caps; dotted
        // lines use round caps and joins so each dot is rounded.
        float[] linePattern = mVector.countDashedLinePattern(line, strokeWidthMpt);
        stroke = new BasicStroke(
          strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, linePattern, 0f);
        break;
        
      case DOTTED:
        linePattern = mVector.countDottedLinePattern(line, strokeWidthMpt);
        stroke = new BasicStroke(
          strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, linePattern, 0f);
        break;

      default:
        stroke = new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    }

    return stroke;
  }

  private static boolean hasBackgroundColor(ParentedView element) {
    // Any non-null background color property counts, whatever its value.
    if (element.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR) != null) {
      return true;
    }
    return false;
  }


  private static void handleException(Exception e) {
    // Errors go to the registered ContextExceptionHandler when one exists; otherwise only their
    // localized message is logged at debug level 2.
    ContextExceptionHandler handler = ContextRegistry.getInstance().get(
      ContextExceptionHandler.class);
    if (handler != null) {
      handler.handleUncategorizedException(e);
    } else {
      Debug.message(e.getLocalizedMessage(), 2);
    }
  }


}
