/*
 * Receives the painted pages of an AFP document, with callbacks that open and close named page
 * groups around them. SaveTo encodes each page image into an output stream obtained from a
 * factory. It keeps a stack of open groups so it can number each page within its innermost group.
 * MakeList only collects the images in call order. Calls to beginNamedPageGroup and
 * endNamedPageGroup are expected to nest.
 */
package de.dorrevia.mtext.afpbox.tools.paintpages;

import de.dorrevia.mtext.afpbox.io.out.OutputStreamFactory;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.apache.xmlgraphics.util.workaround.DeterministicImageIOWrapper;

/**
 * A handler receiving the painted pages of an AFP document.
 */
public interface AFPPaintPagesHandler {
	void beginNamedPageGroup(String groupName) throws IOException;
	
	void endNamedPageGroup() throws IOException;
	
	void page(String pageName, BufferedImage pageImage, int pageNumber) throws IOException;
	
	public final static class SaveTo implements AFPPaintPagesHandler {
		private final String mFormatName;
		private final OutputStreamFactory<AFPSavePageRequest> mOutputStreamFactory;
		/**
		 * Each entry maps a group name to the number of pages seen so far in that group; the head
		 * of the deque is the innermost open group.
		 */
		private Deque<Map.Entry<String, Integer>> mPageGroupNamePageNumberStack = new ArrayDeque<>();
		
		public SaveTo(String formatName, OutputStreamFactory<AFPSavePageRequest> outputStreamFactory) {
			mFormatName = formatName;
			mOutputStreamFactory = outputStreamFactory;
		}
		
		@Override
		public void beginNamedPageGroup(String groupName) throws IOException {
			mPageGroupNamePageNumberStack.push(new AbstractMap.SimpleEntry<>(groupName, 0));
		}
		
		@Override
		public void endNamedPageGroup() throws IOException {
			// ArrayDeque.pop throws NoSuchElementException when the deque is empty, so an end
			// without a matching begin fails here.
			mPageGroupNamePageNumberStack.pop();
		}
		
		@Override
		public void page(String pageName, BufferedImage pageImage, int pageNumber) throws IOException {
			// Every open group counts the page, so an outer group keeps counting through nested
			// groups. For example, with an outer group at 2 pages and an inner group just begun,
			// the next page sets outer to 3 and inner to 1.
			for(Map.Entry<String, Integer> entry : mPageGroupNamePageNumberStack) {
				entry.setValue(entry.getValue() + 1);
			}
			Map.Entry<String, Integer> topPageGroupEntry = mPageGroupNamePageNumberStack.peek();
			final String pageGroupName = null != topPageGroupEntry ? topPageGroupEntry.getKey() : null;
			// Outside any named page group the group name is null and the in-group number falls
			// back to the document page number.
			final int pageNumberInPageGroup = null != topPageGroupEntry ? topPageGroupEntry.getValue() : pageNumber;
			final AFPSavePageRequest request = new AFPSavePageRequest(pageGroupName, pageName, pageNumber, pageNumberInPageGroup, mFormatName);
			// Try-with-resources closes the stream even when encoding fails or the exception below
			// is thrown.
			try (final OutputStream out = mOutputStreamFactory.newOutputStream(request)) {
				// A false result means no ImageIO writer matched the format name, which would
				// otherwise silently produce an empty stream.
				if(!DeterministicImageIOWrapper.write(pageImage, mFormatName, out)) {
					throw new IOException("ImageIO writer implementation for the '" + mFormatName + "' format could not be found. "
						+ "Check your classpath.");
				}
			}
		}
	}
	
	public final static class MakeList implements AFPPaintPagesHandler {
		private final List<BufferedImage> mPageImages = new ArrayList<>();
		
		/**
		 * Returns the live list, so later page calls keep adding to what the caller holds.
		 */
		public List<BufferedImage> getResult() {
			return mPageImages;
		}
		
		@Override
		public void beginNamedPageGroup(String groupName) throws IOException {
		}
		
		@Override
		public void endNamedPageGroup() throws IOException {
		}
		
		@Override
		public void page(String pageName, BufferedImage pageImage, int pageNumber) throws IOException {
			// Page name and number are ignored; the position in the list is the only ordering.
			mPageImages.add(pageImage);
		}
	}
}
