/*
 * Takes pairs of rendered pages from a blocking queue, records in a ComparisonResult which page
 * indices differ and, when an output stream is given, writes a diff PDF through FOP's
 * intermediate-format document handler. Another thread fills the queue, and the run ends with a
 * descriptor whose refRunning and canRunning flags are both false. Optional per-page metadata
 * results make pages count as different and are passed on to the diff page. Errors and interrupts
 * go to a ThreadExceptionListener, and the page count is stored in the result under
 * max_count_of_pages.
 */
package de.dorrevia.mtext.compare.bitmap;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import de.dorrevia.mtext.compare.api.ComparisonResult;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.RendererFactory;
import org.apache.fop.render.intermediate.IFDocumentHandler;

final class CompareResultsRunnable implements Runnable{
	private BlockingQueue<PageDescriptor> mQueueResultPages;
	private ComparisonResult mResult;
	/**
	 * Target of the diff PDF; null means only page indices are recorded and no FOP document is
	 * built.
	 */
	private OutputStream mFos;
	private int mDpi;
    /**
     * Holds identical pages that are folded together instead of rendered; it is cleared when run
     * starts and emptied into the document before each diff page and at the end.
     */
    private IdentPageBuffer mIdentPageBuffer;
    private ThreadExceptionListener mExceptionListener;
    /**
     * Metadata comparison text indexed by zero-based page number; null turns off the metadata
     * check.
     */
    private List<String> mPageMetadataCmpResult = null;

	public CompareResultsRunnable(BlockingQueue<PageDescriptor> queueResultPages, ComparisonResult result, OutputStream fos, int dpi, Properties requestSpecificProperties)
	{
		if (fos == null)
	    	BitmapPPComparator.LOG.debug("Create compare thread.");
		else
	    	BitmapPPComparator.LOG.debug("Create compare and diff generation thread; DPI = " + dpi);
		
		this.mQueueResultPages = queueResultPages;
		this.mResult = result;
		this.mFos = fos;
		this.mDpi = dpi;
		this.mIdentPageBuffer = new IdentPageBuffer();
	}
	
	/**
	 * Set this before run so that it receives the interrupt or failure; without a listener these
	 * are only logged.
	 */
	public void setExceptionListener(ThreadExceptionListener listener)
	{
		this.mExceptionListener = listener;
	}
	
