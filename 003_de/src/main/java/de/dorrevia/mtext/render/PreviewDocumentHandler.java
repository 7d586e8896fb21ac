/*
 * Collects the pages of a formatted document as recorded painter call lists and later replays them
 * to Java 2D: into a standalone bitmap, straight onto a device, or through a per-page image cache
 * when rendering on screen. During layout, startPage opens a Page whose first text offset follows
 * the previous page's last offset. internalStartPageContent then hands out a PreparePagePainter
 * that records every call, and endPage closes the offset range and appends the page. Replay goes
 * through PagePainter, which counts text offsets so it can paint the selection highlight.
 * LetterIterator and PageCharIterator walk the recorded text calls to expose characters, fonts and
 * positions by document offset.
 */
package de.dorrevia.mtext.render;

import org.apache.avalon.framework.configuration.Configuration;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.java2d.IGraphics;
import de.dorrevia.mtext.editor.device.java2d.TextAntialiasingMethod;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.LetterCache;
import de.dorrevia.mtext.editor.model.ModelElement;
import de.dorrevia.mtext.editor.model.ModelIterator;
import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.SearchOptions;
import de.dorrevia.mtext.format.extensions.attachments.AttachmentsExtension;
import de.dorrevia.mtext.format.extensions.docinfo.DocInfoObj;
import de.dorrevia.mtext.format.extensions.output.OutputControlExtensionAttachment;
import de.dorrevia.mtext.format.intermediate.PainterCallList;
import de.dorrevia.mtext.format.render.AbstractPreviewDocumentHandler;
import de.dorrevia.mtext.format.statics.ImagePreloaderStaticSection;
import de.dorrevia.mtext.format.util.UnitConvert;
import de.dorrevia.mtext.resource.FolderName;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Result;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.render.AbstractRenderingContext;
import org.apache.fop.render.ImageHandlerUtil;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.intermediate.AbstractIFPainter;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.intermediate.IFState;
import org.apache.fop.render.java2d.Java2DPainter;
import org.apache.fop.traits.BorderProps;
import org.apache.fop.traits.RuleStyle;
import org.apache.fop.util.CharUtilities;
import org.apache.xmlgraphics.image.loader.ImageProcessingHints;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.util.workaround.WorkaroundForSunGraphics2D;

