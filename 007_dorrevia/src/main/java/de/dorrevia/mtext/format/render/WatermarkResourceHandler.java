/*
 * Resolves a watermark resource through the FOP user agent and reads its ".GRF" and ".IMAGE"
 * lines, splitting them into vector drawing commands and bitmap placements. Vector commands go to
 * one MGrafDocumentReader, whose result becomes the MGrafImageObj returned by getWatermarkImage.
 * Bitmap lines become WatermarkBitmapImageData entries, offset by the given bounds and sized from
 * their properties or from FOP's image info. mImageBase is taken from a UNC resource path and
 * prefixed to relative bitmap paths. handleWatermarkResource must run before either getter returns
 * data, and the bitmap list is never cleared, so it grows across calls.
 */
package de.dorrevia.mtext.format.render;

import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.CommandParameterParser;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.editor.model.MGrafDocumentReader;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.VectorImageData;
import de.dorrevia.mtext.format.extensions.graf.MGrafImageObj;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.ResourceEventProducer;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;

public class WatermarkResourceHandler {

	/**
	 * One bitmap placement: its URI, a rectangle in watermark coordinates, its parsed properties
	 * and its intrinsic size in millipoints from the image info (0 when the image could not be
	 * read).
	 */
	public static class WatermarkBitmapImageData {
		private final String mResolvedImageURI;
		private final Rectangle mBounds;
		private final ImagePropertyMap mProperties;
		private final int mOriginalHeight;
		private final int mOriginalWidth;

		/**
		 * Height comes before width here, unlike Dimension order, so callers must keep that order.
		 */
		public WatermarkBitmapImageData(String resolvedImageURI, Rectangle bounds, ImagePropertyMap properties,
				int originalHeight, int originalWidth) {
			this.mResolvedImageURI = resolvedImageURI;
			this.mBounds = bounds;
			this.mProperties = properties;
			this.mOriginalHeight = originalHeight;
			this.mOriginalWidth = originalWidth;
		}

		public String getResolvedImageURI() {
			return mResolvedImageURI;
		}

		public Rectangle getBounds() {
			return mBounds;
		}

		public ImagePropertyMap getProperties() {
			return mProperties;
		}
		
		public int getOriginalHeight() {
			return mOriginalHeight;
		}
		
		public int getOriginalWidth() {
			return mOriginalWidth;
		}

	}

	private FOUserAgent mUserAgent;
	/**
	 * Stays null until handleWatermarkResource has parsed a resource without error.
	 */
	MGrafImageObj mWatermarkImage;
	
	private VectorImageData parsedVectorImageData;
	/**
	 * Gets one entry per bitmap or image line; entries from earlier calls stay.
	 */
	private List<WatermarkBitmapImageData> parsedBitmapImageData = new ArrayList<>();
	
	// used to resolve any relative uris in bitmaps
	private String mImageBase = "";

	public WatermarkResourceHandler(FOUserAgent userAgent) {
		this.mUserAgent = userAgent;
	}

	/**
	 * The offset in bounds is added to every bitmap's own position; an unresolvable URI or a read
	 * failure ends in an IFException.
	 */
	public void handleWatermarkResource(String resourceURI, Point bounds, IFPainter painter) throws IFException {
		Source mgrafImageSource = mUserAgent.resolveURI(resourceURI + "?resourceType=MODEL");
		// if the resourceURI is a UNC path then remember the server part
		// because bitmaps in relative paths are expected to be stored in the same root
		if (resourceURI.startsWith("\\")) {
			// For the path \\srv\share\wm.grf the search from index 2 finds the backslash after
			// "srv", giving the base \\srv.
			int idx = resourceURI.indexOf("\\", 2);
			this.mImageBase = resourceURI.substring(0, idx);
		}
		if (mgrafImageSource != null) {
			try {
				parseGrfLines(mgrafImageSource, bounds);
			} catch (IOException e) {
				throw new IFException("Error parsing watermark resource", e);
			}
			mWatermarkImage = new MGrafImageObj(parsedVectorImageData);
		} else {
			throw new IFException("Unable to resolve resource URI given as the watermark resource", null);
		}
	}

	/**
	 * Syntax handler that leaves variables in a line unresolved.
	 */
	private static class Handler extends AbstractMTextDocumentSyntaxHandler {