	@Override
	public void run()
	{
		if (mFos == null)
	    	BitmapPPComparator.LOG.debug("Run compare thread.");
		else
	    	BitmapPPComparator.LOG.debug("Run compare and diff generation thread.");
		
	    // process the pairs of pages from the result queue
    	int pageCnt=0;
	    // These stay null when mFos is null; the finally block checks handler before writing the
	    // footer.
	    FopFactory fopFactory = null;
	    RendererFactory rendererFactory = null;
	    IFDocumentHandler handler = null;
	    
	    // start with an empty buffer of identical pages
	    this.mIdentPageBuffer.clearBuffer();
	    
	    // loop until last page found
	    PageDescriptor lastPage = null;
	    
	    // The outer catch passes any Throwable, including one from the inner finally, to the
	    // listener. The inner try/finally makes sure the footer and page count are written after a
	    // normal end, an interrupt or an error.
	    try{
	    try{
	    	if (mFos != null)
	    	{
				// set up FOP for PDF output using the configuration from the class path
	            DefaultConfigurationBuilder cfgBuilder = new DefaultConfigurationBuilder();
	            Configuration cfg;
	            // The configuration comes from the class path and is applied for the PDF MIME
	            // type; try-with-resources closes the stream once it is built.
	            try (InputStream res = getClass().getClassLoader().getResourceAsStream("cmp-bitmap-pdf-fop-configuration.xml")) {
	                cfg = cfgBuilder.build(res);
	            }
	            
	            fopFactory = FopFactory.newInstance();
	            fopFactory.setUserConfig(cfg, "application/pdf");		      
	              
	    	    rendererFactory = fopFactory.getRendererFactory();
	    	    handler = rendererFactory.createDocumentHandler(fopFactory.newFOUserAgent(), "application/pdf");
	            
	            BitmapPPComparator.createDiffHeader(handler, mFos);
	    	}
	    	
	    	BitmapPPComparator.LOG.debug("Bitmap comparison: Process pairs of pages until interrupted.");
	    	// Each pass handles one descriptor. If both flags are true, both documents still have
	    	// this page. If exactly one is true, one document has run out of pages. If both are
	    	// false, the end has been reached, so neither branch runs and pageCnt stays unchanged.
	    	do{
	    		// get the next page; waits at most 60 seconds for it
        		boolean pageEqual=false;
	    		PageDescriptor page = mQueueResultPages.poll(60L, TimeUnit.SECONDS);
	    		lastPage = page;
	    		
	    		if (page.refRunning && page.canRunning) {
	    			if (BitmapPPComparator.LOG.isTraceEnabled())
	    	    		BitmapPPComparator.LOG.trace("Bitmap comparison: Comparing page number: "+ (pageCnt+1));
	    			
	    			long bTime = new Date().getTime();
	        		long fTime = new Date().getTime();
	    			if (BitmapPPComparator.LOG.isTraceEnabled()) {
	    				BitmapPPComparator.LOG.trace("Bitmap comparison: finished. Tool " + (fTime-bTime) + " ms.");
	    			}
	        		// A non-blank metadata entry below can still turn a page that is equal as a
	        		// bitmap into a different one.
	        		pageEqual = !page.pageCompareResult.mIsDifferent;
                    String pageMdCmpResult = null;
                    // The list needs an entry for each compared page index; an entry that is blank
                    // after trimming, such as "  ", means no metadata difference and becomes null.
                    if (mPageMetadataCmpResult != null) {
                    	pageMdCmpResult = mPageMetadataCmpResult.get(pageCnt);
                        if (pageMdCmpResult != null && pageMdCmpResult.trim().length() == 0) {
                            pageMdCmpResult = null;
                        }
	        		}
                    if (pageMdCmpResult != null) {
                    	pageEqual = false;
                    }
			        if (!pageEqual)
			        {
			        	// pages are different => add index of different page to result object
			        	if (BitmapPPComparator.LOG.isTraceEnabled())					    
			        		BitmapPPComparator.LOG.trace("Bitmap comparison: pages are different.");
			        	
			        	// Indices are zero-based, so the third page is recorded as 2, while log
			        	// messages show pageCnt+1; the result ignores duplicates.
			        	this.mResult.addDifferentPageIndex(pageCnt);
			        	
			        	//if we have to write the diff-pdf (= if we have a fos)...
			        	if (mFos!=null)
			        	{
			        	    // add last equal pages to document
			        	    BitmapPPComparator.clearIdentBuffer(handler, this.mIdentPageBuffer);
	    	                // The computed difference image is used when present; otherwise the
	    	                // reference image is rendered.
	    	                BufferedImage diffImage = page.refImage;
	    	                if (page.pageCompareResult != null && page.pageCompareResult.mDiffImage != null) {
	    	                	diffImage = page.pageCompareResult.mDiffImage;
	    	                }
	    	                // The fifth argument is the page's position in the output document:
	    	                // the source index minus the pages removed by folding, e.g. index 5
	    	                // with 3 removed gives 2.
	    	                BitmapPPComparator.addDiffPage(handler, diffImage, this.mDpi, pageCnt, 
                                pageCnt-this.mIdentPageBuffer.getPagesRemoved(), pageMdCmpResult);
			        	    if (BitmapPPComparator.LOG.isDebugEnabled())
			        	    	BitmapPPComparator.LOG.debug("Bitmap comparison: Diff calculated for page: "+ (pageCnt+1));
			        	}
			        }
			        else
			        {
			        	if (mFos!=null)
			        	{
			        		// With folding on, an identical page is only buffered and is written
			        		// when the next diff page or the end of the document empties the
			        		// buffer; otherwise it is rendered from the reference image.
			        		if (BitmapPPComparator.mConflateIdentPages)
			        		{
			        		    this.mIdentPageBuffer.addPageToBuffer(pageCnt);
			        		    
			        		    BitmapPPComparator.LOG.debug("Bitmap comparison: Identical page added to buffer: "+ (pageCnt+1));
			        		}
			        		else
		        			{
				                BitmapPPComparator.addDiffPage(handler, page.refImage, this.mDpi, pageCnt, 
                                        pageCnt-this.mIdentPageBuffer.getPagesRemoved(), pageMdCmpResult);
			        			if (BitmapPPComparator.LOG.isDebugEnabled())
			        				BitmapPPComparator.LOG.debug("Bitmap comparison: Diff calculated for page: "+ (pageCnt+1));
		        			}
			        	}
			        }
			        pageCnt++;
			    } else if (page.refRunning || page.canRunning) {
                    // A page present in only one document always counts as different, whatever its
                    // metadata says.
                    if (BitmapPPComparator.LOG.isTraceEnabled())
                        BitmapPPComparator.LOG.trace("Bitmap comparison: Comparing page number: " + (pageCnt + 1));

                	// pages are different => add index of different page to result object
		        	this.mResult.addDifferentPageIndex(pageCnt);

                    String pageMdCmpResult = null;
                    if (mPageMetadataCmpResult != null) {
                        pageMdCmpResult = mPageMetadataCmpResult.get(pageCnt);
                        if (pageMdCmpResult != null && pageMdCmpResult.trim().length() == 0) {
                            pageMdCmpResult = null;
                        }
                    }
			        
			        //if we have to write the diff-pdf (= if we have a fos)...
			        if (mFos!=null) {
    		        	// Errors while rendering this page are logged and the loop goes on, so a
    		        	// failure loses only this page of the PDF and does not end the run.
    		        	try {
	                        BitmapPPComparator.clearIdentBuffer(handler, this.mIdentPageBuffer);
	                        
	        	            BitmapPPComparator.addDiffPage(handler, page.pageCompareResult.mDiffImage, this.mDpi, pageCnt,
	                                pageCnt - this.mIdentPageBuffer.getPagesRemoved(), pageMdCmpResult);
	
	                        if (BitmapPPComparator.LOG.isDebugEnabled())
	                            BitmapPPComparator.LOG.debug("Bitmap comparison: Diff calculated for page: " + (pageCnt + 1));
    		        	} catch(Exception ex) {
    		        		BitmapPPComparator.LOG.error("Error creating diff image for page " + (pageCnt + 1) + ": " + ex.getMessage(), ex);
    		        	}
			        }
			        pageCnt++;
	        	}
			    // Thread.interrupted also clears the flag; throwing here lets the inner catch
			    // report the interrupt and the finally close the document.
			    if (Thread.interrupted())
	        		throw new InterruptedException("Bitmap comparison: Interrupt caught in code after diff.");
	        	
                // Image resources are released after each descriptor, including the final end
                // marker.
                this.flushPageImages(page);
			}while(lastPage.refRunning || lastPage.canRunning);
	    } catch (InterruptedException ex){
	    	// An interrupt during poll and one found by the check above both end the loop here;
	    	// the partial document is still closed in the finally block.
	    	this.setException(ex);
	    	BitmapPPComparator.LOG.warn("Bitmap comparison: Terminating after interrupt.");
		} finally {
	    	// The handler check covers a failure before the handler was created, when there is no
	    	// document to close.
	    	if (mFos != null && handler != null){
				// end the document
		        BitmapPPComparator.clearIdentBuffer(handler, this.mIdentPageBuffer);
		        BitmapPPComparator.createDiffFooter(handler);
	    	}
	    	// pageCnt counts only descriptors with at least one page, so the end marker is not
	    	// included.
	    	BitmapPPComparator.LOG.info("Bitmap comparison: Number of pages compared: "+pageCnt);
	    	
			// add number of pages to result
	    	this.mResult.addComparatorData("max_count_of_pages", pageCnt);
		}
	    } catch (Throwable ex) {
	    	this.setException(ex);
	    	BitmapPPComparator.LOG.error("Bitmap comparison: An error occurred during the comparison process.", ex);
		}
	}

    /**
     * Null images are skipped, and so is a descriptor without a comparison result.
     */
    private void flushPageImages(PageDescriptor page) {

        if (page.canImage != null) {
            page.canImage.flush();
        }

        if (page.refImage != null) {
            page.refImage.flush();
        }

        if (page.pageCompareResult != null && page.pageCompareResult.mDiffImage != null) {
            page.pageCompareResult.mDiffImage.flush();
        }

    }
	
	/**
	 * Passes the throwable together with the current worker thread, but only if a listener was
	 * set.
	 */
	private void setException(Throwable e)
	{
		if (mExceptionListener != null)
			mExceptionListener.onNewException(e, Thread.currentThread());
	}
	
	/**
	 * Set this before the thread starts; run reads the list at each compared page index.
	 */
	public void setPageMetadataComparisonResult(List<String> pageMetadataCmpResult) {
		this.mPageMetadataCmpResult = pageMetadataCmpResult;
	}
		
}
