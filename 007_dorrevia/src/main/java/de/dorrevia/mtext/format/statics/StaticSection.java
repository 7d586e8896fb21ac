/*
 * Formats a static model into cached document views and derives per-page bounding rectangles from
 * them, one section per registry entry. Two views are kept, one formatted for the first page and
 * one for all other pages; each is built at most once under a lock and then reused.
 * getDocumentView or initializeDocumentView must run before needDocumentView, which only reads
 * what was already built. The first successful format registers a dispose listener on the
 * formatter factory, so that disposing the factory drops this section from the registry.
 */
package de.dorrevia.mtext.format.statics;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.view.DocumentView;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.GenericViewVisitor;
import de.dorrevia.mtext.editor.view.ImageView;
import de.dorrevia.mtext.editor.view.InlineImageView;
import de.dorrevia.mtext.editor.view.LineView;
import de.dorrevia.mtext.editor.view.PageBreakView;
import de.dorrevia.mtext.editor.view.View;
import de.dorrevia.mtext.editor.view.ViewVisitorException;
import de.dorrevia.mtext.editor.view.ViewVisitorResult;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.FormatterException;
import de.dorrevia.mtext.format.MTextFormatter;
import de.dorrevia.mtext.format.MTextFormatterFactory;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.intermediate.IFBuilder;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;

import java.awt.Rectangle;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Entry of the {@link StaticSectionRegistry}.
 */
public class StaticSection
{
	public static final String URI_PARAM_DELIM = "&";
	public static final String URI_PARAM_TARGET = URI_PARAM_DELIM + "target=";

	/**
	 * View visitor for calculating the page rectangles based on the graphical blocks of the document view.
	 */
	private static final class PageRectanglesVisitor extends GenericViewVisitor
	{
		/**
		 * Nesting depth of non-document views entered so far; blocks at depth 0 are not measured,
		 * only views nested inside them are.
		 */
		private int mViewportLevel;
		/**
		 * Absolute bottom of the last page break, passed to IFBuilder.calculateViewRect for every
		 * later block.
		 */
		private int mPageOffset;
		/**
		 * Shared with the caller; the last entry is the rectangle of the current page and is grown
		 * in place.
		 */
		private final List<Rectangle> mPageRectangles;

		PageRectanglesVisitor(List<Rectangle> pageRectangles)
		{
			super();
			mPageRectangles = pageRectangles;
		}

		@Override
		public ViewVisitorResult handleViewStart(FormattedView view, ViewType viewType) throws ViewVisitorException
		{
			// Grows the current page rectangle to the bounding box of the block. Example on an
			// empty rectangle with block (10,20,30,5): x is 0, so width becomes -10 and x 10;
			// likewise height -20 and y 20; then width = 40-10 = 30 and height = 25-20 = 5, giving
			// (10,20,30,5). A second block (5,30,10,2) moves x to 5 and widens to 35, and extends
			// height to 32-20 = 12.
			if (!(view instanceof DocumentView))
			{
				if (mViewportLevel > 0)
				{
					Rectangle rect = IFBuilder.calculateViewRect(view, mViewportLevel, mPageOffset);
					Rectangle currentPageRect = mPageRectangles.get(mPageRectangles.size() - 1);

					// Zero means the field is not yet set for this page, so the first block sets
					// it and later blocks only move the left edge further left, keeping the right edge.
					if (currentPageRect.x == 0 || currentPageRect.x > rect.x)
					{
						currentPageRect.width += currentPageRect.x - rect.x;
						currentPageRect.x = rect.x;
					}

					if (currentPageRect.y == 0 || currentPageRect.y > rect.y)
					{
						currentPageRect.height += currentPageRect.y - rect.y;
						currentPageRect.y = rect.y;
					}

					if (currentPageRect.width == 0 || currentPageRect.x + currentPageRect.width < rect.x + rect.width)
						currentPageRect.width = rect.x + rect.width - currentPageRect.x;

					if (currentPageRect.height == 0 || currentPageRect.y + currentPageRect.height < rect.y + rect.height)
						currentPageRect.height = rect.y + rect.height - currentPageRect.y;
				}
				mViewportLevel++;
			}
			return super.handleViewStart(view, viewType);
		}

