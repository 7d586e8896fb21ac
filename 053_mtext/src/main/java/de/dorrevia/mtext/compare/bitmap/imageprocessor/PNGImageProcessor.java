/*
 * Turns a PNG stream into a single page image on a white background and queues it, followed by a
 * stopper page. setInput picks the first ImageIO reader registered for the png suffix and attaches
 * the stream to it. run reads only image index 0, composites it, queues the result and disposes
 * the reader.
 */
package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.bitmap.PageWrapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Prepares PNG images for comparisson. 
 *
 */
public class PNGImageProcessor extends AbstractImageProcessor implements ImageProcessor {
    private ImageReader mReader;
    private static final Log LOG = LogFactory.getLog(PNGImageProcessor.class);

	public PNGImageProcessor() {
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {
		try {
			LOG.debug("Process PNG to queue: "+getFileName());
			BufferedImage rendered = mReader.read(0);
			int w = rendered.getWidth();
			int h = rendered.getHeight();
			// Draw the image onto an ARGB bitmap with white background.
			BufferedImage imageRgb = new BufferedImage(
					rendered.getWidth(), rendered.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = imageRgb.createGraphics();
			// Filling with white before drawing makes transparent PNG pixels come out white rather
			// than transparent in the compared bitmap.
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
			g.drawImage(rendered, 0, 0, null);
			g.dispose();
			LOG.trace("Add PNG to queue.");
			addPageToQueue(new PageWrapper(imageRgb));
			LOG.trace("Add stopper page to end of queue.");
			addStopperPage();
		} catch (IOException e) {
			setException(e);
			LOG.error("An error occurred while reading from a PNG file.",e);
			// A stopper is queued after read errors too. For an interrupt or timeout none is
			// attempted, since writing to the queue is what failed.
			addStopperPageAfterError();
		} catch (InterruptedException e) {
			setException(e);
			LOG.warn("The PNG image processor was interrupted while writing to the queue.");
		} catch (TimeoutException to) {
			setException(to);
			LOG.error("Adding page to queue timeouted.",to);
		} catch (Throwable e) {
			setException(e);
			addStopperPageAfterError();
		} finally {
			// The reader is disposed on every path, including failures.
			disposeReader(mReader, LOG);
		}
	}

	/**
	 * Adds a stopper after a failure without letting a second failure escape; an interrupt is
	 * re-flagged on the thread so it is not lost.
	 */
	private void addStopperPageAfterError() {
		try {
			addStopperPage();
		} catch (Exception ex) {
			if (ex instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			LOG.error("Adding stopper page to queue failed.", ex);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Prepares a PNG image reader for the stream.
	 */
	public void setInput(InputStream sourceStream) {
		try {
			ImageInputStream iis = ImageIO.createImageInputStream(sourceStream);
			// Readers are looked up by file suffix rather than by inspecting the stream contents.
			Iterator<ImageReader> it = ImageIO.getImageReadersBySuffix("png");
			if (it.hasNext() == false) {
				LOG.error("No reader for this format");
			}
			mReader = it.next();
			mReader.setInput(iis);
		} catch (IOException e) {
			setException(e);
			LOG.error("An error occurred while creating the PNG image input stream.", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setProperties(Properties imageProcProperties) throws CompareException {
		// no properties supported for PNG
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean usesInputStream() {
		return true;
	}
}
