package de.dorrevia.mtext.afpbox.tools.extractimages;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.io.out.OutputStreamFactory;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.xmlgraphics.util.workaround.DeterministicImageIOWrapper;

/**
 * Interface to be implemented by users of class {@link AFPExtractImagesWorker}
 * providing methods that are called within the specific steps of the
 * processing.
 */
public interface AFPExtractImagesHandler
{
	/**
	 * Called for images painted while processing IOCA and IM image objects,
	 * including images used as texture paint.
	 *
	 * @param image - the image to be handled
	 * @throws IOException if any I/O error occurs
	 */
	void afpImage(BufferedImage image) throws IOException;

	/**
	 * Called for object containers whose registered object id maps to a
	 * known image file extension.
	 *
	 * @param formatName - the file extension of the image format, never null
	 * @param in - the image data of the object container, a stream that is at
	 *   least available during the call of this method
	 * @throws IOException if any I/O error occurs
	 */
	void imageFile(String formatName, InputStream in) throws IOException;

	/**
	 * Marks the beginning of the resource identified by the passed
	 * <code>resourceName</code>.
	 *
	 * @param resourceName - the name of the resource that starts here
	 * @param resourceType - indicates the type of the resource
	 * @throws IOException if any I/O error occurs
	 */
	void beginResource(String resourceName, ResourceObjectTypeTriplet.ResourceObjectType resourceType)
		throws IOException;

	/**
	 * Marks the end of the current resource.
	 *
	 * @throws IOException if any I/O error occurs
	 */
	void endResource() throws IOException;

	/**
	 * Marks the beginning of a named page group.
	 *
	 * @param pageGroupName - the name of the page group
	 * @throws IOException if any I/O error occurs
	 */
	void beginNamedPageGroup(String pageGroupName) throws IOException;

	/**
	 * Marks the end of a named page group.
	 *
	 * @throws IOException if any I/O error occurs
	 */
	void endNamedPageGroup() throws IOException;

	/**
	 * Marks the beginning of a new page. This may be called within a named page
	 * group.
	 *
	 * @param pageName - the page name defined for the page
	 * @throws IOException if any I/O error occurs
	 */
	void beginPage(String pageName) throws IOException;

	/**
	 * Marks the end of the current page.
	 *
	 * @throws IOException if any I/O error occurs
	 */
	void endPage() throws IOException;

	/**
	 * Is always called at the end of the processing and should free
	 * resources.
	 *
	 * @throws IOException if any I/O error occurs
	 */
	void close() throws IOException;

	/**
	 * Implementation of the interface {@link AFPExtractImagesHandler} writing
	 * extracted images to output streams obtained from a factory, depending on
	 * the context and format name of each image.
	 */
	public static final class SaveTo implements AFPExtractImagesHandler
	{
		private final static Log mLog = LogFactory.getLog(SaveTo.class);
		/**
		 * Fallback format, tried only when the preferred format yields no data.
		 */
		private final static String FORMAT_SAFE = "tiff";
		// parameters
		private final String mPreferredFormatName;
		private final OutputStreamFactory<AFPSaveImageRequest> mOutputStreamFactory;
		// state
		private String mResourceName = null;
		private String mPageGroupName = null;
		private String mPageName = null;
		// internal calculated parameters
		public int mPageNumber = 1;
		/**
		 * Reset to 1 by beginNamedPageGroup and advanced by endPage, so this numbering depends on
		 * where the group starts.
		 */
		public int mPageNumberInGroup = 1;
		/**
		 * Position of the next painted image within the current page or resource, reset whenever
		 * one of them begins.
		 */
		public int mImageIndexInParent = 0;

		/**
		 * Creates a new {@link SaveTo}.
		 *
		 * @param preferredFormatName - the format to be tried first when
		 *   writing an image
		 * @param outputStreamFactory - the factory to be used to get the output
		 *   stream used to persist any image
		 */
		public SaveTo(String preferredFormatName, OutputStreamFactory<AFPSaveImageRequest> outputStreamFactory)
		{
			super();
			mPreferredFormatName = preferredFormatName;
			mOutputStreamFactory = outputStreamFactory;
		}