		@Override
		public ViewVisitorResult handleViewEnd(FormattedView view, ViewType viewType) throws ViewVisitorException
		{
			if (!(view instanceof DocumentView))
			{
				// Mirrors the increment in handleViewStart so the depth stays balanced for
				// document views too.
				mViewportLevel--;
			}

			return super.handleViewEnd(view, viewType);
		}

		@Override
		public ViewVisitorResult handlePageBreakEnd(PageBreakView element, ViewVisitorResult currentResult) throws ViewVisitorException
		{
			// Starts a fresh empty rectangle so blocks after the break are collected for the next
			// page.
			mPageRectangles.add(new Rectangle());
			mPageOffset = element.getAbsBottom();

			return super.handlePageBreakEnd(element, currentResult);
		}
	}

	/**
	 * Helper data structure that allows thread-safe initialization of a lazy initialized value.
	 */
	private static class LazyInitialized<T, E extends Exception>
	{
		/**
		 * Generic interface to create the initial value of the wrapped object.
		 */
		private interface Initializer<T, E extends Exception>
		{
			public T initialize() throws E;
		}

		private final Lock mLock = new ReentrantLock();
		
		/**
		 * Double-checked locking: the volatile write of this flag after mValue publishes the value
		 * to threads that skip the lock.
		 */
		private volatile boolean mInitialized;

		private T mValue;
		private final Class<E> mInitializationExceptionClass;

		/**
		 * Creates a new instance and specifies which exception is an initialization exception that should not break the application. 
		 */
		LazyInitialized(Class<E> initializationExceptionClass)
		{
			super();
			mInitializationExceptionClass = initializationExceptionClass;
		}

		/**
		 * If the initializer throws, the flag stays false and the exception propagates, so the
		 * next call runs the initializer again.
		 */
		public T get(Initializer<T, E> initializer) throws E
		{
			if (!mInitialized)
			{
				mLock.lock();
				try
				{
					if (!mInitialized)
					{
						// A null initializer only reads: before initialization it returns null
						// without marking anything initialized.
						if (initializer == null)
						{
							return null;	
						}
						mValue = initializer.initialize();
						mInitialized = true;
					}
				}
				finally
				{
					mLock.unlock();
				}
			}

			return mValue;
		}

		/**
		 * Read-only access: returns the value or null if none was built yet; an exception of the
		 * configured class yields null, and any other is wrapped in IllegalStateException.
		 */
		public T get()
		{
			try
			{
				return get(null);
			}
			catch (Exception e)
			{
				if (mInitializationExceptionClass.isInstance(e))
				{
					return null;
				}
				throw new IllegalStateException(e);
			}
		}
	}
	
	// Two document views are provided: One for the first page, one for all other pages.
	private final LazyInitialized<DocumentView, FormatterException> mDocumentView = new LazyInitialized<>(FormatterException.class);
	private LazyInitialized<DocumentView, FormatterException> mFirstPageDocumentView = new LazyInitialized<>(FormatterException.class);

	private DocumentName mModelName;

	private final LazyInitialized<List<Rectangle>, FormatterException> mPageRectangles = new LazyInitialized<>(FormatterException.class);

	private final StaticSectionRegistry mRegistry;
	private final String mURI;
	private final String mDestination;
	private MTextFormatterFactory mFactory;
	private final Date mGlobalTimestamp;
	private MTextFormatterFactory.DisposeListener mDisposeListener;

	StaticSection(StaticSectionRegistry registry, String uri, String destination, Date globalTimestamp)
	{
		super();
		mRegistry = registry;
		mURI = uri;
		mDestination = destination;
		mGlobalTimestamp = globalTimestamp;
	}

