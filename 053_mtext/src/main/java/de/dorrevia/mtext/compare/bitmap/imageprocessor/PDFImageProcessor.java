/*
 * Renders each page of a PDF to an RGB bitmap and writes the pages in order into the shared queue,
 * ending with a stopper page. setInput loads the whole document up front and marks it loaded only
 * on success. run checks that mark, renders every page at mDpi and closes the document when done.
 * Render failures do not shorten the output: the failing page and all later ones are queued with
 * null images, so the page count stays right.
 */
package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.bitmap.PageWrapper;
import de.dorrevia.mtext.compare.impl.CompCtxUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/** Creates a bitmap image per PDF page and writes the image into the queue.   
 * 
 *
 */
public class PDFImageProcessor extends AbstractImageProcessor implements ImageProcessor, ImageProcessor.SetableDPI {
    private static final Log LOG = LogFactory.getLog(PDFImageProcessor.class);
    private PDDocument mPDDoc;
    private PDFRenderer pdfRenderer;
    /**
     * True only after PDDocument.load succeeded; run relies on it to avoid touching mPDDoc when
     * loading failed.
     */
    private boolean mDocLoaded = false;

    public PDFImageProcessor() {
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {
		try {
			LOG.debug("Process PDF page by page to queue: " + getFileName());
			// Without a document there is nothing to render, but a stopper is still queued so the
			// reader of the queue ends.
			if (!mDocLoaded) {
				setException(new CompareException("The document was not loaded. Run terminated."));
				try {
					addStopperPage();
				} catch (InterruptedException e) {
					LOG.warn("Interrupted while adding stopper page to queue.");
				} catch (TimeoutException e) {
					LOG.warn("Timeout adding stopper page to queue.");
				}
				return;
			}
			// The renderer is built once and kept. Subsampling comes from the request-specific
			// property image_processor_pdf_subsampling and stays off unless that property parses
			// as true.
			if (pdfRenderer == null) {
				pdfRenderer = new PDFRenderer(mPDDoc);
				boolean subSampling = Boolean.parseBoolean(CompCtxUtils.getProperty(mRequestSpecificProperties, "image_processor_pdf_subsampling", "false"));
				pdfRenderer.setSubsamplingAllowed(subSampling);
			}
			try {
				boolean errorOccurred = false;
				for (int i = 0; i < mPDDoc.getNumberOfPages(); i++) {

					if (LOG.isTraceEnabled()) {
						LOG.trace("Render PDF page " + (i + 1) + ".");
					}
					PageWrapper page = null;
					try {
						if (errorOccurred == false) {
							/*
							 * After an error all remaining pages are added with
							 * null images so that a correct page count is provided.
							 */
							page = new PageWrapper(pdfRenderer.renderImageWithDPI(i, mDpi, ImageType.RGB));
						} else {
							page = new PageWrapper(null);
						}
					} catch (IOException e) {
						errorOccurred = true;
						setException(e);
						LOG.error("An error occurred while rendering a PDF page: the PDF could not be read.", e);
					} catch (NullPointerException e) {
						errorOccurred = true;
						String message = "A NPE error occurred while rendering a PDF document.";
						setException(new CompareException(message, e));
						LOG.fatal(message, e);

					} catch (OutOfMemoryError e) {
						errorOccurred = true;
						String message = "A OutOfMemoryError occured in CompareServer. Try to reduce DPI or reduce workers count or increase application server memory.";
						setException(new CompareException(message, e));
						LOG.fatal(message, e);
					} catch (Throwable e) {
						errorOccurred = true;
						String message = "An fatal error occured while rendering a PDF document";
						setException(new CompareException(message, e));
						LOG.fatal(message, e);
					} finally {
						// Guarantees one queue entry per page index. For example, with five pages
						// and an IOException on page 3, pages 3 to 5 are queued with null images,
						// followed by the stopper.
						if (page == null) {
							page = new PageWrapper(null);
						}
					}
					addPageToQueue(page);
				}
				LOG.debug("Add stopper page to end of queue.");
				addStopperPage();
			} catch (InterruptedException e) {
				setException(e);
				LOG.warn("The rendering of the PDF document was interrupted.");
			} catch (Throwable e) {
				setException(e);
				LOG.fatal("A fatal error occurred while rendering a PDF document: " + e.getMessage(), e);
			} finally {
				// The document is closed whether rendering finished or failed; this point is only
				// reached once the load succeeded.
				try {
					mPDDoc.close();
				} catch (IOException e) {
					setException(e);
					LOG.warn("Could not close PDF: " + getFileName(), e);
				}
			}

		} catch (Throwable e) {
			setException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Loads the PDF document from the stream.
	 */
	public void setInput(InputStream sourceStream) {
		try {
			// Loading reads the entire stream here, so a load error is recorded before run and
			// leads run into its not-loaded path.
			mPDDoc = PDDocument.load(sourceStream);
			mDocLoaded = true;
		} catch (IOException e) {
			setException(e);
			LOG.error("Loading PDF input failed.", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setProperties(Properties imageProcProperties) throws CompareException {
		// no properties supported for PDF
	}

	/**
	 * {@inheritDoc}
	 */
	public Boolean usesInputStream() {
		return true;
	}
}
