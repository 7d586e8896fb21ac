package de.dorrevia.mtext.format.statics;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.FopImageResolver;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.view.ViewVisitorException;
import de.dorrevia.mtext.format.intermediate.DelegatingIFDocumentHandler;
import de.dorrevia.mtext.format.intermediate.IFBuilder;
import de.dorrevia.mtext.resource.FolderName;

import javax.xml.transform.URIResolver;

import org.apache.fop.accessibility.StructureTree;
import org.apache.fop.apps.FOURIResolver;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;

/**
 * {@link IFBuilder} for static sections.
 */
public class StaticSectionIFBuilder extends IFBuilder
{
	private final StaticSection mStaticSection;
	private final boolean mUsedOnFirstPage;

	/**
	 * Creates a new instance.
	 * 
	 * @param userAgent The FOP {@link FOUserAgent} instance holding the complete config.
	 * @param currentPainter The target painter that needs to draw the primitive graphics.
	 * @param staticSection The static section to draw.
	 * @param pageIndex The page index of the document this is built on.
	 * @param usedOnFirstPage Whether the section is used on the first page where some information might be different.
	 */
	public StaticSectionIFBuilder(FOUserAgent userAgent, IFPainter currentPainter, StaticSection staticSection, int pageIndex, boolean usedOnFirstPage)
	{
		// The page range holds only this page and is 1-based: pageIndex 0 gives the range 1 to 1.
		super(userAgent, new Handler(currentPainter, userAgent), pageIndex, new PageRange(pageIndex + 1, pageIndex + 1), null, null, new StructureTree());

		mStaticSection = staticSection;
		mUsedOnFirstPage = usedOnFirstPage;
	}
	
	/**
	 * Calls the document view tree visitor on the already formatted document view of the static section.
	 * 
	 * @throws IllegalStateException
	 * @throws ViewVisitorException
	 */
	public void build() throws IllegalStateException, ViewVisitorException
	{
		FOUserAgent userAgent = getUserAgent();
		FopFactory fopFactory = userAgent.getFactory();

		FOURIResolver uriResolver = fopFactory.getFOURIResolver();
		URIResolver customURIResolver = uriResolver.getCustomURIResolver();
		FopImageResolver imageResolver = null;
		// The resolver is installed only when the URI resolver wraps a resource provider.
		// Otherwise nothing is set for this thread.
		if (customURIResolver instanceof ResourceProviderURIResolver)
		{
			IResourceProvider resourceProvider = ((ResourceProviderURIResolver)customURIResolver).getResourceProvider();
			imageResolver = new FopImageResolver(resourceProvider, userAgent, fopFactory.getImageManager());

			// Bitmap references are resolved against the project folder of the static model.
			FolderName base = mStaticSection.getModelName().getFolderName().getProjectFolder();
			StaticSectionBitmapResolverProvider.INSTANCE.set(base, imageResolver);
		}

		try
		{
			// The view must already be formatted, or IllegalStateException is thrown.
			build(mStaticSection.needDocumentView(mUsedOnFirstPage));
		}
		finally
		{
			// Cleared only when this call set it, and in finally so that a failed build does not
			// leave the resolver on the thread.
			if (imageResolver != null)
			{
				StaticSectionBitmapResolverProvider.INSTANCE.remove();
			}
		}
	}

	@Override
	protected void setTitle(Document document)
	{
		//nothing to do for static sections
	}

	@Override
	protected void handleStaticSection(String staticUri) throws IFException
	{
		//static sections inside static sections are ignored
	}

	/**
	 * Delegating IFDocumentHandler implementation that gives a specified painter instance to the {@link IFBuilder}.
	 * All events are ignored except of the page content and drawn into the specified painter.
	 */
	private static class Handler extends DelegatingIFDocumentHandler
	{
		private final IFPainter mPainter;

		public Handler(IFPainter painter, FOUserAgent userAgent)
		{
			super();
			mIsDelegating = false;
			mPainter = painter;
			//set context with base configuration only
			setContext(new IFContext(userAgent));
		}

		@Override
		public IFPainter startPageContent() throws IFException
		{
			return mPainter;
		}
	}
}
