/*
 * Holds one referenced MText model, identified by its URI and destination. It lazily formats that
 * model into two DocumentViews, one for the first page and one for later pages, and derives a list
 * of page rectangles from the later-pages view. Each value is computed once under a lock by
 * LazyInitialized; getDocumentView and getPageRectangles trigger the formatting, while
 * needDocumentView only reads it, so initializeDocumentView or getDocumentView must have run
 * first. After the first successful format, the section registers a dispose listener on the
 * factory that removes it from its registry. createStaticModelUri builds the URI that marks a
 * model reference as a static section image.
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
 * Represents an MText document that can be inserted in parts or as a whole into another MText
 * document.
 *
 */
public class StaticSection
{
    /**
     * Denotes the URI parameter prefix under which the target name is given.
     */
    public static final String URI_PARAM_TARGET = "&target=";
    /**
     * getTarget uses this to find where the target value ends.
     */
    public static final String URI_PARAM_DELIM = "&";

    /**
     * An inner class that finds the X/Y-rectangles for the pages of the static section (paged only
     * for viewports).
     */
    private static final class PageRectanglesVisitor extends GenericViewVisitor
    {
        /**
         * Counts how deeply the visitor is nested in non-document views; only views inside at
         * least one such view are measured.
         */
        private int mViewportLevel;
        /**
         * Holds the absolute bottom of the last page break and is passed to calculateViewRect for
         * views after that break.
         */
        private int mPageOffset;

        /**
         * Holds one rectangle per page, with the last element as the current page. The caller
         * seeds one empty rectangle, and each page break appends another.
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
            if (!(view instanceof DocumentView))
            {
                if (mViewportLevel > 0)
                {
                    Rectangle rect = IFBuilder.calculateViewRect(view, mViewportLevel, mPageOffset);
                    Rectangle currentPageRect = mPageRectangles.get(mPageRectangles.size() - 1);

                    // A zero coordinate is treated as unset, so the first view's position replaces
                    // it; otherwise the box grows leftwards. For example, x=100, width=50 and
                    // rect.x=80 give x=80, width=70.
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
                    // This extends the right edge. For example, x=80 and width=70 (right edge 150)
                    // with a view ending at 200 give width=120.
                    if (currentPageRect.width == 0 || (currentPageRect.x + currentPageRect.width < rect.x + rect.width))
                        currentPageRect.width = (rect.x + rect.width) - currentPageRect.x;
                    if (currentPageRect.height == 0 || (currentPageRect.y + currentPageRect.height < rect.y + rect.height))
                        currentPageRect.height = (rect.y + rect.height) - currentPageRect.y;
                }

                // The level is raised after measuring, so the outermost non-document view itself
                // never contributes.
                mViewportLevel++;
            }

            return super.handleViewStart(view, viewType);
        }

        @Override
        public ViewVisitorResult handleViewEnd(FormattedView view, ViewType viewType) throws ViewVisitorException
        {
            // This mirrors handleViewStart so the level returns to its earlier value after each
            // view.
            if (!(view instanceof DocumentView))
                mViewportLevel--;

            return super.handleViewEnd(view, viewType);
        }

        @Override
        public ViewVisitorResult handlePageBreakEnd(PageBreakView element, ViewVisitorResult currentResult)
                throws ViewVisitorException
        {
            // The new empty rectangle becomes the current page for every view after this break.
            mPageRectangles.add(new Rectangle());
            mPageOffset = element.getAbsBottom();
            return super.handlePageBreakEnd(element, currentResult);
        }
    }

    /**
     * Computes a value at most once, using double-checked locking; the volatile flag publishes
     * mValue to other threads. If the initializer throws, the flag stays false and a later call
     * tries again.
     */
    private static class LazyInitialized<T, E extends Exception>
    {
        private interface Initializer<T, E extends Exception>
        {
            public T initialize() throws E;
        }

        private final Lock mLock = new ReentrantLock();
        private T mValue;
        private volatile boolean mInitialized;
        /**
         * get() uses this to tell the expected initialization exception apart from anything else.
         */
        private final Class<E> mInitializationExceptionClass;

        LazyInitialized(Class<E> initializationExceptionClass)
        {
            this.mInitializationExceptionClass = initializationExceptionClass;
        }

        public T get(Initializer<T, E> initializer) throws E
        {
            if (!mInitialized)
            {
                mLock.lock();
                try
                {
                    if (!mInitialized)
                    {
                        // A null initializer makes the call read-only: it returns null while the
                        // value is unset and never initializes it.
                        if (initializer != null)
                        {
                            mValue = initializer.initialize();
                            // The flag is set only after initialize returns, so a thrown exception
                            // leaves the holder unset.
                            mInitialized = true;
                        }
                        else
                        {
                            return null;
                        }
                    }
                }
                finally
                {
                    mLock.unlock();
                }
            }

            return mValue;
        }