public class PreviewDocumentHandler extends AbstractPreviewDocumentHandler implements IPreviewRenderer
	{
	/**
	 * Pages in the order endPage added them; the list index is the page index used by every public
	 * accessor and by the image cache.
	 */
	private final List<Page> mPages = new ArrayList<Page>();
	/**
	 * Page opened by the last startPage. It stays set after endPage so the next startPage can read
	 * its end offset, and the recording rendering context reads its size.
	 */
	Page mCurrentPage;
	/**
	 * Selected document offsets: x is the first selected offset and y the offset just past the
	 * last, as PagePainter.drawText compares them.
	 */
	private Point mSelection;
	/**
	 * Chooses the cached-bitmap path, selection highlighting, the on-screen image hints and
	 * whether the missing character check is off.
	 */
	private boolean mRenderOnScreen;
	/**
	 * Optional; its default transform scale enlarges cached bitmaps when no preview scale property
	 * is set.
	 */
	private GraphicsConfiguration mScreen;
	/**
	 * Target image resolution in dpi, recomputed on each on-screen renderPage call and read by
	 * PagePainter's image hints.
	 */
	private int mResolution;

	/**
	 * Supplies the ModelElement that LetterIterator returns for each character and font pair.
	 */
	private final LetterCache mLetterCache = new LetterCache();

	private FolderName mOriginalProject;

	private String mDocumentName;

	private final TextAntialiasingMethod mAntiAliasing;

	/**
	 * <p>
	 * The system resolution / dpi value. The fit-view level of 100% corresponds to this value dpi on the computer
	 * screen.
	 * </p>
	 * <p>
	 * In a headless environment this value is fixed to 96dpi, otherwise it is taken from the Toolkit.
	 * </p>
	 */
	private static final int SCREEN_RESOLUTION = GraphicsEnvironment.isHeadless() ? 96 : Toolkit.getDefaultToolkit()
	                .getScreenResolution();

	/**
	 * One cached bitmap per page index, tagged with a hash of page index and scale so that a zoom
	 * change replaces it.
	 */
	private final Map<Integer, Render> mImageCache = new HashMap<Integer, Render>();
	/**
	 * Set by renderPageBackground when on screen and used to fill new cached bitmaps; null means
	 * white.
	 */
	private Color mBackgroundColor;
	private int mMaxPageWidth;

	/**
	 * Preview scale property value, or null; when set it takes priority over the screen transform
	 * scale in renderPage and renderCachedPage.
	 */
	private final Double mScaleOnScreen;

	public PreviewDocumentHandler(FontManager fontManager, Configuration configuration,
	                TextAntialiasingMethod antiAliasing)
		{
		super(fontManager, configuration);
		mAntiAliasing = antiAliasing;
		// Optional on-screen scale factor taken from a system property
		String scaleConfig = System.getProperty("dorrevia.env.previewscale", null);
		Double scaleOnScreen = null;
		if (scaleConfig != null)
			scaleOnScreen = Double.valueOf(scaleConfig);
		mScaleOnScreen = scaleOnScreen;
		}

	/**
	 * Replays a page's recorded calls through a fresh PagePainter whose offset counter starts at
	 * the page's first offset, so selection offsets match the text being drawn.
	 */
	public void renderPage(Page page, Graphics2D graphics2D) throws IFException
		{
		Graphics2D workaroundGraphics2D = new WorkaroundForSunGraphics2D(graphics2D);
		IFPainter painter = new PagePainter(workaroundGraphics2D, getContext(), getFontInfo(), page.getStartOffset());
		page.paint(painter);
		}

	/**
	 * Renders one page into a new ARGB bitmap sized from the page size and the requested factors;
	 * pixels nothing paints stay transparent, as a new BufferedImage starts at zero.
	 */
	public BufferedImage getPageImage(final int pageNumber, final double scaleFactorX, final double scaleFactorY)
		{
		// get page
		Page page = mPages.get(pageNumber);

		/*
		 * get page width
		 */
		Dimension size = page.getDimension();

		int pageWidth = size.width;

		/*
		 * get page height
		 */
		int pageHeight = size.height;

		FOUserAgent userAgent = getUserAgent();
		// Dividing by 72000 treats page lengths as millipoints. With factor 1 and a 72 dpi target
		// the scale is 0.001, so a 595276 wide page gives (int)(595.276 + 0.5) = 595 pixels.
		double scaleX = scaleFactorX * (userAgent.getTargetResolution() / 72000.0);
		double scaleY = scaleFactorY * (userAgent.getTargetResolution() / 72000.0);

		/*
		 * create the bitmap to render into
		 */
		int bitmapWidth = (int) (pageWidth * scaleX + 0.5);
		int bitmapHeight = (int) (pageHeight * scaleY + 0.5);

		BufferedImage pageImage = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = pageImage.createGraphics();

		AffineTransform at = graphics.getTransform();
		at.scale(scaleX, scaleY);
		graphics.setTransform(at);

		try
			{
			renderPage(page, graphics);
			return pageImage;
			}
		catch (IFException e)
			{
			// A rendering failure is rethrown unchecked; the finally block still disposes the
			// graphics.
			throw new RuntimeException("Failed to render the page.", e);
			}
		finally
			{
			graphics.dispose();
			}
		}

	/**
	 * Returns the live list itself, so changes by the caller affect this handler.
	 */
	public List<Page> getPages()
		{
		return mPages;
		}

	@Override
	public void endDocument() throws IFException
		{
		}

	@Override
	public void endPage() throws IFException
		{
		// Each recorded text advanced the end offset by its length, so it points one past the last
		// character; stepping back makes it inclusive. Example: a page starting at 0 with texts
		// "abc" and "de" ends at 5, is stored as 0..4, and the next page starts at 5. A page
		// without text keeps end equal to start, so it becomes start - 1 unless start is 0.
		if (mCurrentPage.getEndOffset() > 0)
		    mCurrentPage.setEndOffset(mCurrentPage.getEndOffset() - 1);

		// Tracks the widest page ended so far for getMaxWidth.
		if (mCurrentPage.getDimension().width > mMaxPageWidth)
			mMaxPageWidth = mCurrentPage.getDimension().width;
		
		mPages.add(mCurrentPage);
		}

	@Override
	public void endPageSequence() throws IFException
		{
		}

	@Override
	public void handleExtensionObject(Object extension) throws IFException
		{
		// Output control is attached to the page opened by startPage, so this extension must
		// arrive while a page is open.
		if (extension instanceof OutputControlExtensionAttachment)
			mCurrentPage.setOutputControl(((OutputControlExtensionAttachment) extension).getOutputControl());
		else if (extension instanceof DocInfoObj)
			{
			mOriginalProject = ((DocInfoObj) extension).getProject();
			mDocumentName = ((DocInfoObj) extension).getDocumentName();
			}
		else if (extension instanceof AttachmentsExtension)
			{
			// Wrap the user agent's URIResolver with the attachments resolver for the preview process
			IFContext context = getContext();
			AttachmentsExtension attachments = (AttachmentsExtension) extension;
			// Without a context there is no user agent to change, and the attachments extension
			// has no effect.
			if (context != null)
				{
				FOUserAgent userAgent = context.getUserAgent();
				userAgent.setURIResolver(attachments.wrapURIResolver(userAgent.getURIResolver()));
				}
			}
		}

	public void setResult(Result result) throws IFException
		{
		}

	public void startPage(int index, String name, String pageMasterName, Dimension size) throws IFException
		{
		// The first page starts at offset 0; each later page starts right after the inclusive end
		// offset endPage stored for the previous page.
		int startOffset = 0;
		if (mCurrentPage != null)
			startOffset = mCurrentPage.getEndOffset() + 1;

		mCurrentPage = new Page(size, startOffset);
		}

	@Override
	protected IFPainter internalStartPageContent() throws IFException
		{
		// Returns a recording painter bound to the page created by startPage, so startPage must
		// run first.
		return mCurrentPage.getPreparePagePainter();
		}

	public boolean supportsPagesOutOfOrder()
		{
		// Start offsets are derived from the previous page's end, so pages must arrive in order.
		return false;
		}

	public int getEndOffset(int pageIndex)
		{
		Page lastPage = mPages.get(pageIndex);
		// For a page without text, endPage leaves its end one below its start; the maximum keeps
		// the result at the start offset, e.g. start 5 and end 4 give 5.
		return Math.max(lastPage.getStartOffset(), lastPage.getEndOffset());
		}

	public ModelIterator getModelIterator(SearchOptions options)
		{
		return new LetterIterator(!options.isBackwards());
		}

	public int getNumberOfPages()
		{
		return mPages.size();
		}

	public OutputControl getOutputControl(int pageIndex)
		{
		return mPages.get(pageIndex).getOutputControl();
		}

	public int getPageHeight(int pageIndex)
		{
		return mPages.get(pageIndex).getDimension().height;
		}

	public int getPageWidth(int pageIndex)
		{
		return mPages.get(pageIndex).getDimension().width;
		}
	
	public int getMaxWidth()
		{
		return mMaxPageWidth;
		}

	public Point getSelection()
		{
		return mSelection;
		}

	public int getStartOffset(int pageIndex)
		{
		return mPages.get(pageIndex).getStartOffset();
		}

	/**
	 * Renders a stored page onto a Java 2D device at x, y in view units; any other device type is
	 * rejected with IllegalArgumentException.
	 */
	public void renderPage(int pageIndex, Device device, int x, int y, int pageStartOffset)
		{
		if (device instanceof IGraphics)
			{
			try
				{
				Graphics2D graphics2D = ((IGraphics) device).getGraphics2D();
				AffineTransform transform = graphics2D.getTransform();
				// One view unit is converted to device pixels per axis and applied as the scale,
				// so replayed page coordinates land on the device.
				int viewUnit = UnitConvert.areaLengthToView(1);
				// Can be differing when supporting rotations
				double scaleX = device.twipsToDeviceXDif(viewUnit);
				double scaleY = device.twipsToDeviceYDif(viewUnit);
				graphics2D.scale(scaleX, scaleY);

				if (mRenderOnScreen)
					{
					// Hack, Render borders are faded out when borders should be left/top
					y += (int) Math.round(3.0 / device.getZoom());

					// An explicit preview scale wins; otherwise the screen default transform's X
					// scale is used, and 1 when no screen is known.
					double scale = 1;
					if (mScaleOnScreen != null)
						scale = mScaleOnScreen;
					else
						{
						if (mScreen != null)
							{
							AffineTransform screenTransform = mScreen.getDefaultTransform();
							scale = screenTransform.getScaleX();
							}
						}
					
					/*
					 * Use the DPI so an image is only rendered at a higher DPI on the screen when really needed
					 */
					int newResolution = (int) Math.ceil(device.getZoom() * SCREEN_RESOLUTION * scale);

					// Cap the resolution
					if (newResolution > 200 * scale)
						// Use an absolute limit
						newResolution = (int) Math.ceil(200 * scale);

					mResolution = newResolution;
					}

				Page page = mPages.get(pageIndex);

				// On screen the page goes through the bitmap cache; otherwise it is translated and
				// painted directly with the recorded vector calls.
				if (mRenderOnScreen)
					renderCachedPage(pageIndex, x, y, graphics2D, scaleX, scaleY, page);
				else
					{
					graphics2D.translate(x, y);
					renderPage(page, graphics2D);
					}

				// Restores the caller's transform so the scale and translation do not carry over
				// into later painting.
				graphics2D.setTransform(transform);
				}
			catch (IFException e)
				{
				// The method declares no checked exceptions, so rendering errors leave as
				// IllegalStateException.
				throw new IllegalStateException(e);
				}
			}
		else
			throw new IllegalArgumentException("Unsupported device: " + device);
		}

	/**
	 * One laid-out page: its size, the recorded painter calls that reproduce it, its output
	 * control, and the inclusive range of document offsets covered by its text.
	 */
	public class Page
		{
		private final PagePainterCallList mPainterCallList = new PagePainterCallList(this);

		private final Dimension mDimension;
		private OutputControl mOutputControl;
		private int mStartOffset;
		private int mEndOffset;

		public Page(Dimension dimension, int startOffset)
			{
			mDimension = dimension;
			mStartOffset = startOffset;
			// End starts equal to start and grows through PagePainterCallList.drawText while the
			// page is recorded.
			mEndOffset = startOffset;
			}

		public IFPainter getPreparePagePainter()
			{
			// Each call creates a new recording painter, but all of them append to the same call
			// list.
			return new PreparePagePainter(PreviewDocumentHandler.this, getPainterCallList());
			}

		public void paint(IFPainter painter) throws IFException
			{
			// Replays the recorded calls, in recording order, into the given painter.
			mPainterCallList.execute(painter);
			}

		public PagePainterCallList getPainterCallList()
			{
			return mPainterCallList;
			}

		public Dimension getDimension()
			{
			return mDimension;
			}

		public OutputControl getOutputControl()
			{
			return mOutputControl;
			}

		public void setOutputControl(OutputControl outputControl)
			{
			this.mOutputControl = outputControl;
			}

		public int getStartOffset()
			{
			return mStartOffset;
			}

		public void setStartOffset(int startOffset)
			{
			mStartOffset = startOffset;
			}

		public int getEndOffset()
			{
			return mEndOffset;
			}

		public void setEndOffset(int endOffset)
			{
			mEndOffset = endOffset;
			}
		}

	// Records the painter calls of a page into its painter call list
	static class PreparePagePainter extends AbstractIFPainter<PreviewDocumentHandler>
		{
		/**
		 * Graphic contexts saved by startViewport and restored by endViewport; groups are recorded
		 * but do not change this local transform.
		 */
		private Stack graphicContextStack = new Stack();
		/**
		 * Current transform built from the recorded viewports; the rendering context reads it
		 * during image handling while recording.
		 */
		private GraphicContext graphicContext = new GraphicContext();

		private final PainterCallList mPainterCalls;

		public PreparePagePainter(PreviewDocumentHandler handler, PagePainterCallList painterCallList)
			{
			super(handler);
			mPainterCalls = painterCallList;
			// Gives the base painter a fresh state object to work on.
			this.state = IFState.create();
			}

		public void startViewport(AffineTransform transform, Dimension size, Rectangle clipRect) throws IFException
			{
			// The call is recorded before the local state changes, and endViewport restores before
			// recording, so saved contexts nest like the recorded calls.
			mPainterCalls.startViewport(transform, size, clipRect);

			saveGraphicsState();
			graphicContext.transform(transform);
			}

		public void endViewport() throws IFException
			{
			restoreGraphicsState();
			mPainterCalls.endViewport();
			}

		private void saveGraphicsState()
			{
			graphicContextStack.push(graphicContext);
			// The pushed context stays unchanged and a clone becomes current, so transforms
			// applied to the clone are undone by the pop.
			graphicContext = (GraphicContext) graphicContext.clone();
			}

		private void restoreGraphicsState()
			{
			// Stack.pop throws EmptyStackException if endViewport runs without a matching
			// startViewport.
			graphicContext = (GraphicContext) graphicContextStack.pop();
			}

		public void startGroup(AffineTransform transform) throws IFException
			{
			mPainterCalls.startGroup(transform);
			}

		public void endGroup() throws IFException
			{
			mPainterCalls.endGroup();
			}

		public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text)
		                throws IFException
			{
			mPainterCalls.drawText(x, y, letterSpacing, wordSpacing, dx, text);
			}

		@Override
		public void clipRect(Rectangle rect) throws IFException
			{
			mPainterCalls.clipRect(rect);
			}

		@Override
		public void setBackgroundHint(Color backgroundColor) throws IFException
			{
			mPainterCalls.setBackgroundHint(backgroundColor);
			}

		@Override
		public void fillRect(Rectangle rect, Paint fill) throws IFException
			{
			mPainterCalls.fillRect(rect, fill);
			}

		@Override
		public void drawImage(String uri, Rectangle rect) throws IFException
			{
			// Static section images are handled at once through the base painter's
			// drawImageUsingURI instead of being recorded; all other images are recorded by URI
			// for replay.
			if (ImagePreloaderStaticSection.isStaticSectionImage(uri))
			    drawImageUsingURI(uri, rect);
			else
				mPainterCalls.drawImage(uri, rect);
			}

		@Override
		public void drawImage(Object obj, Rectangle rect) throws IFException
			{
			mPainterCalls.drawImage(obj, rect);
			}

		@Override
		public void flush() throws IFException
			{
			mPainterCalls.flush();
			}

		@Override
		public void setFont(String family, String style, Integer weight, String variant, Integer size, Color color)
		                throws IFException
			{
			mPainterCalls.setFont(family, style, weight, variant, size, color);
			}

		@Override
		public void drawBorderRect(Rectangle rect, BorderProps before, BorderProps after, BorderProps start,
		                BorderProps end) throws IFException
			{
			mPainterCalls.drawBorderRect(rect, before, after, start, end);
			}

		@Override
		public void drawLine(java.awt.Point start, java.awt.Point end, int width, Color color, RuleStyle style)
		                throws IFException
			{
			mPainterCalls.drawLine(start, end, width, color, style);
			}

		/**
		 * {@inheritDoc}
		 */
		protected IFContext getContext()
			{
			// Delegates to the document handler so recording uses the handler's context and user
			// agent.
			return getDocumentHandler().getContext();
			}

		/**
		 * {@inheritDoc}
		 */
		protected RenderingContext createRenderingContext()
			{
			return new AbstractRenderingContext(getUserAgent())
				{
					public String getMimeType()
						{
						return null;
						}

					public Dimension getPageSize()
						{
						// Reads the handler's current page, so this size fits only while that page
						// is being recorded.
						return PreparePagePainter.this.documentHandler.mCurrentPage.getDimension();
						}

					public AffineTransform getTransform()
						{
						return PreparePagePainter.this.getTransform();
						}
					};
			}

		protected AffineTransform getTransform()
			{
			return graphicContext.getTransform();
			}
		
		@Override
		public boolean isIgnoreHyperlinks()
		    {
		    return false;
		    }
		}

	/**
	 * Call list of one Page that also advances the page's end offset for every recorded text,
	 * which is how document offsets are assigned.
	 */
	public static class PagePainterCallList extends PainterCallList
		{
		private final Page mPage;

		public PagePainterCallList(Page page)
			{
			mPage = page;
			}

		@Override
		public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text) throws IFException
			{
			super.drawText(x, y, letterSpacing, wordSpacing, dx, text);
			// Adds the UTF-16 length of the text, e.g. an end of 10 plus "hello" gives 15.
			mPage.setEndOffset(mPage.getEndOffset() + text.length());
			}

		/**
		 * Walks the characters of the recorded text calls one at a time, forward or backward.
		 * Along the way it replays font and transform calls, so the font and device position of
		 * the current character are known.
		 */
		public class PageCharIterator
			{
			/**
			 * Font in effect at the current text call, built from the recorded setFont calls
			 * passed so far.
			 */
			private FontInformation mCurrentFontInfo = new FontInformation();
			/**
			 * Index of the recorded call being read; when reading forward it rests on a non-empty
			 * text call or past the end of the list.
			 */
			private int mCallIndex;

			/**
			 * Next character to read in the current text; after next() it is one past (forward) or
			 * one before (backward) the returned character.
			 */
			private int mCharIndex;
			private final boolean mForward;
			/**
			 * Transforms saved at group and viewport starts; mCurrentTransform is the product of
			 * all open ones up to the current call.
			 */
			private final Stack<AffineTransform> mTransformStack = new Stack<AffineTransform>();
			private AffineTransform mCurrentTransform = new AffineTransform();

			/**
			 * The constructor on one of the characters that will be returned by {@link #next()}.
			 */
			public PageCharIterator(boolean forward)
				{
				mForward = forward;
				// Backward iteration starts at the last call; an empty list gives -1.
				mCallIndex = mForward ? 0 : mList.size() - 1;

				seekNextText();

				if (!mForward)
					{
					// Backward reading begins at the last character of the text found; an empty
					// list leaves both indexes at -1.
					if (mCallIndex >= 0)
						mCharIndex = getCurrentText().length() - 1;
					else
						mCharIndex = -1;
					}
				}

			/**
			 * For the current text, return the location where it uses a specific character to its device location after
			 * consecutive transformations.
			 * 
			 * @return The graphical device location of the currently processed character.
			 */
			public Point getCurrentTextLocation()
				{
				DrawTextPainterCall painterCall = (DrawTextPainterCall) getCurrentCall();
				// Arguments 0 and 1 of a text call are its x and y; they are mapped through the
				// accumulated group and viewport transforms.
				Point2D point = new java.awt.Point(painterCall.mArg0, painterCall.mArg1);
				point = mCurrentTransform.transform(point, null);

				return new Point(point.getX(), point.getY());
				}

			private String getCurrentText()
				{
				PainterCall currentCall = getCurrentCall();
				// A non-text call counts as empty text, which next() reports as char 0.
				if (currentCall instanceof DrawTextPainterCall)
					return ((DrawTextPainterCall) currentCall).mArg5;
				else
					return "";
				}

			public char next()
				{
				String currentText = getCurrentText();
				// The current text is used up, so the iterator moves one call in its direction and
				// seeks the next non-empty text. Example forward: texts "ab" then "c" yield a and
				// b; on the third call mCharIndex 2 reaches the length, and reading moves on to
				// "c".
				if ((mForward && mCharIndex >= currentText.length()) || (!mForward && mCharIndex < 0))
					{
					if (mForward)
						mCallIndex++;
					else
						mCallIndex--;

					seekNextText();
					currentText = getCurrentText();

					mCharIndex = mForward ? 0 : (currentText.length() - 1);
					}

				// No text is left to read, so char 0 is returned and the indexes stay where they
				// are.
				if (currentText.length() == 0)
					return (char) 0;

				char result = currentText.charAt(mCharIndex);

				if (mForward)
					mCharIndex++;
				else
					mCharIndex--;

				return result;
				}

			/**
			 * Applies the state effect of one call while seeking: font calls update the font,
			 * group and viewport starts push their transforms, and the matching ends pop them.
			 * Only a text call with characters returns true, so empty texts are skipped.
			 */
			private boolean checkPainterCall()
				{
				PainterCall painterCall = getCurrentCall();
				if (painterCall instanceof DrawTextPainterCall)
					{
					if (((DrawTextPainterCall) painterCall).mArg5.length() > 0)
						return true;
					}
				else if (painterCall instanceof SetFontPainterCall)
					updateFont((SetFontPainterCall) painterCall);
				else if (painterCall instanceof StartGroupPainterCall_1)
					pushTransform(((StartGroupPainterCall_1) painterCall).mArg0);
				else if (painterCall instanceof StartGroupPainterCall_2)
					pushTransform(((StartGroupPainterCall_2) painterCall).mArg0);
				else if (painterCall instanceof StartViewportPainterCall_1)
					pushTransform(((StartViewportPainterCall_1) painterCall).mArg0);
				else if (painterCall instanceof StartViewportPainterCall_2)
					pushTransform(((StartViewportPainterCall_2) painterCall).mArg0);
				else if (painterCall instanceof EndGroupPainterCall || painterCall instanceof EndViewportPainterCall)
					popTransform();
				return false;
				}

			private void pushTransform(AffineTransform... transforms)
				{
				// The current transform is saved as a clone because concatenate below changes it
				// in place.
				mTransformStack.push((AffineTransform) mCurrentTransform.clone());
				for (AffineTransform transform : transforms)
					mCurrentTransform.concatenate(transform);
				}

			private void popTransform()
				{
				// Restores the transform saved by the matching start call.
				mCurrentTransform = mTransformStack.pop();
				}

			public PainterCall getCurrentCall()
				{
				// Throws IndexOutOfBoundsException once the index has moved past either end of the
				// list.
				return mList.get(mCallIndex);
				}

			private void seekNextText()
				{
				if (mForward)
					{
					// Forward seeking passes each call once, so transform and font state follow
					// recording order; it stops at a non-empty text or at the list size.
					while (mCallIndex < mList.size() && !checkPainterCall())
						mCallIndex++;
					}
				else
					{
					/* When iterating in backward direction the text position cannot be easily determined because
					 * transformations have been executed before and the current transformation needs to be processed 
					 * in the correct state at the top. */
					// First walk backwards until current character is a draw-text
					seekPreviousDrawTextCall();
					// Reset the graphics state before replaying the painter calls
					mTransformStack.clear();
					mCurrentTransform = new AffineTransform();
					mCurrentFontInfo = new FontInformation();
					
					// Execute painter calls in old order until current position
					int previousDrawTextCallIndex = mCallIndex;
					// Replaying through the found text call itself changes no state, because text
					// calls only report whether they hold characters.
					for (mCallIndex = 0; mCallIndex <= previousDrawTextCallIndex; mCallIndex++)
						checkPainterCall();
					mCallIndex = previousDrawTextCallIndex;
					}
				}

			private void seekPreviousDrawTextCall()
				{
				// Stops at a non-empty text or at index 0, whatever call sits there; a non-text
				// call at 0 is then read as empty text.
				while (mCallIndex > 0)
					{
					PainterCall painterCall = getCurrentCall();
					if (painterCall instanceof DrawTextPainterCall)
						if (((DrawTextPainterCall) painterCall).mArg5.length() > 0)
							return;
					mCallIndex--;
					}
				}

			private void updateFont(SetFontPainterCall painterCall)
				{
				// The family name fills all three font name slots.
				if (painterCall.mArg0 != null)
					mCurrentFontInfo.setFontNames(painterCall.mArg0, painterCall.mArg0, painterCall.mArg0);
				if (painterCall.mArg1 != null)
					mCurrentFontInfo.setItalic(painterCall.mArg1.equals("italic"));
				// Weights of 700 and above count as bold, so 600 does not.
				if (painterCall.mArg2 != null)
					mCurrentFontInfo.setBold(painterCall.mArg2 >= 700);
				// Sizes are recorded in thousandths of a point, so 12000 becomes 12.0.
				if (painterCall.mArg4 != null)
					mCurrentFontInfo.setPointSize(painterCall.mArg4 / 1000d);
				Color c = painterCall.mArg5;
				// Only red, green and blue are copied; alpha is dropped.
				if (c != null)
					mCurrentFontInfo.setColor(new de.dorrevia.mtext.editor.device.Color(c.getRed(), c.getGreen(), c
					                .getBlue()));
				}

			public FontInformation getCurrentFontInfo()
				{
				return mCurrentFontInfo;
				}

			public int getCharIndex()
				{
				return mCharIndex;
				}
			}
		}

	/**
	 * The actual Java 2D painter for the PreviewDocumentHandler.
	 * 
	 */
	private class PagePainter extends Java2DPainter
		{
		/**
		 * Document offset of the next character to draw; it starts at the page's first offset and
		 * grows by the length of each text.
		 */
		private int mCurrentOffset;

		public PagePainter(Graphics2D g2d, IFContext context, FontInfo fontInfo, int startOffset)
			{
			super(PreviewDocumentHandler.this, g2d, context, fontInfo,
			!mRenderOnScreen, mReplacementCharacter);
			mCurrentOffset = startOffset;
			// The hint name comes from the chosen antialiasing method and is looked up by
			// reflection as a static field of RenderingHints, e.g. VALUE_TEXT_ANTIALIAS_ON. If no
			// such public field exists, the graphics keep their current hint.
			if (mRenderOnScreen)
				{
				// Use selected method of how to perform anti-aliasing
				try
					{
					String aaName = mAntiAliasing.getAntiAliasingHint();
					Field aaHint = RenderingHints.class.getField(aaName);
					Object hintValue = aaHint.get(null);
					g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, hintValue);
					}
				catch (SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchFieldException e)
					{
					// No anti-aliasing, do nothing
					}
				}
			}

		@Override
		protected Map createDefaultImageProcessingHints(ImageSessionContext sessionContext)
			{
			Map result = super.createDefaultImageProcessingHints(sessionContext);

			// On screen, images are converted to bitmaps at mResolution, the dpi computed in
			// renderPage; for other output the SLOW_TRANSPARENT_BITMAPS hint is set instead.
			if (mRenderOnScreen)
				{
				result.put(ImageHandlerUtil.CONVERSION_MODE, "bitmap");
				result.put(ImageProcessingHints.TARGET_RESOLUTION, mResolution);
				}
			else
				result.put(ImageHandlerUtil.SLOW_TRANSPARENT_BITMAPS, Boolean.TRUE);

			return result;
			}

		@Override
		public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text)
		                throws IFException
			{
			int length = text.length();
			// The text overlaps the selection when the selection starts before the text ends and
			// ends after it starts. Example: at offset 10 with "hello" and selection (12, 20),
			// selStart is 2 and selEnd is 5, so "he" is drawn plain, "llo" highlighted, and the
			// empty tail draws nothing.
			if (mRenderOnScreen && mSelection != null && mSelection.getX() < (mCurrentOffset + length)
			                && mSelection.getY() > mCurrentOffset)
				{
				// Start of the selection within the text
				int selStart = Math.max(0, mSelection.getX() - mCurrentOffset);

				// End of the selection within the text
				int selEnd = Math.min(length, mSelection.getY() - mCurrentOffset);

				// Each part is drawn at the x where the previous part ended, using the width
				// drawSelText measured for it.
				x += drawSelText(x, y, letterSpacing, wordSpacing, dx, text.substring(0, selStart), false);
				x += drawSelText(x, y, letterSpacing, wordSpacing, dx, text.substring(selStart, selEnd), true);
				x += drawSelText(x, y, letterSpacing, wordSpacing, dx, text.substring(selEnd, length), false);
				}
			else
				super.drawText(x, y, letterSpacing, wordSpacing, dx, text);

			// Both branches advance by the full text length, so offsets stay aligned with
			// PagePainterCallList.drawText.
			mCurrentOffset += length;
			}

		private int drawSelText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String substring,
		                boolean selected) throws IFException
			{
			// Sets only the color: the system highlight text color for selected parts, the normal
			// text color otherwise.
			setFont(null, null, null, null, null, selected ? SystemColor.text : SystemColor.textText);
			if (substring.length() > 0)
				{
				// Builds font metrics from the current painter state so the part is measured in
				// the units the painter draws with.
				FontTriplet triplet = new FontTriplet(state.getFontFamily(), state.getFontStyle(), state.getFontWeight());
				String fontKey = fontInfo.getInternalFontKeyOrDefault(triplet);
				Font font = new Font(fontKey, triplet, fontInfo.getMetricsFor(fontKey), state.getFontSize());
				int width = 0;
				StringBuilder sb = new StringBuilder();
				// Width is summed word by word, adding wordSpacing after each adjustable space;
				// for "a b" it is width("a ") + wordSpacing + width("b").
				for (int i = 0; i < substring.length(); i++)
					{
					char ch = substring.charAt(i);
					sb.append(ch);
					if ((CharUtilities.isAdjustableSpace(ch)))
						{
						width += font.getWordWidth(sb.toString());
						sb.setLength(0);
						width += wordSpacing;
						}
					}
				width += font.getWordWidth(sb.toString());

				if (selected)
					{
					// The highlight is filled before the text so the text stays visible; its top
					// is placed one ascender above the baseline y.
					Rectangle bounds = new Rectangle(x, y, width, font.getAscender() + font.getXHeight()
					                + font.getDescender());
					bounds.y -= font.getAscender();
					fillRect(bounds, SystemColor.textHighlight);
					}

				super.drawText(x, y, letterSpacing, wordSpacing, dx, substring);
				return width;
				}
			else
				return 0;
			}
		
		@Override
		public void drawBorderRect(Rectangle rect, BorderProps before, BorderProps after, BorderProps start,
		                BorderProps end) throws IFException
		    {
		    Graphics2D graph = g2dState.getGraph();
		    Object antialiasing = graph.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		    // Border antialiasing is switched off for this call, and the previous hint is restored
		    // even when drawing throws.
		    graph.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		    try
				{
			    super.drawBorderRect(rect, before, after, start, end);
				}
		    finally
		        {
			    graph.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
		        }
		    }
		
		@Override
		public void fillRect(Rectangle rect, Paint fill) throws IFException
		    {
		    Graphics2D graph = g2dState.getGraph();
		    Object antialiasing = graph.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		    // Fills are drawn with antialiasing on, and the prior hint is restored in finally.
		    graph.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		    try
				{
			    super.fillRect(rect, fill);
				}
		    finally
		        {
			    graph.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
		        }
		    }
		}

	/**
	 * Yields a ModelElement for each character across all pages, in document offset order or in
	 * reverse. It switches to a new PageCharIterator whenever the offset leaves the current page.
	 */
	private class LetterIterator implements ModelIterator
		{
		private int mPageIndex;
		private PagePainterCallList.PageCharIterator mPageCharIterator;
		/**
		 * Offset of the last returned character; it starts one before the first offset (-1) going
		 * forward, or one past the last going backward.
		 */
		private int mDocumentOffset;
		private final boolean mForward;

		LetterIterator(boolean forward)
			{
			mForward = forward;
			mDocumentOffset = mForward ? -1 : getEndOffset() + 1;
			// Defaults for when there are no pages and when iterating forward
			mPageIndex = mForward ? 0 : mPages.size() - 1;
			}

		private int getEndOffset()
			{
			int pageCount = mPages.size();
			// Inclusive end of the last page, or -1 when there are no pages; that value makes
			// hasNext false in both directions.
			return pageCount > 0 ? mPages.get(pageCount - 1).getEndOffset() : -1;
			}

		public int getDocumentOffset()
			{
			return mDocumentOffset;
			}

		public boolean hasNext()
			{
			// Going backward, iteration ends once offset 0 has been returned.
			return mForward ? mDocumentOffset < getEndOffset() : mDocumentOffset > 0;
			}

		public Object next()
			{
			Page page = mPages.get(mPageIndex);

			if (mForward)
				mDocumentOffset++;
			else
				mDocumentOffset--;

			// Leaving the page's range moves one page in the iteration direction. Example with
			// pages 0..4 and 5..9: forward from offset 4, the next offset 5 exceeds 4, so page 1
			// is taken with a fresh iterator at its first character.
			if ((mForward && mDocumentOffset > page.getEndOffset())
			                || (!mForward && mDocumentOffset < page.getStartOffset()))
				{
				if (mForward)
					mPageIndex++;
				else
					mPageIndex--;
				
				page = mPages.get(mPageIndex);
				// The new PageCharIterator has been initialized at the correct position already
				mPageCharIterator = page.getPainterCallList().new PageCharIterator(mForward);
				}

			// The first call creates the iterator for the starting page.
			if (mPageCharIterator == null)
				mPageCharIterator = page.getPainterCallList().new PageCharIterator(mForward);

			char c = mPageCharIterator.next();
			// The font is taken from the iterator state after next(), i.e. the font in effect at
			// the returned character.
			FontData f = mFontManager.getFont(mPageCharIterator.getCurrentFontInfo());
			ModelElement e = mLetterCache.getLetter(c, f);

			return e;
			}

		public void remove()
			{
			throw new UnsupportedOperationException();
			}
		}

	public FolderName getOriginalProject()
		{
		return mOriginalProject;
		}

	public String getDocumentName()
		{
		return mDocumentName;
		}

	public void renderCachedPage(int pageIndex, int x, int y, Graphics2D originalG2D, double scaleX, double scaleY,
	                Page page) throws IFException
		{
		BufferedImage cachedImage = null;

		// The device scale is multiplied by the preview scale, or by the screen default transform
		// scales, so dense displays get bitmaps with more pixels than view units.
		if (mScaleOnScreen != null)
			{
			scaleX *= mScaleOnScreen;
			scaleY *= mScaleOnScreen;
			}
		else
			{
			/* Scale factor may increase with the screen's default transform so that high density displays show more
			 * details of the page image. An image is cached for a page and zoom level if it is rendered first. */
			if (mScreen != null)
				{
				AffineTransform screenTransform = mScreen.getDefaultTransform();
				scaleX *= screenTransform.getScaleX();
				scaleY *= screenTransform.getScaleY();
				}
			}
		// The cache is keyed by page index; the hash of index and scale decides whether the stored
		// bitmap fits the current zoom.
		int hashForScaledImage = Render.calculateHash(pageIndex, scaleX, scaleY);

		if (mImageCache.containsKey(pageIndex))
			{
			Render render = mImageCache.get(pageIndex);
			if (render.hashCode() == hashForScaledImage)
				{
				// A matching entry whose isCollected reports true leaves cachedImage null, so the
				// page is rendered again and the entry replaced.
				if (!render.isCollected())
					{
					cachedImage = render.getImage();
					}
				}
			else
				{
				// Page or scale level has changed
				render.dispose();
				mImageCache.remove(pageIndex);
				}
			}

		if (cachedImage == null)
			{
			// Recreate the image
			if (page.getDimension().getHeight() == 0)
				{
				// Nothing to render for a page without height
				return;
				}
			// Bitmap size is the page size times the scale, truncated to whole pixels.
			int bitmapWidth = (int) (page.getDimension().getWidth() * scaleX);
			int bitmapHeight = (int) (page.getDimension().getHeight() * scaleY);
			cachedImage = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_RGB);

			Graphics2D cacheGraphics2D = cachedImage.createGraphics();
			
			try
				{
				// The bitmap is RGB without alpha, so it is first filled with the page background,
				// white when none was given.
				cacheGraphics2D.setColor(mBackgroundColor == null ? Color.WHITE : mBackgroundColor);
				cacheGraphics2D.fillRect(0, 0, bitmapWidth, bitmapHeight);
				// Font and rendering hints are copied from the target graphics so the cached image
				// is painted the same way.
				cacheGraphics2D.setFont(originalG2D.getFont());
				cacheGraphics2D.setRenderingHints(originalG2D.getRenderingHints());
				cacheGraphics2D.scale(scaleX, scaleY);
				renderPage(page, cacheGraphics2D);
				}
			finally
				{
				cacheGraphics2D.dispose();
				}

			Render render = new Render(pageIndex, scaleX, scaleY, cachedImage);
			mImageCache.put(pageIndex, render);
			}

		originalG2D.translate(x, y);
		// The bitmap is drawn into the page's size in the scaled space, so its extra pixels shrink
		// back to page size; the translation stays on originalG2D until the caller restores its
		// transform.
		originalG2D.drawImage(cachedImage, 0, 0, (int) page.getDimension().getWidth(), (int) page.getDimension()
		                .getHeight(), 0, 0, cachedImage.getWidth(), cachedImage.getHeight(), null);
		}

	/**
	 * Switches between on-screen and page rendering; the user agent's missing character check is
	 * enabled only for page rendering.
	 */
	public void setRenderOnScreen(boolean onScreen, GraphicsConfiguration screen)
		{
		mRenderOnScreen = onScreen;
		mScreen = screen;
		
		FOUserAgent agent = getUserAgent();
		if (agent != null)
			// Only warn for characters when rendering on the page
			agent.enableMissingCharCheck(!mRenderOnScreen);
		}

	/**
	 * Stores the new selection and drops from the image cache every page whose offsets touch the
	 * old or the new selection, so the next on-screen paint redraws its highlight.
	 */
	public void setSelection(Point selection)
		{
		Point previous;
		if (mSelection != null)
			previous = new Point(mSelection);
		else
			previous = null;

		mSelection = selection;

		if (previous != null || mSelection != null)
			{
			// Remove all affected pages from the cache
			if (mImageCache.isEmpty())
				return;

			for (Page page : mPages)
				{
				int pageIndex = mPages.indexOf(page);

				int pageY1 = page.getStartOffset();
				// Pages whose offset range overlaps the old or the new selection are dropped
				// from the cache and re-rendered with the new highlight on the next paint.
				int pageY2 = page.getEndOffset() + 1;
				// The range start..end+1 is compared inclusively with the selection x..y. Example:
				// a page at 100..199 and selection (150, 160) gives 100 <= 160 and 200 >= 150, so
				// that page is dropped; a page at 0..99 fails 100 >= 150 and stays.
				if (previous != null && pageY1 <= (previous.getY()) && pageY2 >= (previous.getX()))
					mImageCache.remove(pageIndex);
				if (selection != null && pageY1 <= (selection.getY()) && pageY2 >= (selection.getX()))
					mImageCache.remove(pageIndex);
				}
			}
		}

	/**
	 * On screen the color is only stored for filling new cached bitmaps; otherwise the polygon is
	 * filled on the device and the stored color is cleared.
	 */
	public void renderPageBackground(Device device, int[] xp, int[] yp, de.dorrevia.mtext.editor.device.Color pageBgColor)
		{
		if (mRenderOnScreen)
			{
			// Give the information to the render image on paint call
			mBackgroundColor = new java.awt.Color(pageBgColor.r(), pageBgColor.g(), pageBgColor.b());
			}
		else
			{
			// Render to a page
			device.fillPolygon(pageBgColor, xp, yp);
			mBackgroundColor = null;
			}
		}

	@Override
	public void setContext(IFContext context)
		{
		super.setContext(context);

		// setRenderOnScreen skips this step when no user agent exists yet, so it is applied again
		// once the context arrives.
		FOUserAgent agent = getUserAgent();
		if (agent != null)
			// Only warn for characters when rendering on the page
			agent.enableMissingCharCheck(!mRenderOnScreen);
		}

	/**
	 * Returns the top left device position of the character at a document offset, or null when no
	 * page covers that offset.
	 */
	public Point getOffsetLocation(int offset)
		{
		for (int pageIndex = 0; pageIndex < mPages.size(); pageIndex++)
			{
			Page page = mPages.get(pageIndex);
			if (page.getStartOffset() <= offset && page.getEndOffset() >= offset)
				{
				// A fresh forward iterator is advanced by the offset's distance from the page
				// start, leaving its font and transform state at that character.
				PagePainterCallList.PageCharIterator iterator = page.getPainterCallList().new PageCharIterator(true);
				int charIteratorOffset = offset - page.getStartOffset();
				for (; charIteratorOffset > 0; charIteratorOffset--)
					iterator.next();

				FontInformation info = iterator.getCurrentFontInfo();
				// The font is resolved from the iterator's font info: style italic or normal,
				// weight 700 or 400, at the size in thousandths of a point.
				FontTriplet triplet = new FontTriplet(info.getFontName(), info.isItalic() ? "italic" : "normal",
				                info.isBold() ? 700 : 400);
				Font font = mFontInfo.getFontInstance(triplet, (int) (info.getPointSize() * 1000));

				Point location = iterator.getCurrentTextLocation();
				// X is the text call's origin plus the width of the text before the char index. If
				// the previous character ended a text, the index equals that text's length and the
				// position is that text's end.
				int positionX = location.getX() + font.getWordWidth(iterator.getCurrentText().substring(0,
				                iterator.getCharIndex()));
				// The text origin lies on the baseline, so subtracting the ascender gives the top
				// of the character.
				int positionY = location.getY() - font.getAscender();
				return new Point(positionX, positionY);
				}
			}
		return null;
		}
	}