	/**
	 * Formats the static model once per view kind and caches the result; later calls return the
	 * cached view and ignore the factory argument.
	 */
	public DocumentView getDocumentView(final MTextFormatterFactory factory, final boolean usedOnFirstPage) throws FormatterException
	{
		LazyInitialized<DocumentView, FormatterException> documentView = getDocumentViewLazyInitialized(usedOnFirstPage);
		
		return documentView.get(new LazyInitialized.Initializer<DocumentView, FormatterException>() {
			@Override
			public DocumentView initialize() throws FormatterException
			{
				MTextFormatter formatter = factory.newFormatter(mRegistry.getUserInformation(), mDestination);
				formatter.setResolveStaticSections(true);
				// Only the view for the first page keeps the first space-before; the view for the
				// other pages drops it.
				formatter.setIgnoreFirstSpaceBefore(!usedOnFirstPage);

				SourceContent source = new SourceContent(new StringReader(getInitializerDocument()));
				DocumentName modelName = getModelName();
				DocumentMetadata docMetadata = new DocumentMetadata(new DocumentName("static_" + modelName.getName()));
				List<MTextFormatException> errors = new ArrayList<>();

				DocumentView view = formatter.formatView(source, docMetadata, errors);

				UpdateBitmapResourceProvider visitor = new UpdateBitmapResourceProvider();
				try
				{
					// Points every bitmap image of the view at the per-thread resolver provider,
					// so images resolve through whatever StaticSectionBitmapResolverProvider.set
					// installed on the rendering thread.
					view.visit(visitor);
				}
				catch (ViewVisitorException ignore)
				{ }

				Document doc = (Document)view.getElement();
				doc.setBitmapResolver(null);

				// Throwing here happens inside the initializer, so the view is not cached and the
				// next call formats again.
				if (!errors.isEmpty())
					throw new FormatterException(prepareFormattingErrorMessage(modelName, errors));

				// Reached only after a clean format, so the dispose listener is tied to a factory
				// that actually produced a view.
				setFactory(factory);

				return view;
			}
		});
	}

	/**
	 * Keeps only the first factory; later factories are ignored until removeListeners clears it.
	 */
	protected synchronized void setFactory(MTextFormatterFactory factory)
	{
		if (mFactory == null)
		{
			mFactory = factory;
			addListeners();
		}
	}

	private void addListeners()
	{
		if (mFactory != null)
		{
			mFactory.addDisposeListener(getDisposeListener());
		}
	}

	synchronized void removeListeners()
	{
		if (mFactory != null)
		{
			mFactory.removeDisposeListener(getDisposeListener());
			mFactory = null;
		}
	}

	/**
	 * Created once and reused so that add and remove pass the same listener instance to the
	 * factory.
	 */
	private MTextFormatterFactory.DisposeListener getDisposeListener()
	{
		if (mDisposeListener == null)
			mDisposeListener = factory -> mRegistry.remove(this);

		return mDisposeListener;
	}

	private static class UpdateBitmapResourceProvider extends GenericViewVisitor
	{

		@Override
		public ViewVisitorResult handleImageStart(ImageView element) throws ViewVisitorException
		{
			updateBitmapImageData(element.getImageData());
			return super.handleImageStart(element);
		}

		private void updateBitmapImageData(ImageData imageData)
		{
			if (imageData instanceof BitmapImageData)
			{
				BitmapImageData data = (BitmapImageData)imageData;
				data.setResolverProvider(StaticSectionBitmapResolverProvider.INSTANCE, false);
			}
		}

		/**
		 * Inline images sit as children of a line, so they are updated here rather than through
		 * handleImageStart.
		 */
		@Override
		public ViewVisitorResult handleLineStart(LineView element) throws ViewVisitorException
		{
			for (int i = 0; i < element.getChildCount(); ++i)
			{
				View v = element.getChild(i);
				if (v instanceof InlineImageView)
				{
					InlineImageView iv = (InlineImageView)v;
					updateBitmapImageData(iv.getImageData());
				}
			}

			return super.handleLineStart(element);
		}
	}

