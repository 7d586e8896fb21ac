package org.apache.fop.render.pdf.apachepdfbox.font;

import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.util.List;

import org.apache.fontbox.FontBoxFont;
import org.apache.fontbox.util.BoundingBox;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Static methods allowing to workaround PDFBox handling of predefined fonts (like Standard 14
 * fonts).
 *
 */
public class PredefinedFontsWorkaround {

    /** Name of the PDFBox owner class of predefined fonts. */
    private static final String FONTS_OWNER_NAME = PDType1Font.class.getName();

    /** Name of the static class initializer. */
    private static final String STATIC_INIT_NAME = "<clinit>";


    /**
     * Detects the usage of predefined fonts.
     *
     * @param fontName used font name
     * @return {@code true}, if the used font is a predefined font.
     */
    protected static boolean isPredefinedFont(String fontName) {
        // Get the call stack of the current thread.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Scan the call stack
        for (StackTraceElement step : stack) {
            // For predefined fonts we would expect something like:
            // org.apache.pdfbox.pdmodel.font.PDType1Font.<clinit>(PDType1Font.java:?)
            if (FONTS_OWNER_NAME.equals(step.getClassName())
                    && STATIC_INIT_NAME.equals(step.getMethodName())) {
                // A frame from PDType1Font's static initializer means the lookup comes from
                // building PDFBox's predefined font constants. fontName is not consulted.
                return true;
            }
        }
        // Only the current thread's stack is scanned. Any other caller counts as not predefined.
        return false;
    }

    /**
     * Wraps a simple {@link FontBoxFont} implementation that throws the given exception as soon
     * as a font method is used.
     *
     * @param fontName used font name
     * @param exception the user defined exception that must not get lost.
     * @return the dummy font.
     */
    protected static FontBoxFont createDummyFont(String fontName, FontRuntimeException exception) {
        // The exception is stored, not thrown, so creating the font succeeds and only its first
        // use fails.
        return new DummyFontBoxFont(fontName, exception);
    }


    /**
     * {@link DummyFontBoxFont} replaces a possible real font object and throws the user defined
     * runtime exception as soon a font method is used.
     */
    private static class DummyFontBoxFont implements FontBoxFont {

        private String mFontName = null;
        private FontRuntimeException mException = null;

        private DummyFontBoxFont(String fontName, FontRuntimeException exception) {
            mFontName = fontName;
            mException = exception;
        }

        @Override
        public String getName() throws IOException {
            // This is the only method that does not throw. It returns the name given at
            // construction.
            return mFontName;
        }

        public BoundingBox getFontBBox() throws IOException {
            CustomFontMapper.throwFontNotFoundException(mException);
            // The return value only matters if throwFontNotFoundException returns normally. The
            // same holds for the returns below.
            return null;
        }

        public List<Number> getFontMatrix() throws IOException {
            CustomFontMapper.throwFontNotFoundException(mException);
            return null;
        }

        public GeneralPath getPath(String name) throws IOException {
            CustomFontMapper.throwFontNotFoundException(mException);
            return null;
        }

        public float getWidth(String name) throws IOException {
            CustomFontMapper.throwFontNotFoundException(mException);
            return 0f;
        }

        public boolean hasGlyph(String name) throws IOException {
            CustomFontMapper.throwFontNotFoundException(mException);
            return false;
        }
    }
}
