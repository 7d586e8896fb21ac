/*
 * Draws PCL page content through the project's own document handler and generator, adding three
 * things to the inherited painter: images placed as PCL macro resources, reusable cached segments,
 * and text drawn after codepage detection. A call to startCachedSegment either replays a segment
 * already in the handler's cache and returns false, or sends output into a byte buffer through a
 * new generator and returns true. In the second case endCachedSegment must follow, to store the
 * bytes and output them once at the recorded location. The open segment lives in single fields, so
 * start and end calls must alternate without nesting.
 */
package de.dorrevia.mtext.fop.render.pcl;

import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLSoftFontAwtRaster;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLTypeface;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.fonts.combined.CombinedFont;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.fop.render.intermediate.CachingPainterCache;
import org.apache.fop.render.intermediate.IFCachingPainter;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.pcl.PCLPageDefinition;
import org.apache.fop.render.pcl.PCLPrintEnvironment;
import org.apache.fop.util.border.Java2DBorderAccumulator;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;

/**
 * extend PCLPainter of original apache fop lib to enforce usage of our PCLGenerator instead of the original
 */
public class PCLPainter extends org.apache.fop.render.pcl.PCLPainter implements IFCachingPainter
{
  /**
   * The parent handler kept with its own type, so its image macro manager, segment cache and
   * generator methods can be called without casts.
   */
  private PCLDocumentHandler mDocumentHandler;

  /**
   * Content holder for a cached segment.
   */
  private static class PCLCachedSegment
  {
    /**
     * Key of the segment in the painter cache, also used as the macro key in the image macro
     * manager.
     */
    private final String mMacroKey;
    /**
     * PCL bytes recorded between startCachedSegment and endCachedSegment; null until
     * endCachedSegment sets them.
     */
    private byte[] mData;
    /**
     * Print environment filled by the recording generator; used after a raw replay, and handed to
     * endMacro when a macro is defined.
     */
    private PCLPrintEnvironment mPrintEnvironment;

    /**
     * Creates an instance of this class.
     * 
     * @param macroKey
     *          the macro key
     */
    public PCLCachedSegment(String macroKey)
    {
      mMacroKey = macroKey;
    }

    /**
     * Puts the cursor at the given location, then outputs the segment one of three ways: raw bytes
     * when there is no macro manager, a call of an already defined macro, or a new macro
     * definition that wraps the bytes. The print environment that results is then passed to the
     * document's environment.
     */
    public void reuse(PCLDocumentHandler documentHandler, PCLImageMacroManager imageMacroManager, Point2D location,
                      PCLGenerator gen) throws IFException
    {
      try
      {
        // set cursor position
        gen.setCursorPos(location.getX(), location.getY());

        PCLPrintEnvironment macroEnv = null;
        if (imageMacroManager == null)
        {
          // Re-use cached PCL data
          gen.getOutputStream().write(mData);
          macroEnv = mPrintEnvironment;
        }
        else
        {
          // Use a PCL macro to reuse the cached segment
          if (imageMacroManager.findMacro(mMacroKey))
          {
            imageMacroManager.invokeMacro(mMacroKey, gen);
          }
          else
          {
            // First use of this key with a macro manager: the recorded bytes become the macro
            // body, and the recorded environment is stored with the macro so
            // getMacroPrintEnvironment can return it later.
            imageMacroManager.startMacro(mMacroKey, gen);
            gen.getOutputStream().write(mData);
            imageMacroManager.endMacro(mMacroKey, gen, mPrintEnvironment);
          }
          macroEnv = imageMacroManager.getMacroPrintEnvironment(mMacroKey);
        }
        // No environment means nothing is passed on, and the document's environment stays as it
        // was.
        if (macroEnv != null)
        {
          documentHandler.getPrintEnvironment().update(macroEnv);
        }
      }
      catch (IOException e)
      {
        throw new IFException("I/O exception when reusing a cached segment.", e);
      }
    }

    public void setData(final byte[] data)
    {
      mData = data;
    }

    public void setPrintEnvironment(PCLPrintEnvironment printEnvironment)
    {
      mPrintEnvironment = printEnvironment;
    }

  }

  /**
   * Segment being recorded; non-null only between a startCachedSegment that returned true and the
   * matching endCachedSegment.
   */
  private PCLCachedSegment mCurrentCachedSegment;
  /**
   * Kept untransformed; the current transform is applied only when the segment is replayed in
   * endCachedSegment.
   */
  private Point mCurrentCachedSegmentLocation;

  public PCLPainter(PCLDocumentHandler parent, PCLPageDefinition pageDefinition)
  {
    super(parent, pageDefinition);
    mDocumentHandler = parent;
  }