        public T get()
        {
            try
            {
                // With a null initializer nothing is run, so the catch below only covers the
                // declared throws E.
                return get(null);
            }
            catch (Exception exc)
            {
                if (mInitializationExceptionClass.isInstance(exc))
                {
                    return null;
                }
                else
                {
                    // Should not happen.
                    throw new IllegalStateException(exc);
                }
            }
        }
    }

    private final StaticSectionRegistry mRegistry;

    /**
     * The URI of the document
     */
    private final String mURI;

    private final String mDestination;

    /**
     * This view is for pages other than the first and is formatted with the first space-before
     * ignored.
     */
    private final LazyInitialized<DocumentView, FormatterException> mDocumentView = new LazyInitialized<>(FormatterException.class);

    /**
     * This view is for the first page and keeps the first space-before.
     */
    private LazyInitialized<DocumentView, FormatterException> mFirstPageDocumentView = new LazyInitialized<>(FormatterException.class);

    /**
     * Parsed from mURI on the first call to getModelName and reused afterwards.
     */
    private DocumentName mModelName;

    /**
     * Computed from the later-pages view, never from the first-page variant.
     */
    private final LazyInitialized<List<Rectangle>, FormatterException> mPageRectangles = new LazyInitialized<>(FormatterException.class);

    /**
     * Keeps only the first factory that formatted successfully; the dispose listener is registered
     * with it.
     */
    private MTextFormatterFactory mFactory;

    private final Date mGlobalTimestamp;

    /**
     * Creates and initializes the static document.
     *
     * @param registry The registry to which the document belongs.
     * @param destination The destination to which to format the document, may be null.
     * @param uri The URI of the document.
     */
    StaticSection(StaticSectionRegistry registry, String uri, String destination, Date globalTimestamp)
    {
        mRegistry = registry;
        mURI = uri;
        mDestination = destination;

        mGlobalTimestamp = globalTimestamp;
    }

    public DocumentView getDocumentView(final MTextFormatterFactory factory, final boolean usedOnFirstPage)
            throws FormatterException
    {
        LazyInitialized<DocumentView, FormatterException> documentView = getDocumentViewLazyInitialized(usedOnFirstPage);

        return documentView.get(new LazyInitialized.Initializer<DocumentView, FormatterException>()
        {
            @Override
            public DocumentView initialize() throws FormatterException
            {
                MTextFormatter formatter = factory.newFormatter(mRegistry.getUserInformation(), mDestination);
                formatter.setResolveStaticSections(true);
                // On later pages the leading space-before is dropped, while the first-page view
                // keeps it.
                formatter.setIgnoreFirstSpaceBefore(!usedOnFirstPage);

                // The source is a small generated document that references the model; see
                // getInitializerDocument.
                SourceContent source = new SourceContent(new StringReader(getInitializerDocument()));
                DocumentName modelName = getModelName();
                // For example, a model named "Letter" is formatted under the name "static_Letter".
                DocumentMetadata docMetadata = new DocumentMetadata(new DocumentName("static_"
                    + modelName.getName()));

                List<MTextFormatException> errors = new ArrayList<MTextFormatException>();

                DocumentView view = formatter.formatView(source, docMetadata, errors);

                // Update resolver provider of bitmap image data in order to support embedded
                // resources in these data.
                UpdateBitmapResourceProvider visitor = new UpdateBitmapResourceProvider();
                try
                {
                    // Block and inline bitmaps get StaticSectionBitmapResolverProvider, so
                    // resources embedded in them resolve for this section.
                    view.visit(visitor);
                }
                catch (ViewVisitorException e)
                {
                    // Method never raises this exception;
                }

                // The static sections must not use the same bitmap resolver as the
                // model containing the reference to the static model.
                Document doc = (Document) view.getElement();
                doc.setBitmapResolver(null);
                // Any formatting error fails initialization, so nothing is cached and no listener
                // is added; the next call formats again.
                if (!errors.isEmpty())
                    throw new FormatterException(prepareFormattingErrorMessage(modelName, errors));

                // The dispose listener is registered only after a successful format.
                setFactory(factory);

                return view;
            }
        });
    }

    /**
     * Only the first factory is kept; later ones are ignored until removeListeners clears it.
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

    /**
     * Removes the listener from the stored factory and clears it, so a later setFactory can
     * register with a new factory.
     */
    synchronized void removeListeners()
    {
        if (mFactory != null)
        {
            mFactory.removeDisposeListener(getDisposeListener());
            mFactory = null;
        }
    }

    private MTextFormatterFactory.DisposeListener mDisposeListener;

