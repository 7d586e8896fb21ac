/*
 * Extracts images by running the parser, with macro expansion enabled, into a paint-document
 * handler. Its page callbacks send all painting to one shared extractor painter, which passes
 * images to the given handler. The same painter serves every page, so the page state lives in it,
 * and endPage advances its page counter.
 */
package de.dorrevia.mtext.pclbox.tools.extractimages;

import de.dorrevia.mtext.pclbox.layout.PCLPageLayout;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLRawHandlerPaintDocument;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.raw.PCLRawParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Worker to extract images from PCL.
 */
public final class PCLExtractImagesWorker
{
	private final InputStream mIn;
	private final PCLPaintContext mContext;
	private final PCLExtractImagesHandler mImageHandler;


	public PCLExtractImagesWorker(InputStream in, PCLPaintContext context, PCLExtractImagesHandler imageHandler)
	{
		mIn = in;
		mContext = context;
		mImageHandler = imageHandler;
	}


	public void run() throws IOException
	{
		PCLExtractImagesPainter extractor = new PCLExtractImagesPainter(mImageHandler);

		PCLRawHandlerPaintDocument mHandlerPaintDocument = new PCLRawHandlerPaintDocument(new PCLRawHandlerPaintDocument.PCLPaintDocumentHandler()
		{
			@Override
			public PCLBoxPainter startPage(PCLPageLayout pageLayout) throws IOException
			{
				// Every page gets this same painter instance, whatever the page layout is.
				return extractor;
			}


			@Override
			public void endPage() throws IOException
			{
				// Increment page number even if images were NOT extracted.
				extractor.incrementPageNumber();
			}
		});

		// The context is set before parsing starts, so the paint handler has the caller's context
		// from the first page on.
		mHandlerPaintDocument.setContext(mContext);

		PCLRawParser.PCLRawParserConfig parserConfig = PCLRawParser.PCLRawParserConfig.defaultWithMacroExpandingEnabled();

		try (PCLRawParser parser = new PCLRawParser(mIn, mHandlerPaintDocument, parserConfig))
		{
			parser.parseAll();
		}
	}
}