	private String prepareFormattingErrorMessage(DocumentName modelName, List<MTextFormatException> errors)
	{
		StringBuilder msg = new StringBuilder("Formatting errors occurred during formatting of the static model ");
		msg.append(modelName.getFullName());

		for (MTextFormatException error : errors)
		{
			msg.append("\n").append(error.toString());
		}

		return msg.toString();
	}

	/**
	 * Builds a small source text: a .BASE line with the model's project name, then a reference to
	 * the model. getModelName is called first so mModelName is set before toReference is used.
	 */
	private String getInitializerDocument()
	{
		StringBuilder builder = new StringBuilder();

		builder.append(".BASE ");
		builder.append(getModelName().getFolderName().getProjectName());
		builder.append("\n");
		builder.append(mModelName.toReference());

		return builder.toString();
	}

	DocumentName getModelName()
	{
		if (mModelName == null)
			mModelName = DocumentNameUriUtil.fromUri(mURI);
		return mModelName;
	}

	/**
	 * Produces the model URI with backslashes turned into slashes, fixed resourceType and
	 * staticImage parameters and, if the provider chain has a timestamp, its milliseconds as
	 * staticSectionGlobalTs.
	 */
	public static String createStaticModelUri(DocumentName modelName, IResourceProvider resourceProvider)
	{
		Date globalTs = StaticSectionRegistry.getGlobalTimestamp(resourceProvider);
		String globalTsStr = globalTs == null ? "" : URI_PARAM_DELIM + "staticSectionGlobalTs=" + globalTs.getTime();

		return DocumentNameUriUtil.toNormalizedURI(modelName, false).replace("\\", "/") + "?resourceType=MODEL&staticImage=true" + globalTsStr;
	}

	/**
	 * Built once from the view for the non-first pages; the list starts with one empty rectangle
	 * for the first page and the visitor adds one per page break. A visitor exception ends the
	 * walk and the rectangles collected so far are kept.
	 */
	public List<Rectangle> getPageRectangles(final MTextFormatterFactory formatterFactory) throws FormatterException
	{
		LazyInitialized.Initializer<List<Rectangle>, FormatterException> initializer = new LazyInitialized.Initializer<List<Rectangle>, FormatterException>() {
			@Override
			public List<Rectangle> initialize() throws FormatterException
			{
				List<Rectangle> result = new ArrayList<>();
				result.add(new Rectangle());
				try
				{
					getDocumentView(formatterFactory, false).visit(new PageRectanglesVisitor(result));
				}
				catch (ViewVisitorException ignore)
				{	}

				return result;
			}
		};

		return mPageRectangles.get(initializer);
	}

	/**
	 * Never formats; it throws if the requested view was not built yet, or if its formatting
	 * failed.
	 */
	DocumentView needDocumentView(boolean usedOnFirstPage) throws IllegalStateException
	{
		LazyInitialized<DocumentView, FormatterException> documentView = getDocumentViewLazyInitialized(usedOnFirstPage);
		if (documentView.get() == null)
		{
			throw new IllegalStateException("No document view formatted yet for the static model " + mURI);
		}
		return documentView.get();
	}

	private LazyInitialized<DocumentView, FormatterException> getDocumentViewLazyInitialized(boolean usedOnFirstPage)
	{
		if (usedOnFirstPage)
		{
			return mFirstPageDocumentView;
		}
		else
		{
			return mDocumentView;
		}
	}

	/**
	 * Formats both document views if needed.
	 */
	void initializeDocumentView(MTextFormatterFactory formatterFactory) throws FormatterException
	{
		getDocumentView(formatterFactory, false);
		getDocumentView(formatterFactory, true);
	}

	public String getURI()
	{
		return mURI;
	}
	
	public Date getGlobalTimestamp()
	{
		return mGlobalTimestamp;
	}

	public String getDestination()
	{
		return mDestination;
	}
}