  /**
   * Adds the USE_MACRO_FOR_IMAGE hint only when the handler has an image macro manager, so images
   * become macros only where macros can be managed.
   */
  @Override
  protected Map createDefaultImageProcessingHints(ImageSessionContext sessionContext)
  {
    Map hints = super.createDefaultImageProcessingHints(sessionContext);
    if (mDocumentHandler.getImageMacroManager() != null)
    {
      hints.put(PCLImageHandlerRenderedImage.USE_MACRO_FOR_IMAGE, Boolean.TRUE);
    }
    return hints;
  }

  /**
   * Tries to place the image as a PCL macro resource looked up by file name, e.g.
   * "img/logo.pcl?x=1" is looked up as "logo.pcl". It falls back to normal image drawing when
   * there is no macro handler or no accessor, or when handling fails for a resource that was not
   * yet defined.
   */
  @Override
  public void drawImage(String uri, Rectangle rect) throws IFException
  {
    final String resourceName = PCLResourceManager.extractImageName(uri);
    PCLResourceType resourceType = PCLResourceType.MACRO;
    final PCLMacroResourceHandler resourceHandler =
        (PCLMacroResourceHandler) mDocumentHandler.getResourceHandler(resourceType);

    if (resourceHandler != null)
    {
      // Checked before handling, because the result decides whether a later failure falls back or
      // is rethrown.
      boolean isResourceDefined = resourceHandler.containsResource(resourceName, 3);
      final PCLMacroResourceAccessor accessor =
          (PCLMacroResourceAccessor) resourceHandler.getResourceUrl(resourceName, 3);
      if (accessor != null)
      {
        try
        {
          // The cursor is set first so the macro output starts at the image's top-left corner.
          setCursorPos(rect.x, rect.y);
        }
        catch (IOException e)
        {
          throw new IFException("A position of macro " + resourceName + " cannot be set!", e);
        }
        try
        {
          mDocumentHandler.handleResource(resourceName, accessor, resourceType);
          return;
        }
        catch (IFException e)
        {
          // A resource that was never defined may fall back to normal drawing; a failure on a
          // defined resource is passed on.
          if (!isResourceDefined)
          {
            super.drawImage(uri, rect);
            return;
          }
          throw e;
        }
      }
    }
    super.drawImage(uri, rect);
  }

  /**
   * Returns false when the key is cached, since the segment has already been output and the caller
   * should skip its content. Returns true when the caller must draw the content and then call
   * endCachedSegment.
   */
  public boolean startCachedSegment(Point location, String key) throws IFException
  {
    PCLImageMacroManager imageMacroManager = mDocumentHandler.getImageMacroManager();
    CachingPainterCache.Cache<PCLCachedSegment> cache = mDocumentHandler.getCachingPainterCache();
    PCLCachedSegment pclCachedSegment = cache.get(key);
    if (pclCachedSegment != null)
    {
      // Cached segments are position-independent; the location is transformed by the current
      // transform at each replay.
      pclCachedSegment.reuse(mDocumentHandler, imageMacroManager, transformedPoint(location.x, location.y),
          mDocumentHandler.getPCLGenerator());
      return false;
    }
    mCurrentCachedSegmentStream = new ByteArrayOutputStream();

    // A separate environment collects only the state set by the segment's own commands.
    PCLPrintEnvironment printEnvironment = new PCLPrintEnvironment(false);
    PCLGenerator gen = mDocumentHandler.createGenerator(mCurrentCachedSegmentStream, getResolution(), printEnvironment);

    // The handler gets the buffering generator here; endCachedSegment calls endCachedGenerator
    // before the main generator is used for the replay.
    mDocumentHandler.startCachedGenerator(gen);
    pclCachedSegment = new PCLCachedSegment(key);
    pclCachedSegment.setPrintEnvironment(printEnvironment);
    // The segment is cached at once, while its data is only set in endCachedSegment.
    cache.put(key, pclCachedSegment);

    mCurrentCachedSegment = pclCachedSegment;
    mCurrentCachedSegmentLocation = location;
    // Borders drawn inside the segment are gathered apart from the page's and flushed into the
    // segment in endCachedSegment.
    mBorderAccumulators.push(new Java2DBorderAccumulator());
    return true;
  }

  public void endCachedSegment() throws IFException
  {
    if (mCurrentCachedSegment == null)
    {
      throw new IFException("Unbalanced call to start/endCachedSegment()", new IllegalStateException());
    }

    // Flushed before endCachedGenerator, while the segment's generator is still active, so border
    // output belongs to the segment.
    flushBorderAccumulator(mBorderAccumulators.pop(), false, null);
    mDocumentHandler.endCachedGenerator();
    PCLImageMacroManager imageMacroManager = mDocumentHandler.getImageMacroManager();
    mCurrentCachedSegment.setData(mCurrentCachedSegmentStream.toByteArray());
    // The first occurrence also goes through reuse, so it is output the same way as every later
    // one (raw bytes or macro definition).
    mCurrentCachedSegment.reuse(mDocumentHandler, imageMacroManager,
        transformedPoint(mCurrentCachedSegmentLocation.x, mCurrentCachedSegmentLocation.y),
        mDocumentHandler.getPCLGenerator());
    // Clearing both fields marks that no segment is open, so an extra endCachedSegment throws.
    mCurrentCachedSegment = null;
    mCurrentCachedSegmentStream = null;
  }

