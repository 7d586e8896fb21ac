package de.dorrevia.mtext.pclbox.tools.extractimages;

import de.dorrevia.mtext.pclbox.layout.PCLPageLayout;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLRawHandlerPaintDocument;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.raw.PCLRawParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * An "extract images" worker class.
 *
 * <p>
 * Use: 
 * </p>
 * <pre><code>
PCLPaintContext context = PCLPaintContext.newBuilder().build();

try (InputStream in = ...) {
    PCLExtractImagesHandler extractImagesHandler = (image, imagePosition) -> {
        try (OutputStream outputStream = new FileOutputStream("C:/temp/" + imagePosition.mPageNumber + "_" + imagePosition.mRelative + ".png")) {
            DeterministicImageIOWrapper.write(image, "png", outputStream);
        }
    };

    PCLExtractImagesWorker worker = new PCLExtractImagesWorker(in, context, extractImagesHandler);
    worker.run();
}</code></pre>
 */
public final class PCLExtractImagesWorker {
    private final InputStream mIn;
    private final PCLPaintContext mContext;
    private final PCLExtractImagesHandler mImageHandler;

    /**
     * Constructor
     *
     * @param in a stream of at least one PCL page
     * @param context the paint context
     * @param imageHandler handler receiving found images
     */
    public PCLExtractImagesWorker(InputStream in, PCLPaintContext context, PCLExtractImagesHandler imageHandler) {
        mIn = in;
        mContext = context;
        mImageHandler = imageHandler;
    }

    /**
     * Starts internally the parser.
     *
     * @throws IOException if some problem occurs
     */
    public void run() throws IOException {
        // One painter serves every page, so its counters carry over from page to page instead of
        // starting again.
        PCLExtractImagesPainter extractor = new PCLExtractImagesPainter(mImageHandler);
        PCLRawHandlerPaintDocument mHandlerPaintDocument = new PCLRawHandlerPaintDocument(new PCLRawHandlerPaintDocument.PCLPaintDocumentHandler() {
            @Override
            public PCLBoxPainter startPage(PCLPageLayout layout) throws IOException {
                // The same painter is returned for each page, whatever the page layout is.
                return extractor;
            }

            @Override
            public void endPage() throws IOException {
                // Advancing here numbers images on the following page with the next page number,
                // and their relative position starts again at 1.
                extractor.incrementPageNumber();
            }
        });
        // The context must be set before parsing starts, because the document handler paints with
        // it.
        mHandlerPaintDocument.setContext(mContext);

        // The intern HandlerPaintDocument needs the PCL macros expanded
        // therefore we have to enable this.
        PCLRawParser.PCLRawParserConfig parserConfig = PCLRawParser.PCLRawParserConfig.defaultWithMacroExpandingEnabled();
        // The parser is closed once parseAll finishes or fails.
        try (PCLRawParser parser = new PCLRawParser(mIn, mHandlerPaintDocument, parserConfig)) {
            parser.parseAll();
        }
    }
}
