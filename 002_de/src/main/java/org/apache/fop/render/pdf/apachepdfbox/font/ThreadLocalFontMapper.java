package org.apache.fop.render.pdf.apachepdfbox.font;

import org.apache.fontbox.FontBoxFont;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.font.CIDFontMapping;
import org.apache.pdfbox.pdmodel.font.FontMapper;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.PDCIDSystemInfo;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;

/**
 * {@link ThreadLocalFontMapper} is a {@link FontMapper} decorator class delegating the font
 * mapping to a {@link FontMapper} instance set for the current thread.
 *
 */
public enum ThreadLocalFontMapper implements FontMapper, AutoCloseable {
    /** The {@link ThreadLocalFontMapper} singleton instance. */
    INSTANCE;

    /** Constant storing the system font mapper. */
    public static final FontMapper SYSTEM_FONT_MAPPER = FontMappers.instance();

    /** Thread local storing the currently used {@link FontMapper} instance. */
    private static final ThreadLocal<FontMapper> mThreadLocal = new ThreadLocal<FontMapper>() {

        @Override
        protected FontMapper initialValue() {
            // SYSTEM_FONT_MAPPER is initialised before the static block installs INSTANCE, so it
            // holds the previous mapper. Threads with nothing bound fall back to it. Reordering
            // the declarations would make INSTANCE delegate to itself.
            return SYSTEM_FONT_MAPPER;
        }
    };

    static {
        // plug in.
        FontMappers.set(INSTANCE);
    }

    @Override
    public FontMapping<TrueTypeFont> getTrueTypeFont(String baseFont,
            PDFontDescriptor fontDescriptor) {
        return mThreadLocal.get().getTrueTypeFont(baseFont, fontDescriptor);
    }

    @Override
    public FontMapping<FontBoxFont> getFontBoxFont(String baseFont,
            PDFontDescriptor fontDescriptor) {
        return mThreadLocal.get().getFontBoxFont(baseFont, fontDescriptor);
    }

    @Override
    public CIDFontMapping getCIDFont(String baseFont, PDFontDescriptor fontDescriptor,
            PDCIDSystemInfo cidSystemInfo) {
        return mThreadLocal.get().getCIDFont(baseFont, fontDescriptor, cidSystemInfo);
    }

    @Override
    public void close() {
        // Removes only the current thread's binding, which reverts that thread to
        // SYSTEM_FONT_MAPPER.
        mThreadLocal.remove();
    }

    /**
     * Binds for the current thread only. Returning INSTANCE lets the call serve as a
     * try-with-resources resource, so close undoes the binding.
     */
    public static ThreadLocalFontMapper bindLocally(FontMapper fontMapper) {
        mThreadLocal.set(fontMapper);
        return INSTANCE;
    }
}