		@Override
		public void afpImage(BufferedImage image) throws IOException
		{
			// Adjust the image once, before either attempt, so the preferred format and the TIFF
			// fallback both encode the same pixels.
			image = AFPExtractImagesUtils.workaroundImageIOWriteProblems(image);
			// preferred format
			AFPSaveImageRequest request = makeRequest(mPreferredFormatName);
			byte[] data = tryWriteBufferedImageToByteArray(image, mPreferredFormatName);
			// fallback to TIFF
			if (data == null)
			{
				mLog.info("Found an image that cannot be written as '{}', trying '{}'.",
					mPreferredFormatName, FORMAT_SAFE);
				request = makeRequest(FORMAT_SAFE);
				data = tryWriteBufferedImageToByteArray(image, FORMAT_SAFE);
			}
			// assertion
			if (data == null)
			{
				throw new IOException("Found an image that cannot be written as '" + FORMAT_SAFE + "'.");
			}
			// The output stream is opened only after encoding has succeeded, so an image that
			// cannot be written in either format never creates an output.
			try (OutputStream out = mOutputStreamFactory.newOutputStream(request))
			{
				out.write(data);
			}
			// The index advances only after a painted image is fully written; images passed to
			// imageFile do not advance it.
			mImageIndexInParent++;
		}

		private static byte[] tryWriteBufferedImageToByteArray(BufferedImage image, String formatName) throws IOException
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// A false result means the image was not written in this format, and the caller sees
			// it as null rather than as an exception.
			if (DeterministicImageIOWrapper.write(image, formatName, baos)) return baos.toByteArray();
			// failed
			return null;
		}

		@Override
		public void imageFile(String formatName, InputStream in) throws IOException
		{
			// copy all data
			AFPSaveImageRequest request = makeRequest(formatName);
			try (OutputStream out = mOutputStreamFactory.newOutputStream(request))
			{
				// The bytes are copied unchanged, in the container's own format; only the output
				// stream is closed here, and the input belongs to the caller.
				StreamUtil.copyAll(in, out);
			}
		}

		/**
		 * Inside a resource, the resource name takes precedence and all page fields stay null, so
		 * the destination depends only on the resource name, the index and the format.
		 */
		private AFPSaveImageRequest makeRequest(String formatName)
		{
			if (mResourceName != null)
			{
				return new AFPSaveImageRequest(
					mResourceName, null,
					null, null, null,
					mImageIndexInParent,
					formatName);
			}
			return new AFPSaveImageRequest(null,
				mPageGroupName, mPageName,
				mPageNumber, mPageNumberInGroup,
				mImageIndexInParent,
				formatName);
		}

		@Override
		public void beginResource(String resourceName, ResourceObjectTypeTriplet.ResourceObjectType resourceType)
			throws IOException
		{
			mResourceName = resourceName;
			// Numbering restarts at 0 for every resource.
			mImageIndexInParent = 0;
		}

		@Override
		public void endResource() throws IOException
		{
			mResourceName = null;
		}

		@Override
		public void beginNamedPageGroup(String groupName) throws IOException
		{
			mPageGroupName = groupName;
			mPageNumberInGroup = 1;
		}

		@Override
		public void endNamedPageGroup() throws IOException
		{
			mPageGroupName = null;
		}

		@Override
		public void beginPage(String pageName) throws IOException
		{
			mPageName = pageName;
			mImageIndexInParent = 0;
		}

		@Override
		public void endPage() throws IOException
		{
			mPageName = null;
			// Page counters advance on end rather than begin, so every image on a page sees the
			// same page numbers.
			mPageNumber++;
			mPageNumberInGroup++;
		}

		@Override
		public void close() throws IOException
		{
			// nothing to do
		}
	}
}
