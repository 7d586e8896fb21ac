/*
 * Receives each painted page image together with its page number. MakeList keeps the images in
 * memory, while SaveTo encodes each one into its own output stream in a given ImageIO format.
 */
package de.dorrevia.mtext.pclbox.tools.paintpages;

import de.dorrevia.mtext.pclbox.io.out.OutputStreamFactory;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlgraphics.util.workaround.DeterministicImageIOWrapper;

public interface PCLPaintPagesHandler {
	public void page(BufferedImage img, int pageNumber) throws IOException;


	/**
	 * Stores images in call order and ignores pageNumber; getResult returns the live list, not a
	 * copy.
	 */
	public static final class MakeList implements PCLPaintPagesHandler {
		private final List<BufferedImage> mPageImages = new ArrayList<>();

		public List<BufferedImage> getResult() {
			return mPageImages;
		}

		@Override
		public void page(BufferedImage img, int pageNumber) throws IOException {
			mPageImages.add(img);
		}
	}


	public static final class SaveTo implements PCLPaintPagesHandler {
		private final String									mFormatName;
		private final OutputStreamFactory<Integer>				mOutputStreamFactory;

		public SaveTo(String formatName, OutputStreamFactory<Integer> factory) {
			mFormatName = formatName;
			mOutputStreamFactory = factory;
		}

		@Override
		public void page(BufferedImage img, int pageNumber) throws IOException {
			// Asks the factory for one stream per page number and closes it after writing; a false
			// return from write means no writer exists for the format name.
			try (OutputStream out = mOutputStreamFactory.newOutputStream(pageNumber)) {
				if (!DeterministicImageIOWrapper.write(img, mFormatName, out)) {
					throw new IOException("ImageIO writer implementation for the '"
						+ mFormatName + "' format could not be found. Check your classpath.");
				}
			}
		}
	}
}