  /**
   * Buffer that receives the open segment's output; null when no segment is open.
   */
  private ByteArrayOutputStream mCurrentCachedSegmentStream = null;

  /**
   * Builds the font triplet from the current state, then either draws the text as bitmaps or
   * resolves the font and codepages and draws native PCL text.
   */
  public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text) throws IFException
  {
    try
    {
      FontTriplet triplet = new FontTriplet(state.getFontFamily(), state.getFontStyle(), state.getFontWeight());
      if (getPCLUtil().isAllTextAsBitmaps())
      {
        drawTextAsBitmap(x, y, letterSpacing, wordSpacing, dx, text, triplet);
      }
      else
      {

        Font font =
            documentHandler.getFontInfo().getFontInstance(triplet,
                state.getFontSize());
        Typeface typeface = (Typeface) font.getFontMetrics();


        PCLRenderUtil renderUtil = ((PCLDocumentHandler) documentHandler).getRenderUtil();

        Character replacement =
            documentHandler.getPCLUtil().getReplacementCharacter();
        // The text is handed to detectCodepages as a StringBuilder and read back afterwards, so
        // what is drawn is what detectCodepages leaves in it, with the configured replacement
        // character available to it.
        StringBuilder sbText = new StringBuilder(text);

        ArrayList<PCLCodepage> charactersCodepages =
            renderUtil.detectCodepages((PCLDocumentHandler) documentHandler, typeface, triplet.toString(),
                state.getFontSize(), sbText, null, replacement);
        drawTextNative(x, y, letterSpacing, wordSpacing, dx, sbText.toString(), typeface, charactersCodepages, triplet);
      }
    }
    catch (IOException ioe)
    {
      throw new IFException("I/O error in drawText()", ioe);
    }
  }

  /**
   * Sets the text color, moves the cursor to the start point and the first glyph offset, checks
   * that the main font is a PCL font, then lets the render util write the glyphs with the main and
   * alternate fonts.
   */
  protected void drawTextNative(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text,
      Typeface typeface, ArrayList<PCLCodepage> charactersCodepages, FontTriplet triplet) throws IOException
  {
    Color textColor = state.getTextColor();
    final PCLGenerator gen = mDocumentHandler.getPCLGenerator();
    if (textColor != null)
    {
      if (Color.WHITE.equals(textColor))
      {
        // workaround to allow white text colors: pure white is replaced by an almost white color
        textColor = new Color(0xff, 0xff, 0xfe);
      }
      // Full color only when PCL5C is enabled; otherwise the color is sent as a gray level.
      if ( documentHandler.getPCLUtil().isPCL5CEnabled())
      {
        gen.setForegroundColor(textColor);
      }
      else
      {
        gen.selectGrayscale(textColor);
      }
    }

    setCursorPos(x, y);
    int fontSize = state.getFontSize();
    final int dxl = dx != null ? dx.length : 0;
    // Only dx[0] is used here; later offsets go to renderText. For example dx[0] = 250 gives a
    // relative move of 2.5 in the signed &a+...H command.
    if (dx != null && dxl > 0)
    {
      if (dx[0] != 0)
      {
        // move cursor horizontally by the offset of the first glyph
        gen.writeCommand("&a+" + gen.formatDouble2(dx[0] / 100.0) + "H");
      }
    }
    // A combined font is split; only its main font must be a PCLTypeface, otherwise a
    // FontRuntimeException names the triplet and the assigned font.
    Typeface mainFont = CombinedFont.extractMainFont(typeface);
    PCLTypeface mainPCLFont;
    if (!(mainFont instanceof PCLTypeface))
    {
      throw new FontRuntimeException(
          "Font '" + triplet.getName() + "' is not properly configured! Assigned font '" + mainFont.getFontName()
              + "' (" + mainFont.getClass().getName() + ") cannot be use as a pcl font.");
    }
    else
    {
      mainPCLFont = (PCLTypeface) mainFont;
    }
    PCLSoftFontAwtRaster alternateFont = (PCLSoftFontAwtRaster) CombinedFont.extractAlternateFont(typeface);

    PCLRenderUtil renderUtil = mDocumentHandler.getRenderUtil();
    renderUtil.renderText(charactersCodepages, gen, text, mainPCLFont, alternateFont, fontSize, triplet, letterSpacing,
        wordSpacing, dx, false);
  }

}
