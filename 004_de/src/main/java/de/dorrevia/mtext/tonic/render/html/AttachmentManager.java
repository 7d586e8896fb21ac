package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xmlgraphics.image.loader.ImageException;

/**
 * Interface of the {@link AttachmentManager}. The AttachmentManager supports rendering of ATTACHMENT elements.
 */
public interface AttachmentManager
{
	/**
	 * Interface implemented by clients to write the content of attachment files to the target resource (could be a
	 * file, a byte array, a combined PDF/HTML document using MIME parts)
	 */
	public static interface WriteImageTarget
	{
		/**
		 * Creates the output stream for writing the image data.
		 * @param mimeType MIME type to use.
		 * @return Output stream used to write the image data.
		 * @throws IOException
		 */
		OutputStream createStream(String mimeType) throws IOException;

		/**
		 * Creates an image reference, linking to the already mapped image data.
		 * @param ref Reference to a mapped image.
		 * @throws IOException
		 */
		void createRef(String ref) throws IOException;
	}

	/**
	 * Returns the pages for the provided attachment.
	 * @param attachment Attachment.
	 * @return Pages.
	 * @throws ResourceLoaderException Thrown in case of a resource loading error.
	 */
	Pages getPages(AttachmentSection.AttachmentResourceKey attachment) throws ResourceLoaderException;

	/**
	 * Returns the {@link AttachmentMapping} for the provided {@link AttachmentSection.AttachmentResourceKey}.
	 * @param attachment Attachment information used to obtain the {@link AttachmentMapping}.
	 * @return AttachmentMapping.
	 */
	AttachmentMapping getAttachmentMapping(AttachmentSection.AttachmentResourceKey attachment);

	/**
	 * Returns the {@link ImageMapping} for the provided URI.
	 * @param uri URI.
	 * @return Image mapping.
	 */
	ImageMapping getImageMapping(String uri);

	/**
	 * Writes the image to the provided target.
	 * @param uri URI.
	 * @param inlineImageData Inline image data or {@code null} if the image is taken from the image manager.
	 * @param target Target for the image.
	 * @throws ImageException
	 * @throws IOException
	 */
	void writeImageStream(String uri, Object inlineImageData, WriteImageTarget target)
		throws ImageException, IOException;
}
