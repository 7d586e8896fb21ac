package de.dorrevia.mtext.afpbox.tools.extractimages;

import de.dorrevia.mtext.afpbox.internal.common.ByteArray;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.paint.bcoca.AFPPaintBarCode;
import de.dorrevia.mtext.afpbox.paint.container.CollectObjectContainerSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;
import de.dorrevia.mtext.afpbox.paint.imimage.PaintIMImageObjectSFHandler;
import de.dorrevia.mtext.afpbox.paint.ioca.PaintImageObjectSFHandler;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginNamedPageGroup;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPage;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.tools.extractcontainers.AFPObjectContainers;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Class extracting image content from passed AFP data. Extracted are:
 * <ul>
 *   <li>IOCA image objects handled by the class
 *     {@link PaintImageObjectSFHandler} and IM image objects handled by
 *     the class {@link PaintIMImageObjectSFHandler}, both being rendered
 *     with an internal painter that passes drawn images and texture paints
 *     to the handler, and</li>
 *   <li>object containers whose registered object id maps to a known image
 *     file extension, passed to the handler unchanged.</li>
 * </ul>
 */
public final class AFPExtractImagesWorker
{
	/**
	 * Extensions accepted from object containers; any other mapped extension is ignored.
	 */
	private static final Set<String> EXTENSIONS_IMAGES = new LinkedHashSet<String>(Arrays.asList(
		"tif", "tiff",
		"dib",
		"pcx",
		"gif",
		"jpg", "jpeg",
		"jp2"));
	// main
	private final AFPProcessor mProcessor;
	private final AFPExtractImagesHandler mHandler;

	/**
	 * Prepares an execution to be run.
	 * <p>
	 * <b>Hint:</b> The passed input stream ideally is available during the
	 * whole processing, but at least during the method {@link #run()}.
	 *
	 * @param in - the input stream providing the AFP data to be processed
	 * @param handler - the handler to be called on important events of the
	 *   processing
	 * @throws IOException if any I/O error occurs
	 */
	public AFPExtractImagesWorker(InputStream in, AFPExtractImagesHandler handler) throws IOException
	{
		this(AFPBoxObjectLayer.newAFPProcessor(in), handler);
	}

	/**
	 * Prepares an execution to be run.
	 *
	 * @param processor - the processor that yields parsed structured fields
	 *   to be processed
	 * @param handler - the handler to be called on important events of the
	 *   processing
	 * @throws IOException if any I/O error occurs
	 */
	public AFPExtractImagesWorker(AFPProcessor processor, AFPExtractImagesHandler handler) throws IOException
	{
		mProcessor = processor;
		mHandler = handler;
	}

	/**
	 * Runs the overall process extracting images from the underlaying AFP data
	 * and all the time calling methods from the handler.
	 *
	 * @throws IOException if any I/O error occurs
	 */
	public void run() throws IOException
	{
		// Processing is synchronous, and every handler event fires during this call.
		mProcessor.processAll(new AFPExtractImagesSFHandler());
	}

	// -------------------------------------------------------------------------
	// AFP structured field handler to extract images
	// -------------------------------------------------------------------------

	private final class AFPExtractImagesSFHandler extends AbstractSFHandler
	{
		// standard objects and IOCA
		@Override
		public void onStructuredField(int typeID, AFPProcessor processor) throws IOException
		{
			// Only these structured field types are acted on; all other fields pass through
			// without any handler call.
			if (typeID == 13871310) // begin resource
			{
				handleBeginResource(processor);
			}
			else if (typeID == 13871566) // end resource
			{
				handleEndResource();
			}
			else if (typeID == 13871277) // begin named page group
			{
				handleBeginNamedPageGroup(processor);
			}
			else if (typeID == 13871533) // end named page group
			{
				handleEndNamedPageGroup(processor);
			}
			else if (typeID == 13871279) // begin page
			{
				handleBeginPage(processor);
			}
			else if (typeID == 13871535) // end page
			{
				handleEndPage(processor);
			}
			else if (typeID == 13871355) // image object
			{
				handleImageObject(processor);
			}
			else if (typeID == 13871227) // IM image object
			{
				handleIMImageObject(processor);
			}
			else if (typeID == 13871250) // object container
			{
				handleObjectContainer(processor);
			}
		}

		private void handleBeginResource(AFPProcessor processor) throws IOException
		{
			BeginResource beginResource = new BeginResource(processor);
			String resourceName = beginResource.mName;
			ResourceObjectTypeTriplet.ResourceObjectType resourceObjectType = beginResource.getResourceType();
			mHandler.beginResource(resourceName, resourceObjectType);
		}

		private void handleEndResource() throws IOException
		{
			mHandler.endResource();
		}

		private void handleBeginNamedPageGroup(AFPProcessor processor) throws IOException
		{
			BeginNamedPageGroup beginNamedPageGroup = new BeginNamedPageGroup(processor);
			String groupName = beginNamedPageGroup.mName;
			mHandler.beginNamedPageGroup(groupName);
		}

		private void handleEndNamedPageGroup(AFPProcessor processor) throws IOException
		{
			mHandler.endNamedPageGroup();
		}

