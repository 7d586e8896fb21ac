/*
 * Declares the callback that receives search results from AFPSearchWorker: pageStarted for each
 * page as it begins, matchFound once for each match, and close when the extraction handler closes.
 */
package de.dorrevia.mtext.workbench.afpviewer.afp.search;

import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;

import java.awt.geom.Rectangle2D;
import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public interface AFPSearchHandler extends Closeable {

	void pageStarted(int pageNumber) throws IOException;

	/**
	 * One match may be split into several areas, with a new one for each page change, rotation
	 * change, space or line break, or a glyph gap of five units or more.
	 */
	void matchFound(List<AFPSearchMatchArea> areas) throws IOException;

	@Override
	void close() throws IOException;

	class AFPSearchMatchArea {

		public int mPageNumber;

		public AFPRotation mInlineRotation;

		/**
		 * Starts as the first glyph's bounds and is widened to include each glyph that is joined
		 * later.
		 */
		public Rectangle2D mBoundingBox;

		public List<AFPPositionedGlyph> mGlyphs;

		public boolean isPainted;

		@Override
		public String toString() {
			return new StringBuilder()//
					.append("AFPSearchMatchArea [pageNumber=")//
					.append(mPageNumber)//
					.append(", inlineRotation=")//
					.append(mInlineRotation)//
					.append(", boundingBox=")//
					.append(mBoundingBox)//
					.append(", glyphs=")//
					.append(mGlyphs)//
					.append("]")//
					.toString();
		}
	}

}