    /**
     * The same listener instance is always returned, which lets removeDisposeListener find the one
     * that was added. It is called only from synchronized methods.
     */
    private MTextFormatterFactory.DisposeListener getDisposeListener()
    {
        if (mDisposeListener == null)
        {
            // When the factory is disposed, this section removes itself from its registry.
            mDisposeListener = factory -> mRegistry.remove(StaticSection.this);
        }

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
                ((BitmapImageData) imageData).setResolverProvider(StaticSectionBitmapResolverProvider.INSTANCE, false);
            }
        }

        @Override
        public ViewVisitorResult handleLineStart(LineView element) throws ViewVisitorException
        {
            // Inline images are children of lines rather than image views, so they are updated
            // here.
            for (int i = 0; i < element.getChildCount(); i++)
            {
                View child = element.getChild(i);
                if (child instanceof InlineImageView)
                {
                    updateBitmapImageData(((InlineImageView) child).getImageData());
                }
            }
            return super.handleLineStart(element);
        }
    }

    private String prepareFormattingErrorMessage(DocumentName modelName, List<MTextFormatException> errors)
    {
        // The message consists of a header with the model's full name, followed by one line per
        // error.
        StringBuilder msg = new StringBuilder("Formatting errors occurred during formatting of the static model ");
        msg.append(modelName.getFullName());

        for (MTextFormatException error : errors)
        {
            msg.append("\n");
            msg.append(error.toString());
        }

        return msg.toString();
    }

    private String getInitializerDocument()
    {
        StringBuilder builder = new StringBuilder();
        // The result is ".BASE <project>", a newline, then the model reference. getModelName runs
        // first, so mModelName is set before it is read directly below.
        builder.append(".BASE ");
        builder.append(getModelName().getFolderName().getProjectName());
        builder.append("\n");
        builder.append(mModelName.toReference());

        return builder.toString();
    }

    DocumentName getModelName()
    {
        if (mModelName == null)
        {
            mModelName = DocumentNameUriUtil.fromUri(mURI);
        }
        return mModelName;
    }

    public static String createStaticModelUri(DocumentName modelName, IResourceProvider resourceProvider)
    {
        Date globalTs = StaticSectionRegistry.getGlobalTimestamp(resourceProvider);
        // For example, a global timestamp of 1000 appends "&staticSectionGlobalTs=1000"; without a
        // timestamp nothing is appended.
        String globalTsStr = (globalTs == null ? "" : "&staticSectionGlobalTs=" + globalTs.getTime()); //$NON-NLS-1$
        // Backslashes become slashes, and "staticImage=true" is the marker that
        // ImagePreloaderStaticSection.isStaticSectionImage looks for.
        return DocumentNameUriUtil.toNormalizedURI(modelName, false).replace("\\", "/") + "?resourceType=MODEL"
            + "&staticImage=true"
            + globalTsStr;
    }

    public List<Rectangle> getPageRectangles(final MTextFormatterFactory formatterFactory) throws FormatterException
    {
        LazyInitialized.Initializer<List<Rectangle>, FormatterException> initializer = new LazyInitialized.Initializer<List<Rectangle>, FormatterException>()
        {
            @Override
            public List<Rectangle> initialize() throws FormatterException
            {
                List<Rectangle> result = new ArrayList<Rectangle>();
                // The list is seeded with the first page's rectangle; each page break adds one
                // more.
                result.add(new Rectangle());

                try
                {
                    // This formats the later-pages view if it is not yet formatted, so rectangles
                    // always describe that variant.
                    getDocumentView(formatterFactory, false).visit(new PageRectanglesVisitor(result));
                }
                catch (ViewVisitorException exc)
                {
                    // Executed methods don't throw it.
                }

                return result;
            }
        };

        List<Rectangle> pageRectangles = mPageRectangles.get(initializer);
        return pageRectangles;
    }

    /**
     * Read-only: this never formats, and it throws when the view was never formatted or its
     * formatting failed.
     */
    DocumentView needDocumentView(boolean usedOnFirstPage) throws IllegalStateException
    {
        LazyInitialized<DocumentView, FormatterException> documentView = getDocumentViewLazyInitialized(usedOnFirstPage);

        if (documentView.get() == null)
            throw new IllegalStateException("No document view formatted yet for the static model " + mURI);

        return documentView.get();
    }

    private LazyInitialized<DocumentView, FormatterException> getDocumentViewLazyInitialized(boolean usedOnFirstPage)
    {
        if (usedOnFirstPage)
            return mFirstPageDocumentView;

        return mDocumentView;
    }

    void initializeDocumentView(MTextFormatterFactory formatterFactory) throws FormatterException
    {
        // Formats both variants; if the first fails, the exception propagates and the first-page
        // view stays unformatted.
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
