/*
 * Renders an AFP input stream page by page into the processor's page queue, where another thread
 * can read the pages. run() first picks a resource context: a zip of external resources when
 * setResources gave an ID, otherwise the built-in defaults if the properties allow them. It then
 * builds a paint context at mDpi with color depth 8 and drives AFPPaintPagesWorker, whose handler
 * wraps each painted image in a PageWrapper and queues it. Once the worker has been started, a
 * stopper page is queued in a finally block, even if painting failed. Errors are recorded through
 * setException instead of being thrown.
 */
package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.color.DefaultAFPColorManager;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceContext;
import de.dorrevia.mtext.afpbox.tools.paintpages.AFPPaintPagesHandler;
import de.dorrevia.mtext.afpbox.tools.paintpages.AFPPaintPagesWorker;
import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.bitmap.PageWrapper;
import de.dorrevia.mtext.compare.impl.CompCtxUtils;
import de.dorrevia.mtext.compare.util.CompareResources;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

/**
 * This image processor feeds a queue by (MultiPage)AFP pages. 
 */
public class AFPImageProcessor extends AbstractImageProcessor implements ImageProcessor, ImageProcessor.SetableDPI, MayUseExternalResources  {
	
	private static final Log LOG = LogFactory.getLog(AFPImageProcessor.class); 

	/**
	 * Set through setInput and read only by run, so it must be set before run starts.
	 */
	private InputStream mInput;
	/**
	 * setProperties replaces this value, and Boolean.valueOf yields false for any text other than
	 * "true" (case ignored).
	 */
	private Boolean mUseDefaultResources = true;
	
	/**
	 * null if no external resources should be used.
	 */
	private String resourceID = null;
	
	/**
	 * Counts pages for debug logging: mPageNumber runs across the whole document, while
	 * mPageNumberInGroup restarts at 0 when a named group begins or ends.
	 */
	private static final class AFPPaintHandlerPP implements AFPPaintPagesHandler
    {        
        private AbstractImageProcessor mImageProcessor;        
        
        private String mGroupName = null;
        private int mPageNumber = 0;
        private int mPageNumberInGroup = 0;
        
        public AFPPaintHandlerPP(final AbstractImageProcessor imageProcessor)
        {
            mImageProcessor = imageProcessor;            
        }
        
        public void beginNamedPageGroup(final String groupName) throws IOException         
        {
            mGroupName = groupName;            
            mPageNumberInGroup = 0;
        }
        
        public void endNamedPageGroup() throws IOException
        {
            mGroupName = null;            
            mPageNumberInGroup = 0;
        }
        
        /**
         * Queue interrupts and timeouts become IOException, the only checked type this callback
         * may throw.
         */
        public void page(final String pageName, final BufferedImage image, final int pageNumber) throws IOException
        {
            // Incremented before logging, so the first page is logged as 1.
            mPageNumber++;
            mPageNumberInGroup++;
                                    
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Loading AFP page: " + mPageNumber + ", group: " + mGroupName + ", number in group: " + mPageNumberInGroup + ", page name: " + pageName);
            }
            
            PageWrapper page = new PageWrapper(image);          
            
            try 
            {
            	mImageProcessor.addPageToQueue(page);
            }
            catch (InterruptedException e)
            {
                LOG.warn("AFP page processing terminated by interrupt.");
                throw new IOException(e);
            }
            catch (TimeoutException e)
            {
                LOG.error("AFP page timeouted during attempt to put page into queue.");
                throw new IOException(e);
            }
        }
    }
	
	@Override
	public void run()
	{		
		try
		{
			LOG.debug("Process AFP page by page to queue: " + getFileName());
			
			// Since AFP supports external resources we have to obtain a resource context, that takes care of
			// reading required resource objects like IMM, GOCA etc. from external resource files
			AFPPaintResourceContext externalResourceContext = null;
			// When a resource ID is set, the context is never null, so the default-resource branch
			// below is skipped.
			if (resourceID!=null){
				LOG.debug("Use external resources with resourceID="+resourceID);
				final File resourcesZip = CompareResources.getInstance().getResourceFile(resourceID);
				externalResourceContext = new AFPPaintResourceContextZipFile(resourcesZip,mDpi);
			}
			// If defaults are disabled and no resource ID is set, null is passed to
			// AFPPaintContext.
			if (mUseDefaultResources && externalResourceContext==null){
				LOG.debug("Use default resources to replace missing ones, if necessary.");
				externalResourceContext = new AFPPaintResourceContextDefault(mDpi);
			}
			
			// create an AFPPaintContext used to store the required AFP environment for painting an AFP document
			AFPPaintContext context = new AFPPaintContext(externalResourceContext,
														  DefaultAFPColorManager.INSTANCE,
														  mDpi,
														  8 // color depth
														  );
			
			
	        // Bound to this processor, so every painted page lands in this processor's queue.
	        final AFPPaintPagesHandler handler = new AFPPaintHandlerPP(this);
	        try
	        {
	    		LOG.trace("Run worker that processes AFP pages.");
	        	// Runs on the current thread, and pages are queued while it runs.
	        	new AFPPaintPagesWorker(mInput, context, handler).run();
	        }
	        catch (IOException e)
	        {
	            // The failure is recorded instead of rethrown, and the finally block still queues
	            // the stopper page.
	            setException(e);
	            LOG.error("An error occurred while processing the AFP document.", e);
	        }
	        finally 
	        {           	
	    		// A consumer waiting on the queue relies on this end marker to stop reading, even
	    		// after an error.
	    		LOG.trace("Add stopper page to end of queue.");
	            try 
	            {
					addStopperPage();
				} 
	            catch (InterruptedException | TimeoutException e) 
	            {

					// If the stopper cannot be queued, the failure is recorded so it is not lost
					// silently.
					setException(e);
					LOG.warn("Stopper page creation timeouted or has been interrupted.");
				}
	        }
			
			LOG.debug("AFP processed.");
		}
		catch (Throwable t){
			// Failures before the worker starts, such as resolving the resource file, are recorded
			// here and never reach the stopper step.
			setException(t);
		}
	}
		
	@Override
	public void setInput(InputStream sourceStream) {
		this.mInput = sourceStream;
	}
	
	@Override
	public void setProperties(Properties imageProcProperties) throws CompareException {
		this.mUseDefaultResources = Boolean.valueOf(CompCtxUtils.getProperty(imageProcProperties, "image_processor_afp_use_default_resources", "true"));
	}	

	@Override
	public Boolean usesInputStream() {
		// Returns true because run reads pages from the stream passed to setInput.
		return true;
	}

	@Override
	public void setResources(String resourceID) {
		// A null ID means run opens no external resource zip.
		this.resourceID = resourceID;
	}

}
