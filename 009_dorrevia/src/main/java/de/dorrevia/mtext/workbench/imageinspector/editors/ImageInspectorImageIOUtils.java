package de.dorrevia.mtext.workbench.imageinspector.editors;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;

/**
 * Class with utility methods using image IO functions
 * 
 * <P>
 * NOTE: this implementation uses the standard Java {@link ImageIO} read functions to determine the image metadata.
 * 
 */
public class ImageInspectorImageIOUtils {

	/** Only static methods - no instances of these */
	private ImageInspectorImageIOUtils() {
	}

	/**
	 * @param metadata
	 *            the metadata to be serialized
	 * @return the metadata of the image, <code>null</code> if no metadata is available
	 */
	public static Element convertMetadataToXML(IIOMetadata metadata) {
		// Only the standard ImageIO format is returned; a format lacking it yields null even when
		// native metadata exists.
		if ((metadata != null) && metadata.isStandardMetadataFormatSupported()) {
			return (Element) metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
		} else {
			// no readable meta information is part - return null
			return null;
		}
	}

	/**
	 * @param in
	 *            the input stream to the image
	 * @return the metadata of the image, <code>null</code> if no image reader is available for the input
	 * @throws IOException
	 *             if reading the metadata fails
	 */
	public static IIOMetadata loadImageMetadata(InputStream in) throws IOException {
		ImageInputStream imageIn = null;
		try {
			imageIn = ImageIO.createImageInputStream(in);
			// initialize image reader
			IIOMetadata metadata = null;
			// Only the first matching reader is used, and only image 0's metadata is read, so
			// multi-page files report the first page.
			Iterator<ImageReader> it = ImageIO.getImageReaders(imageIn);
			if (it.hasNext()) {
				ImageReader reader = it.next();
				try {
					reader.setInput(imageIn);
					metadata = reader.getImageMetadata(0);
				} finally {
					reader.dispose();
				}
			}

			return metadata;

		} finally {
			// Closed even when reading fails.
			if (imageIn != null) {
				imageIn.close();
			}
		}
	}

}