		private void handleBeginPage(AFPProcessor processor) throws IOException
		{
			BeginPage beginPage = new BeginPage(processor);
			String pageName = beginPage.mName;
			mHandler.beginPage(pageName);
		}

		private void handleEndPage(AFPProcessor processor) throws IOException
		{
			mHandler.endPage();
		}

		private void handleImageObject(AFPProcessor processor) throws IOException
		{
			// A new painter and context are created per object, so no paint state carries over
			// from one image object to the next.
			AFPExtractImagesPainter painter = new AFPExtractImagesPainter(mHandler);
			// paint context with a fixed resolution of 72
			AFPPaintContext context = new AFPPaintContext(72.0);
			// draw the IOCA object now, ignoring clipping
			PaintImageObjectSFHandler paintImageObjectSFHandler =
				new PaintImageObjectSFHandler(painter, context);
			// and process it
			processor.processObject(paintImageObjectSFHandler);
		}

		private void handleIMImageObject(AFPProcessor processor) throws IOException
		{
			AFPExtractImagesPainter painter = new AFPExtractImagesPainter(mHandler);
			// paint context with a fixed resolution of 72
			AFPPaintContext context = new AFPPaintContext(72.0);
			// prepare the painter
			PaintIMImageObjectSFHandler paintIMImageObjectSFHandler =
				new PaintIMImageObjectSFHandler(painter, context);
			// and process it
			processor.processObject(paintIMImageObjectSFHandler);
		}

		private void handleObjectContainer(AFPProcessor processor) throws IOException
		{
			CollectObjectContainerSFHandler containerSFHandler = new CollectObjectContainerSFHandler();
			processor.processObject(containerSFHandler);
			// The collector has filled the triplet and the container data only after processObject
			// has returned, so these fields must be read afterwards.
			ByteArray objectID = new ByteArray(containerSFHandler.mObjectClassificationTriplet.mRegisteredObjectID);
			// Unmapped object ids give null here, and the set never contains null, so such
			// containers are skipped along with non-image formats.
			String extension = AFPObjectContainers.OBJECT_ID_TO_EXTENSION_MAPPING.get(objectID);
			// the object id must be in our set of mappings and the extension must
			// be declared to be a known/supported image format
			if (!EXTENSIONS_IMAGES.contains(extension)) return;
			mHandler.imageFile(extension, containerSFHandler.mContainerData.asInputStream());
		}

		@Override
		public void close() throws IOException
		{
			// Forwards the end of processing, so the handler can release what it holds.
			mHandler.close();
		}
	}

	// -------------------------------------------------------------------------
	// painter that calls handler
	// -------------------------------------------------------------------------

	private static final class AFPExtractImagesPainter implements AFPBoxPainter
	{
		/**
		 * Painter that draws nothing and only forwards images; transforms, clipping, shapes, text
		 * and bar codes are ignored.
		 */
		private final AFPExtractImagesHandler mImageHandler;

		public AFPExtractImagesPainter(AFPExtractImagesHandler imageHandler)
		{
			super();
			this.mImageHandler = imageHandler;
		}

		@Override
		public void setTransform(AffineTransform tf) throws IOException
		{
			// empty
		}

		@Override
		public void concatenateTransform(AffineTransform tf) throws IOException
		{
			// empty
		}

		@Override
		public void setUnits(double unitBase, double units) throws IOException
		{
			// empty
		}

		@Override
		public void pushTransform() throws IOException
		{
			// empty
		}

		@Override
		public void popTransform() throws IOException
		{
			// empty
		}

		@Override
		public void setClipRect(Rectangle2D rect) throws IOException
		{
			// empty
		}

		@Override
		public void draw(Shape shape, Color color, BasicStroke stroke) throws IOException
		{
			// empty
		}

		@Override
		public void fill(Shape shape, Paint paint) throws IOException
		{
			// Only texture fills carry an image; fills with solid colors or gradients are dropped.
			if (paint instanceof TexturePaint)
			{
				TexturePaint texturePaint = (TexturePaint) paint;
				BufferedImage image = texturePaint.getImage();
				mImageHandler.afpImage(image);
			}
		}

		@Override
		public void drawGlyphVector(List<AFPPositionedGlyph> positionedGlyphs, Color color) throws IOException
		{
			// empty
		}

		@Override
		public void drawImage(BufferedImage image, AffineTransform tf) throws IOException
		{
			// The transform is ignored, so the image reaches the handler as decoded, not as scaled
			// or placed on the page.
			mImageHandler.afpImage(image);
		}

		@Override
		public void drawBarCode(AFPPaintBarCode barCode) throws IOException
		{
			// empty
		}

		@Override
		public void bypassToG2D(AFPBoxPainter.AFPBoxPainterG2DAction g2DAction, Rectangle2D clipRect)
		{
			// empty
		}

		@Override
		public void begin(StructuredFieldAccessor sf) throws IOException
		{
			// empty
		}

		@Override
		public void end() throws IOException
		{
			// empty
		}

		@Override
		public void reportError(Throwable t)
		{
			// empty
		}
	}
}
