/*
 * Renders a PCL stream page by page into images and feeds them into the shared queue, followed by
 * a stopper page. The registry calls setInput before run, since usesInputStream returns true. run
 * then drives a paint worker in the calling thread, and the worker's handler callback pushes each
 * page as soon as it is painted. Queue failures inside the callback are rethrown as IOException,
 * so the worker stops and run records the error.
 */
package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.bitmap.PageWrapper;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.fonts.printer.PCLPrinterFonts;
import de.dorrevia.mtext.pclbox.tools.paintpages.PCLPaintPagesHandler;
import de.dorrevia.mtext.pclbox.tools.paintpages.PCLPaintPagesWorker;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

/**
 *  Extracts page bitmaps from PCL input stream.
 *
 */
public final class PCLImageProcessor extends AbstractImageProcessor implements ImageProcessor, ImageProcessor.SetableDPI {
    private static final Log mLog = LogFactory.getLog(PCLImageProcessor.class);
    
    private InputStream mIn;

    /**
	 * PCL Handler processing page by page in Thread of the worker.
	 */
	private final class PCLPaintHandlerPP implements PCLPaintPagesHandler {
	    public PCLPaintHandlerPP() {
	    }

	    /**
	     * Called by the worker once per painted page. Turning an interrupt or timeout into
	     * IOException lets it leave through the worker's IOException path and reach the error
	     * handling in run.
	     */
	    public void page(BufferedImage image, int pageNumber) throws IOException {
	    	if (mLog.isDebugEnabled()) {
	    		mLog.debug("Loading PCL page: "+pageNumber);
	    	}
            PageWrapper page = new PageWrapper(image);
            try {
			   addPageToQueue(page);
		    } catch (InterruptedException e) {
			   mLog.warn("PCL page processing terminated by interrupt.");
			   throw new IOException(e);
		    } catch (TimeoutException e) {
			   mLog.error("PCL page timeouted during attempt to put page into queue.");
			   throw new IOException(e);
		    }
	    }
	    
	}
	
    
   /**
    *  {@inheritDoc}
    */
    public void run() {
    	try {
	    	mLog.debug("Process PCL page by page to queue: "+getFileName());
	        // Pages are painted at mDpi with the default printer fonts.
	        PCLPaintContext context = new PCLPaintContext(mDpi, PCLPrinterFonts.DEFAULT);
	        PCLPaintPagesHandler handler = new PCLPaintHandlerPP();
	        try {
	        	mLog.trace("Run worker that processes PCL pages.");
	        	new PCLPaintPagesWorker(mIn, context, handler).run();
	        } catch (IOException e) {
	        	setException(e);
	        	mLog.error("An error occurred while processing the PCL document.", e);
	        } finally {
	        	mLog.trace("Add stopper page to end of queue.");
	        	try {
					addStopperPage();
				} catch (InterruptedException | TimeoutException e) {
					setException(e);
					mLog.warn("Stopper page creation timeouted or has been interrupted.");
				}
	        }
	        mLog.debug("PCL processed.");
        } catch (Throwable e) {
        	// Records any other failure, such as one from building the context, instead of letting
        	// it end the thread uncaught.
        	setException(e);
        }
    }


    /**
     *  {@inheritDoc}
     */
    public void setInput(InputStream in) {
    	mIn = in;
    }


    /**
     *  {@inheritDoc}
     */
    public void setProperties(Properties imageProcProperties) throws CompareException {
        // no properties supported
    }


	/**
     *  {@inheritDoc}
     */
	public Boolean usesInputStream() {
		return true;
	}

  
 }
