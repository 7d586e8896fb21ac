/*
 * Detects, by scanning the current thread's stack, whether a call comes from the static
 * initializer of PDFBox's PDType1Font. It also builds a FontBoxFont that holds only a font name
 * and a FontRuntimeException. That font answers getName directly and hands the stored exception to
 * CustomFontMapper.throwFontNotFoundException from every other method.
 */
package org.apache.fop.render.pdf.apachepdfbox.font;

import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.util.List;

import org.apache.fontbox.FontBoxFont;
import org.apache.fontbox.util.BoundingBox;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class PredefinedFontsWorkaround {

	/**
	 * Compared against the fully qualified class name, so only frames of that exact class match.
	 */
	private static final String FONTS_OWNER_NAME = PDType1Font.class.getName();
	private static final String STATIC_INIT_NAME = "<clinit>";

	/**
	 * Checks whether the current call happens inside the static initializer
	 * (<b>&lt;clinit&gt;</b>) of <b>org.apache.pdfbox.pdmodel.font.PDType1Font</b>,
	 * i.e. while PDFBox creates its predefined fonts.
	 *
	 * @param fontName    The internal name of the font to load.
	 * @return            true if called from the static initializer of PDType1Font.
	 */
	protected static boolean isPredefinedFont(String fontName) {
		// Every frame is checked, not only the direct caller, so a match anywhere deeper in the
		// stack counts. Each call captures the full stack, so its cost grows with stack depth.
		final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		for( StackTraceElement step : stack ){
			if( FONTS_OWNER_NAME.equals(step.getClassName()) && STATIC_INIT_NAME.equals(step.getMethodName()) ){
				return true;
			}
		}
		return false;
	}

	/**
	 * The exception is only stored here, so creating the font itself succeeds.
	 */
	protected static FontBoxFont createDummyFont(String fontName, FontRuntimeException exception) {
		return new DummyFontBoxFont(fontName, exception);
	}
		
	private static class DummyFontBoxFont implements FontBoxFont{

		private String mFontName = null;
		private FontRuntimeException mException = null;
		
		private DummyFontBoxFont(String fontName, FontRuntimeException exception){
			mFontName = fontName;
			mException = exception;
		}
				
		@Override
		public String getName() throws IOException {
			return mFontName;
		}

		@Override
		public BoundingBox getFontBBox() throws IOException {
			// The return value after this call is reached only if throwFontNotFoundException
			// returns normally.
			CustomFontMapper.throwFontNotFoundException(mException);
			return null;
		}

		@Override
		public List<Number> getFontMatrix() throws IOException {
			CustomFontMapper.throwFontNotFoundException(mException);
			return null;
		}

		@Override
		public GeneralPath getPath(String name) throws IOException {
			CustomFontMapper.throwFontNotFoundException(mException);
			return null;
		}

		@Override
		public float getWidth(String name) throws IOException {
			CustomFontMapper.throwFontNotFoundException(mException);
			return 0;
		}

		@Override
		public boolean hasGlyph(String name) throws IOException {
			CustomFontMapper.throwFontNotFoundException(mException);
			return false;
		}

	}
	
}
