package de.dorrevia.mtext.afpbox.tools.extractfonts;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.io.out.OutputStreamFactory;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.apache.xmlgraphics.util.workaround.DeterministicImageIOWrapper;

/**
 * Callbacks the worker invokes for each font it finds. Any IOException thrown here is not caught
 * by the worker and ends the whole run.
 */
public interface AFPExtractFontsHandler {
    /**
     * Called if a paint font could be created from a parsed font.
     *
     * @param uniqueFontName A string that can be used to identify the paint font.
     * @param paintFont      The paint font.
     */
    void paintFont(String uniqueFontName, AFPPaintFont paintFont) throws IOException;

    /**
     * Called if a preview image was generated for a font.
     *
     * @param uniqueFontName A string that can be used to identify the preview.
     * @param bufferedImage  The buffered image.
     */
    void preview(String uniqueFontName, BufferedImage bufferedImage) throws IOException;

    /**
     * Called if a binary font file is found in the AFP source.
     *
     * @param uniqueFontName A string that can be used to identify the font file.
     * @param ext            The font file extension (pfb, cid, cmap, ttf etc.).
     * @param inputStream    The input stream with the font file contents.
     */
    void fontFile(String uniqueFontName, String ext, InputStream inputStream) throws IOException;

    /**
     * Called if an exception occurred while trying to read a font.
     *
     * @param uniqueFontName A string that can be used to identify the exception message.
     * @param exception      The exception.
     */
    void exception(String uniqueFontName, AFPException exception) throws IOException;

    /**
     * A {@code AFPExtractFontsHandler} implementation that saves previews, font files and exceptions
     * to the output streams of the given factory.
     */
    final class SaveTo implements AFPExtractFontsHandler {
        private final OutputStreamFactory<String> mOutputStreamFactory;

        public SaveTo(OutputStreamFactory<String> outputStreamFactory) {
            mOutputStreamFactory = outputStreamFactory;
        }

        /**
         * SaveTo writes only files, so paint fonts are ignored.
         */
        @Override
        public void paintFont(String uniqueFontName, AFPPaintFont paintFont) throws IOException {
        }

        @Override
        public void preview(String uniqueFontName, BufferedImage bufferedImage) throws IOException {
            // The file is the cleaned unique name plus ".png". The stream is closed even if
            // writing the image fails.
            try (var out = mOutputStreamFactory.newOutputStream(fileName(uniqueFontName) + ".png")) {
                DeterministicImageIOWrapper.write(bufferedImage, "png", out);
            }
        }

        @Override
        public void fontFile(String uniqueFontName, String ext, InputStream inputStream) throws IOException {
            // The extension is cleaned too, so a slash in it cannot add a directory level. For
            // example "a/b" with "ttf" gives "a_b.ttf".
            try (var out = mOutputStreamFactory.newOutputStream(fileName(uniqueFontName) + "." + fileName(ext))) {
                StreamUtil.copyAll(inputStream, out);
            }
        }

        @Override
        public void exception(String uniqueFontName, AFPException exception) throws IOException {
            // Resources close in reverse order, so the writer closes first and flushes its
            // buffered characters before the stream closes.
            try (var out = mOutputStreamFactory.newOutputStream(fileName(uniqueFontName) + ".exception");
                 var writer = new OutputStreamWriter(out, AFPCharsets.UTF_8)) {
                writer.write(exception.toString());
            }
        }

        /**
         * A null name becomes "null". Both slash kinds become underscores, so "x\\A/B" yields
         * "x_A_B", one path segment.
         */
        private static String fileName(String name) {
            return String.valueOf(name).replace('/', '_').replace('\\', '_');
        }
    }
}
