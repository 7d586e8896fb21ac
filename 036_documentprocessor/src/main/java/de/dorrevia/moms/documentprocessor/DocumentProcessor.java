/*
 * Declares the contract of a document processor and the value types its calls exchange. Pages
 * enter the output through the add, clone and include methods, each returning a PageId handle that
 * processPageOperation then takes, while document and job operations go through their own entry
 * points. renderDocument takes an input stream, a destination and any number of Target objects,
 * and endJob takes one Target. Target carries a destination, an optional stream, a job flag, an
 * optional bounded job ID, per-processor data and an ordered list of group markers.
 * analyzeDocument returns PageInfo entries, and attachments are added by stream or extracted
 * through AttachmentExtraction pairs.
 */
package de.dorrevia.moms.documentprocessor;

import de.dorrevia.moms.documentprocessor.operation.DocumentOperation;
import de.dorrevia.moms.documentprocessor.operation.EndGroupOperation;
import de.dorrevia.moms.documentprocessor.operation.GroupOperation;
import de.dorrevia.moms.documentprocessor.operation.JobOperation;
import de.dorrevia.moms.documentprocessor.operation.PageOperation;
import de.dorrevia.moms.documentprocessor.operation.StartGroupOperation;
import de.dorrevia.moms.documentprocessor.operation.position.PagePosition;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface DocumentProcessor 
{
	/**
	 * Describes one output. Every field except the data map and the group list is fixed at
	 * construction. The shorter constructors delegate to the four-argument one, defaulting to a
	 * null stream, a false job flag and a null job ID.
	 */
	public final static class Target
	{
		public final static int JOB_ID_MIN_VALUE = 0;
		/**
		 * Inclusive upper bound for a job ID; the constructor rejects anything outside 0 to this
		 * value.
		 */
		public final static int JOB_ID_MAX_VALUE = 1295;
		private final String mDestination;
		private final OutputStream mOutputStream;
		private final boolean mIsJob;
		/**
		 * Per-target storage keyed by processor class, so each processor implementation can keep
		 * its own state on a shared Target without clashing with another; it starts empty.
		 */
		private final Map<Class<? extends DocumentProcessor>, Object> mDocumentProcessorData = new HashMap<>();
		private final Integer mJobID;
        /**
         * Group markers and other group operations, kept in the order they were added.
         */
        private final List<GroupOperation> mGroupOperations = new ArrayList<>();
		
		public Target(final String destination)
		{
			this(destination, null, false, null);
		}
		
		public Target(final String destination, final boolean isJob)
		{
			this(destination, null, isJob, null);
		}

		public Target(final String destination, final OutputStream outputStream)
		{
			this(destination, outputStream, false, null);
		}
		
		public Target(final String destination, final OutputStream outputStream, final boolean isJob)
		{
			this(destination, outputStream, isJob, null);
		}
		
		public Target(final String destination, final OutputStream outputStream, final boolean isJob, final Integer jobID)
		{
			mDestination = destination;
			mOutputStream = outputStream;
			mIsJob = isJob;
			// A null job ID skips the check. For example, 0 and 1295 pass, while -1 or 1296 throw
			// IllegalArgumentException, so no Target is created.
			if ((jobID != null) && ((jobID.intValue() < JOB_ID_MIN_VALUE) || (jobID.intValue() > JOB_ID_MAX_VALUE)))
				throw new IllegalArgumentException("Passed jobId " + jobID + " is out of range " + JOB_ID_MIN_VALUE + " to " + JOB_ID_MAX_VALUE + ".");
			mJobID = jobID;
		}

		public String getDestination()
		{
			return mDestination;
		}

		public OutputStream getOutputStream()
		{
			return mOutputStream;
		}

		public boolean isJob()
		{
			return mIsJob;
		}
		
		/**
		 * Returns the live map, so entries a caller puts here stay on this Target.
		 */
		public Map<Class<? extends DocumentProcessor>, Object> getDocumentProcessorData()
		{
			return mDocumentProcessorData;
		}
		
		public Integer getJobID()
		{
			return mJobID;
		}

		/**
		 * Appends a new StartGroupOperation; markers are recorded in call order, and pairing it
		 * with endGroup is left to the caller.
		 */
		public void startGroup()
		{
		    mGroupOperations.add(new StartGroupOperation());
		}
		
		public void endGroup()
		{
		    mGroupOperations.add(new EndGroupOperation());
		}
		
		/**
		 * Adds any group operation, start and end markers included, at the end of the same list
		 * that startGroup and endGroup use.
		 */
		public void processGroupOperation(final GroupOperation operation)
		{
		    mGroupOperations.add(operation);
		}

        /**
         * Returns the internal list itself, so callers see later additions and can modify it.
         */
        public List<GroupOperation> getGroupOperations()
        {
            return mGroupOperations;
        }
	}

	public final static String NATIVE_FORMAT_DESTINATION = "";

	/**
	 * Format named by the analyzeDocument overloads that take an explicit document type.
	 */
	public enum DocumentType
	{
		MFD,
		PDF,
		TIFF,
		MTX,
		MTXZ,
		AFP,
		PCL;
	}

	/**
	 * Names a destination; subclasses supply its MIME type and default file extension, and
	 * getDestinationInfo returns one for a destination string.
	 */
	public static abstract class DestinationInfo
	{
		private final String mDestinationName;

		protected DestinationInfo(final String destinationName)
		{
			mDestinationName = destinationName;
		}
		
		public abstract String getMimeType();

		public abstract String getDefaultExtension();

		public String getDestinationName()
		{
			return mDestinationName;
		}
	}
	
	/**
	 * Immutable description of one page, as returned in analyzeDocument lists.
	 */
	public static class PageInfo
	{
		public enum DuplexMode
		{
			SIMPLEX(),
			DUPLEX_LONG_EDGE(),
			DUPLEX_SHORT_EDGE(),
		}

		private final PagePosition mPageSide;
		private final String mPaperSource;
		private final String mOutputTray;
		private final DuplexMode mDuplexMode;
        private final long mWidth;
        private final long mHeight;

		/**
		 * The argument order puts outputTray before paperSource, the reverse of the field order;
		 * both are strings, so the compiler will not catch a swapped call.
		 */
		public PageInfo(final PagePosition pageSide, final String outputTray, final String paperSource, final DuplexMode duplexMode, final long widht, final long height)
		{
			mPageSide = pageSide;
			mPaperSource = paperSource;
			mOutputTray = outputTray;
			mDuplexMode = duplexMode;
			mWidth = widht;
			mHeight = height;
		}

		public PagePosition getPageSide()
		{
			return mPageSide;
		}

		public String getPaperSource()
		{
			return mPaperSource;
		}

		public String getOutputTray()
		{
			return mOutputTray;
		}

		public DuplexMode getDuplexMode()
		{
			return mDuplexMode;
		}

        /**
         * Prints every field on one line, including width and height.
         */
        @Override
        public String toString()
        {
            return "PageInfo : pageSide=" + mPageSide + " pageSource=" + mPaperSource + " outputTray=" + mOutputTray + " duplexMode=" + mDuplexMode + " width=" + mWidth + " height=" + mHeight;
        }

        public long getWidth()
        {
            return mWidth;
        }

        public long getHeight()
        {
            return mHeight;
        }
    }
	
	/**
	 * Pairs an attachment name with the stream that extractAttachments receives for it.
	 */
	public static class AttachmentExtraction
	{
	    private final String mAttachmentName;
	    private final OutputStream mTargetStream;
	    
	    public AttachmentExtraction(final String attachmentName, final OutputStream targetStream)
	    {
	       mAttachmentName = attachmentName;
	       mTargetStream = targetStream;
	    }

        public String getAttachmentName()
        {
            return mAttachmentName;
        }

        public OutputStream getTargetStream()
        {
            return mTargetStream;
        }
	}
	
	
	/**
	 * Carries the attachment name that could not be found; it is a DocumentOperationException, so
	 * a general catch also takes it.
	 */
	public static class AttachmentNotFoundException extends DocumentOperationException
	{
        private final String mAttachmentName;

        public String getAttachmentName()
        {
            return mAttachmentName;
        }

        public AttachmentNotFoundException(final String attachmentName)
	    {
	       mAttachmentName = attachmentName;
	    }
	}
	
	/**
	 * Opaque page handle with no members; callers pass it back to processPageOperation rather than
	 * inspect it.
	 */
	public interface PageId
	{
	}
		
	public abstract int renderDocument(InputStream in, String destination, final Target... destinations) throws DocumentOperationException;
	
    /**
     * Overloads take either a document string or an InputStreamFactory; the addPage forms name one
     * source page, the addPages forms take none, and all return a PageId for targetPosition.
     */
    public PageId addPage(final int targetPosition, final String documentToProcessingInput, final int sourcePage, final Map<String, String> processingInputProperties) throws DocumentOperationException;
    
    public PageId addPages(final int targetPosition, final String documentToProcessingInput, final Map<String, String> processingInputProperties) throws DocumentOperationException;
    
    public PageId addPage(final int targetPosition, InputStreamFactory inputStreamFactory, final int sourcePage, final Map<String, String> processingInputProperties) throws DocumentOperationException;
    
    public PageId addPages(final int targetPosition, InputStreamFactory inputStreamFactory, final Map<String, String> processingInputProperties) throws DocumentOperationException;

	/**
	 * The plain form takes only a position; the others add a page source or an explicit width and
	 * height, plus a flag for duplex inclusion.
	 */
	public PageId addEmptyPage(final int targetPosition) throws DocumentOperationException;
	
    public PageId addEmptyPage(final int targetPosition, final String pageSource, boolean includeInDuplex) throws DocumentOperationException;
    
	public PageId addEmptyPage(final int targetPosition, final int width, final int height, boolean includeInDuplex) throws DocumentOperationException;

	public URI addAttachment(final String attachmentType, final InputStream attachmentInputStream) throws DocumentOperationException;
	
	public PageId clonePage(final int targetPosition, final int sourcePage) throws DocumentOperationException;

	public PageId includeOriginalPage(final int sourcePage) throws DocumentOperationException;
	
	/**
	 * getPageIdFromIndex maps a page index to a handle, and getAllPagesPageId gives one handle for
	 * every page; processPageOperation takes either.
	 */
	public PageId getPageIdFromIndex(final int pageIndex);
	
	public PageId getAllPagesPageId();

	// Page Operation Processing
	public void processPageOperation(final PageId pageId, final PageOperation pageOperation) throws DocumentOperationException;

	// Document Operation Processing
	public void processDocumentOperation(final DocumentOperation documentOperation) throws DocumentOperationException;

	// Job Operation Processing
	public void processJobOperation(final JobOperation jobOperation) throws DocumentOperationException;
	
	/**
	 * Takes the same Target type that renderDocument receives, whose group operations and
	 * processor data are readable through its getters.
	 */
	public void endJob(final Target target) throws DocumentOperationException;

	public DestinationInfo getDestinationInfo(final String destination) throws DocumentOperationException;

	/**
	 * Six overloads vary by input (document string or InputStreamFactory), by an optional
	 * DocumentType, and by an optional password with input properties; each takes a start and an
	 * end page.
	 */
	public List<PageInfo> analyzeDocument(final String document, final int startPage, final int endPage) throws DocumentOperationException;

	public List<PageInfo> analyzeDocument(InputStreamFactory inputStreamFactory, final int startPage, final int endPage) throws DocumentOperationException;

    public List<PageInfo> analyzeDocument(final String document, final DocumentType documentType, final int startPage, final int endPage) throws DocumentOperationException;

    public List<PageInfo> analyzeDocument(InputStreamFactory inputStreamFactory, final DocumentType documentType, final int startPage, final int endPage) throws DocumentOperationException;

	public List<PageInfo> analyzeDocument(final String document, final DocumentType documentType, final String password, final Map<String, String> processingInputProperties, final int startPage, final int endPage) throws DocumentOperationException;

	public List<PageInfo> analyzeDocument(InputStreamFactory inputStreamFactory, final DocumentType documentType, final String password, final Map<String, String> processingInputProperties, final int startPage, final int endPage) throws DocumentOperationException;
	
	/**
	 * Takes one destination, an array of input streams and a single output stream.
	 */
	public void mergeRenderedStreams(final String destination, final InputStream[] streamsToMerge, final OutputStream mergedDataStream) throws DocumentOperationException;

	/**
	 * Takes one input stream and one or more name and stream pairs. The separately declared
	 * AttachmentNotFoundException lets callers handle an unknown name on its own.
	 */
	public void extractAttachments(final InputStream inputStream, final AttachmentExtraction... attachmentExtractions) throws AttachmentNotFoundException, DocumentOperationException;
}