		@Override
		public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
			return line;
		}
	}

	/**
	 * Only a StreamSource is readable; its InputStream is decoded as UTF-8 and its Reader is used
	 * only when it has no stream.
	 */
	private void parseGrfLines(Source source, Point bounds) throws IOException {
		InputStream input = null;
		Reader reader = null;
		if (source instanceof StreamSource) {
			StreamSource ss = (StreamSource) source;
			input = ss.getInputStream();
			if (input == null) {
				reader = ss.getReader();
			} else {
				reader = new InputStreamReader(input, StandardCharsets.UTF_8);
			}
			BufferedReader bufferedReader = new BufferedReader(reader);
			try {

			String line;
			MGrafDocumentReader mGrafReader = new MGrafDocumentReader();
			while ((line = bufferedReader.readLine()) != null) {
				// Drops ".GRF" and the one separator after it; Math.min keeps a bare ".GRF" from
				// failing and turns it into "". Lines with neither prefix are skipped, and
				// ".IMAGE" lines are kept whole.
				if (line.startsWith(".GRF")) {
					line = line.substring(Math.min(5, line.length()));
				} else if (!line.startsWith(".IMAGE")) {
					continue;
				}
				int pos = 0;
				StringBuilder param = new StringBuilder();
				// pos ends just after the first parameter, so the text from pos onward holds that
				// command's remaining arguments.
				pos = EditSet.extractNextParameter(line, pos, true, param);
				int cmd = MTextCommand.getCommandId(line);
				MGrafCommand command = MGrafCommand.decodeCommand(param.toString());
				// image command
				if (cmd == 142) {
					handleImageCommand(bounds, line);
					continue;
				}
				if (command.equals(MGrafCommand.BITMAP)) {
					String bitmapURI = param.toString();
					// a path not starting with a backslash is relative (the DiCAST image path
					// is in Windows share notation); prefix it with the root of the
					// watermark resource path
					if (!bitmapURI.startsWith("\\")) {
						// With base \\srv and the path img\a.bmp the result is \\srv\img\a.bmp;
						// when the resource was not a UNC path the base is empty and the result is
						// \img\a.bmp.
						bitmapURI = this.mImageBase + "\\" + bitmapURI;
					}
					String remainingParams = pos < line.length() ? line.substring(pos) : "";
					MTextDocumentSyntaxParser.ParseGrfPropertiesResult properties = MTextDocumentSyntaxParser.parseGrfProperties(line,
							remainingParams);
					ImagePropertyMap props = properties.getProperties();
					// Uses the picture frame state the reader has built from earlier lines, so a
					// frame set before a bitmap applies to it.
					props.setBordered(mGrafReader.getPictureFrame());
					storeNewWatermarkImageData(bounds, bitmapURI, props);
					continue;
				}
				String remainingParams = pos < line.length() ? line.substring(pos) : "";
				mGrafReader.parse(command, remainingParams, line, new CommandParameterParser());

			}
			// Runs after every line is read, so all vector commands end up in one image; the
			// finally block closes the reader even when parsing throws.
			mGrafReader.storeGrfLines();
			this.parsedVectorImageData = mGrafReader.popVectorImageData();
			} finally {
				bufferedReader.close();
			}
		} else {
			throw new IOException("Unable to read watermark resource");
		}
	}

	/**
	 * Parses an image line with a handler that leaves variables as literal text, then stores it
	 * like a bitmap.
	 */
	private void handleImageCommand(Point bounds, String line) {
		List<MTextFormatException> errors = new ArrayList<>();
		ImagePropertyMap props = new ImagePropertyMap();
		StringBuilder urlStringBuilder = new StringBuilder();
		MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(new Handler());
		parser.parseImageProperties(props, urlStringBuilder, errors, line, line, false);
		String bitmapURI = urlStringBuilder.toString();
		storeNewWatermarkImageData(bounds, bitmapURI, props);
	}

	/**
	 * The rectangle starts at offset plus the bitmap's position, e.g. offset (100,200) and
	 * position (10,20) give (110,220), with size 0 until getRealImageSize sets it.
	 */
	private void storeNewWatermarkImageData(Point offsetInPoints, String bitmapURI, ImagePropertyMap props) {
		de.dorrevia.mtext.editor.device.Point bitmapImagePosition = props.getPosition();
		Rectangle rect = new Rectangle(new Point((int) offsetInPoints.getX() + bitmapImagePosition.getX(),
				(int) offsetInPoints.getY() + bitmapImagePosition.getY()));
		Dimension dim =	getRealImageSize(props, bitmapURI, rect);
		parsedBitmapImageData.add(new WatermarkBitmapImageData(bitmapURI, rect, props, dim.height, dim.width));
	}

	/**
	 * Sizes rect from the property size unless it is missing or -1 on either axis; only then is
	 * the intrinsic size in millipoints used. Lookup failures are reported through FOP's event
	 * producer and leave info null, so rect keeps size 0 when no property size is given. The
	 * returned Dimension is always the intrinsic size, or 0x0 on failure, whatever the properties
	 * say.
	 */
	private Dimension getRealImageSize(ImagePropertyMap props, String bitmapURI, Rectangle rect) {
		de.dorrevia.mtext.editor.device.Point size = props.getSize();
		ImageInfo info = null;
		ImageManager manager = mUserAgent.getFactory().getImageManager();
		ImageSessionContext sessionContext = mUserAgent.getImageSessionContext();
		try {
			info = manager.getImageInfo(bitmapURI, sessionContext);
		} catch (ImageException ie) {
			ResourceEventProducer eventProducer = ResourceEventProducer.Provider.get(mUserAgent.getEventBroadcaster());
			eventProducer.imageError(this, bitmapURI, ie, null);

		} catch (IOException ioe) {
			ResourceEventProducer eventProducer = ResourceEventProducer.Provider.get(mUserAgent.getEventBroadcaster());
			eventProducer.imageIOError(this, bitmapURI, ioe, null);
		}
		if (size == null || size.getX() == -1 || size.getY() == -1) {
			if (info != null) {
				rect.setSize((info.getSize().getDimensionMpt()));
			}
		} else {
			rect.setSize(size.getX(), size.getY());
		}
		
		Dimension result = new Dimension(0,0);
		if (info != null) {
			result = info.getSize().getDimensionMpt();
		}
		return result;
	}

	public MGrafImageObj getWatermarkImage() {
		return this.mWatermarkImage;
	}

	/**
	 * Returns the internal list itself, so changes made by callers show here.
	 */
	public List<WatermarkBitmapImageData> getWatermarkBitmapImageData() {
		return this.parsedBitmapImageData;
	}
}
