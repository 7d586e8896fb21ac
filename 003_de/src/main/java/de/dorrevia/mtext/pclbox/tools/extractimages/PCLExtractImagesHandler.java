/*
 * Defines a callback that receives each extracted image with its position. SaveTo implements it by
 * asking a stream factory for one output stream per image, keyed by that position, and encoding
 * the image into that stream in a fixed format name.
 */
package de.dorrevia.mtext.pclbox.tools.extractimages;

import de.dorrevia.mtext.pclbox.io.out.OutputStreamFactory;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.xmlgraphics.util.workaround.DeterministicImageIOWrapper;

/**
 * Handler for the extraction of images from the input.
 */
public interface PCLExtractImagesHandler
{
	void image(BufferedImage image, PCLImagePosition imagePosition) throws IOException;


	final class SaveTo implements PCLExtractImagesHandler
	{
		private final String mFormatName;
		private final OutputStreamFactory<PCLImagePosition> mOutputStreamFactory;


		public SaveTo(String formatName, OutputStreamFactory<PCLImagePosition> outputStreamFactory)
		{
			mFormatName = formatName;
			mOutputStreamFactory = outputStreamFactory;
		}


		@Override
		public void image(BufferedImage image, PCLImagePosition imagePosition) throws IOException
		{
			// The stream is closed after each image, even when encoding fails or throws.
			try (OutputStream stream = mOutputStreamFactory.newOutputStream(imagePosition))
			{
				// A false result means no writer for the format was found, and it is reported as
				// an IOException rather than being ignored.
				if (!DeterministicImageIOWrapper.write(image, mFormatName, stream))
				{
					throw new IOException("ImageIO writer implementation for the '" + mFormatName + "' format could not be found. Check your classpath.");
				}
			}
		}
	}
}
