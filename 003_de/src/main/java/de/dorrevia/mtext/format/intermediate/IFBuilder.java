/*
 * Turns a formatted document view tree into Apache FOP intermediate-format calls. A
 * DocumentHandlerViewVisitor walks the views and wraps each one in a ViewInfo. Top-level infos are
 * collected as page elements. At every page break and at the document end, makePage opens a page
 * on the document handler, paints the collected elements layer by layer with a PainterViewVisitor,
 * and closes the page. A separate StructureTreeViewVisitor builds an XSL-FO style DOM structure
 * tree and registers the objects it tags in a pointer registry. The painter side later looks up
 * those pointers and sets them on the IF context, and only finds any if the structure pass has
 * created the registry. Static sections named by lines are formatted on their own and placed as
 * page-sized images, driving page production through shared position and page fields.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.AbstractDocumentSection;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.Note;
import de.dorrevia.mtext.editor.model.NoteInstance;
import de.dorrevia.mtext.editor.model.NoteType;
import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.OutputControlValidity;
import de.dorrevia.mtext.editor.model.PageNumberProvider;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.ResolvedParagraphProperties;
import de.dorrevia.mtext.editor.model.Table;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.TableRow;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.view.CharacterBulletView;
import de.dorrevia.mtext.editor.view.DocumentSectionView;
import de.dorrevia.mtext.editor.view.DocumentView;
import de.dorrevia.mtext.editor.view.FormFieldContentView;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.GenericViewVisitor;
import de.dorrevia.mtext.editor.view.GlyphView;
import de.dorrevia.mtext.editor.view.GraphicsBulletView;
import de.dorrevia.mtext.editor.view.HandlerViewVisitor;
import de.dorrevia.mtext.editor.view.HeaderInstanceView;
import de.dorrevia.mtext.editor.view.IImageView;
import de.dorrevia.mtext.editor.view.ImageView;
import de.dorrevia.mtext.editor.view.LineView;
import de.dorrevia.mtext.editor.view.NoteInstanceView;
import de.dorrevia.mtext.editor.view.NoteLabelView;
import de.dorrevia.mtext.editor.view.NoteReferenceView;
import de.dorrevia.mtext.editor.view.PageBreakView;
import de.dorrevia.mtext.editor.view.ParagraphView;
import de.dorrevia.mtext.editor.view.TabView;
import de.dorrevia.mtext.editor.view.TableCellView;
import de.dorrevia.mtext.editor.view.TableRowView;
import de.dorrevia.mtext.editor.view.TableView;
import de.dorrevia.mtext.editor.view.View;
import de.dorrevia.mtext.editor.view.ViewVisitor;
import de.dorrevia.mtext.editor.view.ViewVisitorException;
import de.dorrevia.mtext.editor.view.ViewVisitorResult;
import de.dorrevia.mtext.editor.view.WatermarkInstanceView;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.FormatterException;
import de.dorrevia.mtext.format.MTextFormatterFactory;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.format.extensions.attachments.AttachmentsExtension;
import de.dorrevia.mtext.format.extensions.docinfo.DocInfoObj;
import de.dorrevia.mtext.format.extensions.js.FormObj;
import de.dorrevia.mtext.format.extensions.keys.KeyInfoObj;
import de.dorrevia.mtext.format.extensions.output.OutputControlExtensionAttachment;
import de.dorrevia.mtext.format.statics.StaticSection;
import de.dorrevia.mtext.format.statics.StaticSectionRegistry;
import de.dorrevia.mtext.format.util.BulletTypeUtil;
import de.dorrevia.mtext.format.util.BulletTypeUtil.BulletList;
import de.dorrevia.mtext.format.util.UnitConvert;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.dom.DOMUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.fop.accessibility.StructureTree;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.afp.extensions.AFPExtensionAttachment;
import org.apache.fop.render.afp.extensions.AFPInvokeMediumMap;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFFlushBordersPainter;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.intermediate.extensions.Hyperlink;
import org.apache.fop.render.intermediate.util.DelegatingIFDocumentHandler;
import org.apache.fop.util.XMLUtil;
import org.w3c.dom.Node;

/**
 * Serves as the PageNumberProvider that the document consults while a page header is built, and as
 * the IFBuilderFacade through which view type handlers reach the painter, the current painter
 * visitor and the structure pointers.
 */
@SuppressWarnings("checkstyle:JavadocType")
public class IFBuilder implements PageNumberProvider, IFBuilderFacade {

    /**
     * Receives every document, page and extension call; the delegating chain behind it is only
     * inspected in the constructor.
     */
    private final IFDocumentHandler mDocumentHandler;
    /**
     * Replaced by startPageContent on each started page; it is null until the first page has
     * started.
     */
    private IFPainter mPainter;
    /**
     * Non-null only while generatePageContent runs, so handlers that ask for it outside page
     * painting get null.
     */
    private PainterViewVisitor mCurrentPainterViewVisitor;
    /**
     * Holds the top-level view infos and static section infos for the page being built, grouped by
     * render layer; it is emptied after each page is painted or skipped.
     */
    private final PageElementList<PageElement> mPageElements = new PageElementList<>();
    /** Info of the view currently visited. */
    public ViewInfo mCurrentViewInfo;
    /**
     * Lets endPage close only a page that startPage actually opened, so skipped pages produce no
     * end calls.
     */
    private boolean mPageStarted;
    /**
     * Page number and position handed in by the four-argument makePage and reported back through
     * getPageNumber and getPagePosition while startPage runs.
     */
    private int mPageNumber;
    private PageNumberProvider.PagePosition mPagePosition;
    /**
     * Incremented for every started page; added to mInitialPageIndex it gives the IF page index.
     */
    private int mPageCount;
    private DocumentSection mCurrentSection;
    /**
     * Created by StructureTreeViewVisitor at document start; while it is null every pointer lookup
     * on the painting side is skipped.
     */
    private PtrRegistry mPtrReg = null;
    private StructureTree mStrucTree;
    /**
     * Set at each page break from the break view; while true the next started page takes its
     * output control from mEmptyBackPageSection and widens the page key range by one position.
     */
    private boolean mEmptyBackPage = false;
    /**
     * Top-level section that gives page size, medium map and output control for the next started
     * page.
     */
    private DocumentSection mPageStartSection;
    private DocumentSection mEmptyBackPageSection;
    /**
     * Section whose output control is valid for the current page only; startPage uses it in
     * preference to the page start section and then clears it, so it affects exactly one content
     * page.
     */
    private DocumentSection mCurrentOutputControlSection;
    /** Offset to be applied to the displayed content of a page. */
    public int mPageOffset;
    /**
     * Depth of painter groups currently open; zero means view coordinates are taken as absolute
     * and shifted by mPageOffset.
     */
    private int mViewportLevel;
    /** The position in the document where the current page starts. */
    public int mPageStartPosition = 0;
    /** The position in the document where the current page ends. */
    public int mPageEndPosition = 0;
    /**
     * Taken from the innermost serializer when one is found behind the delegating handlers;
     * otherwise always on.
     */
    private boolean mMetricsCorrectionEnabled;
    private final FOUserAgent mUserAgent;
    /**
     * Size for the page being started, in view units; it is taken over from mNextPageSizeOverride
     * when makePage runs, so an override announced by a break applies to the page after that
     * break.
     */
    private Point mPageSizeOverride;
    private Point mNextPageSizeOverride;
    private MTextFormatterFactory mFormatterFactory;
    private String mDestination;
    /**
     * Start and end offsets in the static section's own document for its last page, and the host
     * page end saved before the static pages were made; startPage uses the first two once and
     * restores the third.
     */
    private int mLastStaticSectionPageStartPosition;
    private int mLastStaticSectionEndPosition;
    private int mSavedPageEndPosition;
    /**
     * Zero-based index of the first page; only a value of zero makes the builder emit the document
     * header.
     */
    private int mInitialPageIndex;
    /**
     * Pages outside this range are counted but not emitted; null means every page is emitted.
     */
    private PageRange mRequestedPage;
    private int mCurrentPage;
    /**
     * True when the user agent asks for accessibility or a structure tree; it gates every
     * structure pointer lookup.
     */
    private boolean mProduceStructureTree;
    private AttachmentsExtension mAttachments;
    /**
     * Set after each content page starts and cleared whenever the page start section changes, so
     * the first page of a section keeps page-related output control settings and later pages of
     * the same section reset them.
     */
    private boolean mNeedResetPageRelatedSettings;
    /**
     * Set through onDrawBorderRect while a layer is painted and read after the layer to decide
     * whether borders must be flushed before the next layer.
     */
    private boolean mLayerHasBorders;

    /**
     * Constructs a new IF builder instance.
     *
     * @param userAgent user agent to report errors to
     * @param documentHandler document layout handler of the intermediate format
     * @param initialPageIndex initial (zero based) page index
     * @param requestedPage page to produce
     * @param formatterFactory used to get a formatter which can handle static sections
     * @param destination destination of the produced document
     */
    public IFBuilder(
            final FOUserAgent userAgent,
            final IFDocumentHandler documentHandler,
            final int initialPageIndex,
            final PageRange requestedPage,
            final MTextFormatterFactory formatterFactory, final String destination, StructureTree structureTree) {
        // Keeps the arguments; the structure tree passed in is filled only when
        // StructureTreeViewVisitor finishes the document.
        mUserAgent = userAgent;
        mDocumentHandler = documentHandler;
        mInitialPageIndex = initialPageIndex;
        // enable metrics correction if IFSerializer is present and not disabled
        IFDocumentHandler handler = documentHandler;
        while (handler instanceof DelegatingIFDocumentHandler
                && handler != ((DelegatingIFDocumentHandler) handler).getDelegateHandler()) {
            handler = ((DelegatingIFDocumentHandler) handler).getDelegateHandler();
        }
        // For example, a chain ending in an MTextIFSerializer with correction disabled yields
        // false, while a chain ending in any other handler yields true.
        mMetricsCorrectionEnabled = handler instanceof MTextIFSerializer
                ? ((MTextIFSerializer) handler).isMetricsCorrectionEnabled() : true;
        mRequestedPage = requestedPage;
        mFormatterFactory = formatterFactory;
        mDestination = destination;
        mStrucTree = structureTree;
        mProduceStructureTree =
                userAgent.isAccessibilityEnabled()
                        || userAgent.isProduceStructureTree();

    }

    /**
     * Generate the final layout from the given document view.
     *
     * @param documentView document view to process
     * @throws ViewVisitorException in case of an error
     */
    public void build(final DocumentView documentView) throws ViewVisitorException {
        // Page production happens inside the visitor callbacks, so by the time this returns every
        // page including the last has been emitted and the page sequence ended.
        documentView.visit(new DocumentHandlerViewVisitor());
    }

    /**
     * Get the view visitor to use for the FOP IF to generate an output document.
     * <p>
     * The visitor will call the IF document handler to perform the IF document creation.
     *
     * @return the view visitor
     */
    public ViewVisitor getViewVisitor() {
        // Each call creates a new visitor, but page counters, positions and page elements live in
        // the builder, so visitors from separate calls share them.
        return new DocumentHandlerViewVisitor();
    }

    /**
     * Get the view visitor to use for the FOP IF structure tree.
     *
     * @return the view visitor
     */
    public ViewVisitor getTreeViewVisitor() {
        // Its document start creates the pointer registry, so it has to visit before painting if
        // painted content is to carry structure pointers.
        return new StructureTreeViewVisitor();
    }

    /**
     * Get the number of pages produced.
     *
     * @return the number of pages
     */
    public int getPageCount() {
        return mPageCount;
    }

    /**
     * Opens one IF page: size, medium map, output control and page-scoped keys go into the page
     * header, then the content painter is obtained. For example, with mInitialPageIndex 4 and
     * mPageCount 0 the page gets index 4, label "5", and mPageCount becomes 1.
     */
    private void startPage() throws IFException {
        int pageIndex = mInitialPageIndex + mPageCount++;
        Document document = mPageStartSection.getDocument();
        PageNumberProvider pageNumberProvider = document.getPageNumberProvider();
        // Installs this builder as the document's page number provider so page-dependent lookups
        // during the header see this page's number and position; the finally block puts the
        // previous provider back even when the handler throws.
        try {
            document.setPageNumberProvider(this);

            // The override is a point in view units whose x and y are width and height; both paths
            // are converted to area units before the handler sees them.
            int pageWidth = UnitConvert.viewLengthToArea(mPageSizeOverride != null ? (int) mPageSizeOverride.getX()
                    : mPageStartSection.getPhysicalPageWidth());
            int pageHeight = UnitConvert.viewLengthToArea(mPageSizeOverride != null ? (int) mPageSizeOverride.getY()
                    : mPageStartSection.getPhysicalPageHeight());
            String pageSizeName = mPageStartSection
                    .getPageSize()
                    .getName();
            mDocumentHandler.startPage(
                    pageIndex,
                    Integer.toString(pageIndex + 1),
                    pageSizeName,
                    new Dimension(pageWidth, pageHeight));
            mDocumentHandler.startPageHeader();

            // On a content page the start section is remembered for a following empty back page,
            // and its medium map, if any, is sent as an AFP extension before the output control.
            if (!mEmptyBackPage) {
                mEmptyBackPageSection = mPageStartSection;
                String mediumMapName = mPageStartSection.getMediumMap();
                if (mediumMapName != null) {
                    AFPExtensionAttachment mediumMap = new AFPInvokeMediumMap();
                    mediumMap.setName(mediumMapName);
                    mDocumentHandler.handleExtensionObject(mediumMap);
                }

                // A section whose output control is valid only for the current page wins over the
                // page start section.
                OutputControl outputControl = null;
                if (mCurrentOutputControlSection != null) {
                    outputControl = mCurrentOutputControlSection.getOutputControl();
                } else {
                    outputControl = mPageStartSection.getOutputControl();
                }
                // Page-related settings are reset only from the second page of a section onward;
                // an empty output control sends no extension at all.
                if (outputControl != null && mNeedResetPageRelatedSettings) {
                    outputControl.resetPageRelatedSettings();
                }
                if (outputControl != null && !outputControl.isEmpty()) {
                    mDocumentHandler.handleExtensionObject(new OutputControlExtensionAttachment(outputControl));
                }
                // Cleared here so the current-page output control never reaches a second page.
                mCurrentOutputControlSection = null;
            } else {
                // An empty back page repeats the output control of the content section remembered
                // before it, not that of the section now current.
                OutputControl outputControl = mEmptyBackPageSection.getOutputControl();
                if (outputControl != null && mNeedResetPageRelatedSettings) {
                    outputControl.resetPageRelatedSettings();
                }
                if (outputControl != null && !outputControl.isEmpty()) {
                    mDocumentHandler.handleExtensionObject(new OutputControlExtensionAttachment(outputControl));
                }
            }

            // Chooses the document range whose page-scoped keys belong to this page.
            int pageStartPosition = mPageStartPosition;
            int pageEndPosition;
            // Right after a static section page, its own offsets are used once and the host end
            // position saved before the static pages is put back. For example, static end 80 and
            // saved host end 500 query keys from the static start to 80 and restore
            // mPageEndPosition to 500.
            if (mLastStaticSectionEndPosition > 0) {
                pageEndPosition = mLastStaticSectionEndPosition;
                pageStartPosition = mLastStaticSectionPageStartPosition;
                mLastStaticSectionEndPosition = 0;
                mPageEndPosition = mSavedPageEndPosition;
            } else {
                pageEndPosition = mPageEndPosition;

                // An empty back page widens the range by one, so an end of 120 queries up to 121.
                if (mEmptyBackPage) {
                    pageEndPosition += 1;
                }
            }

            // Keys are resolved while this builder is the page number provider, so page-dependent
            // values reflect this page.
            Iterable<KeyValuePair> keys = document.getKeys(
                    KeyValuePair.KeyScope.PAGE, pageStartPosition, pageEndPosition, mEmptyBackPage);
            mDocumentHandler.handleExtensionObject(new KeyInfoObj(keys));

            // The header must be closed before startPageContent returns the painter that
            // generatePageContent uses.
            mDocumentHandler.endPageHeader();
            mPainter = mDocumentHandler.startPageContent();
            mPageStarted = true;
            // After a content page, the flag asks later pages to reset page-related settings, and
            // the page start section moves to the section now current. If that section differs,
            // setPageStartSection clears the flag again; if it is the same section, the flag stays
            // set.
            if (!mEmptyBackPage) {
                mNeedResetPageRelatedSettings = true;
                setPageStartSection(mCurrentSection);
            }
        } finally {
            document.setPageNumberProvider(pageNumberProvider);
        }
    }

    /**
     * Changing the section clears the reset flag, so the first page of a new section keeps its
     * page-related settings; passing the same section changes nothing.
     */
    private void setPageStartSection(DocumentSection section) {
        if (mPageStartSection != section) {
            mPageStartSection = section;
            mNeedResetPageRelatedSettings = false;
        }
    }

    /**
     * Safe to call when no page was opened, as on a page skipped by the requested range.
     */
    private void endPage() throws IFException {
        if (mPageStarted) {
            mDocumentHandler.endPageContent();
            mDocumentHandler.endPage();
            mPageStarted = false;
        }
    }

    /**
     * Called from painting code when a border rectangle is drawn; generatePageContent resets it
     * per layer.
     */
    @Override
    public void onDrawBorderRect() {
        mLayerHasBorders = true;
    }

    /**
     * Paints the collected elements twice over layers 0 to 3: a background pass, then a content
     * pass. Elements are disposed after the content pass, and the list is cleared at the end, even
     * on failure.
     */
    private void generatePageContent() throws ViewVisitorException {
        mCurrentPainterViewVisitor = new PainterViewVisitor();
        try {
            // Background pass: view infos paint their backgrounds, and static section pages are
            // drawn here only, as whole-page images.
            mCurrentPainterViewVisitor.setRenderBackground(true);
            for (int i = 0; i <= 3; ++i) {
                mCurrentPainterViewVisitor.setRenderLayer(i);
                for (PageElement pageElement : mPageElements.layer(i)) {
                    if (pageElement.isDisposed()) {
                        continue;
                    }
                     if (pageElement instanceof ViewInfo) {
                        ((ViewInfo) pageElement).visit(mCurrentPainterViewVisitor);
                    } else if (pageElement instanceof StaticSectionInfo) {
                        try {
                            handleStaticSection(((StaticSectionInfo) pageElement).getURI());
                        } catch (IFException e) {
                            throw new ViewVisitorException(e);
                        }
                    }
                }
            }
    
            // Content pass: views are painted in foreground mode, and borders reported in one
            // layer are flushed before the first live element of the next layer is painted.
            boolean prevLayerHasBorders;
            mCurrentPainterViewVisitor.setRenderBackground(false);
            prevLayerHasBorders = false;
            // draw page content
            for (int i = 0; i <= 3; ++i) {
                // The flag collects borders drawn by this layer only; at the end of the layer it
                // becomes prevLayerHasBorders for the next one.
                mLayerHasBorders = false;
                mCurrentPainterViewVisitor.setRenderLayer(i);
                for (PageElement pageElement : mPageElements.layer(i)) {
                    if (pageElement.isDisposed()) {
                        continue;
                    }
                    // The flush happens at most once per layer boundary and only on painters that
                    // support flushing borders; on other painters the flag is just cleared.
                    if (prevLayerHasBorders) {
                        prevLayerHasBorders = false;
                        if (mPainter instanceof IFFlushBordersPainter) {
                            try {
                                ((IFFlushBordersPainter) mPainter).flushBorders();
                            } catch (IFException e) {
                                throw new ViewVisitorException(e);
                            }
                        }
                    }
                    if (pageElement instanceof ViewInfo) {
                        ((ViewInfo) pageElement).visit(mCurrentPainterViewVisitor);
                    }
                    // Every element, static section infos included, is disposed once painted, so a
                    // later pass skips it.
                    pageElement.dispose();
                }
                prevLayerHasBorders = mLayerHasBorders;
            }
        } finally {
            // Resetting the visitor makes getCurrentPainterViewVisitor return null outside
            // painting.
            mCurrentPainterViewVisitor = null;
            mPageElements.clear(); // just in case we missed one
        }
    }

    /**
     * Counts every page, but emits only those inside the requested range. For a skipped page it
     * still performs the section bookkeeping startPage would do and drops the collected elements.
     * For example, with only page 3 requested, pages 1 and 2 are counted and discarded, and page 3
     * is emitted.
     */
    private void makePage() throws IFException, ViewVisitorException {
        mCurrentPage++;
        if (mRequestedPage != null  && !mRequestedPage.isValid(mCurrentPage)) {
            if (!mEmptyBackPage) {
                mEmptyBackPageSection = mPageStartSection;
                setPageStartSection(mCurrentSection);
            }
            mPageElements.clear();
            return;
        }
        startPage();
        generatePageContent();
        endPage();
    }

    /**
     * Calculate the IF rectangle of a view.
     *
     * @param view view to calculate the rectangle for
     * @return the rectangle calculated for the view
     */
    @Override
    public Rectangle calculateViewRec(final FormattedView view) {
        // Uses the builder's current nesting depth and page offset, so the result depends on how
        // many painter groups are open.
        return calculateViewRect(view, mViewportLevel, mPageOffset);
    }

    /**
     * Static method, to calculate the IF rectangle of a view.
     * In general, it has to know the mViewportLevel and mPageOffset
     * of the IFBuilder instance.
     *
     * @param view view to calculate the rectangle for
     * @param viewportLevel as given by the current IFBuilder instance
     * @param pageOffset as given by the current IFBuilder instance
     * @return the rectangle calculated for the view
     */
    public static Rectangle calculateViewRect(final FormattedView view, final int viewportLevel, final int pageOffset) {
        // Inside a group the parent's translation is already applied, so relative coordinates are
        // used. At top level, absolute coordinates are shifted up by the page offset. For example,
        // an absolute top of 30000 view units with a page offset of 28000 becomes the area
        // equivalent of 2000.
        int left;
        int top;
        if (viewportLevel > 0) {
            left = UnitConvert.viewLengthToArea(view.getRelLeft());
            top = UnitConvert.viewLengthToArea(view.getRelTop());
        } else {
            left = UnitConvert.viewLengthToArea(view.getAbsLeft());
            top = UnitConvert.viewLengthToArea(view.getAbsTop())
                    - UnitConvert.viewLengthToArea(pageOffset);
        }
        int width = UnitConvert.viewLengthToArea(view.getWidth());
        int height;
        // Images take their height from the image itself, not from the view box.
        if (view instanceof ImageView) {
            height = UnitConvert.viewLengthToArea(((ImageView) view).getImageHeight());
        } else {
            height = UnitConvert.viewLengthToArea(view.getHeight());
        }

        return new Rectangle(left, top, width, height);
    }

    /**
     * Structure Tree building through visiting the MText document view tree.
     */
    class StructureTreeViewVisitor extends HandlerViewVisitor {
        /**
         * Note nodes get struct ids made of one of these prefixes plus the note's index;
         * references get "ref" plus the same index.
         */
        private static final String FOOTNOTE_PREFIX = "fn";
        private static final String ENDNOTE_PREFIX = "en";

        private final BookmarkTreeBuilder mBookmarkTreeBuilder = new BookmarkTreeBuilder();

        /**
         * Keeps track of the DOM node that requires close(ending tag) when finishing the current list.
         */
        private Node mListStartNode = null;
        /**
         * Contains the structure tree which has constructed till a given
         * moment when traversing the document view tree.
         */
        public org.w3c.dom.Document mDomDocument = null;
        /**
         * Points to the current node of the constructed structure tree.
         */
        public Node mCurrentDomNode = null;

        /**
         * Column span of the last spanning cell and a countdown of the cell views it still covers;
         * both restart at 1 on every row.
         */
        private int mTableColSpan = 1;
        private int mTableColSpanCounter = 1;

        /**
         * List of the previous paragraph, or null when it was not a list item; isNewList compares
         * against it.
         */
        private BulletList mCurrentBulletList;

        /**
         * Keeps track where header text will be added in the structure tree
         * of the IF document.
         */
        private Node mHeaderFooterNode = null;
        /**
         * Set while a header instance has been seen on the current page and cleared at each page
         * break; while set, paragraphs are tagged even when their start is not shown.
         */
        private boolean mPageContainsHeader = false;
        /**
         * Keeps track where note references will be added in the structure tree
         * of the IF document.
         */
        private Node mNoteStartNode = null;
        /**
         * Contains footnote references for writing the footnotes
         * at the end of a logical document and re-inserting it inside the document tag.
         */
        private Node mFootNoteNodes;

        /**
         * Contains endnote references for writing the endnotes
         * at the end of a document section and re-inserting it inside the corresponding document section tag.
         */
        private Node mEndNoteNodes;
        /**
         * Keeps track where images will be added in the structure tree
         * of the IF document.
         */
        private Node mImageStartNode = null;
        /**
         * Maps a paragraph or table to its DOM node, so a paragraph or table continued on a later
         * page reuses one node instead of getting a second one.
         */
        private HashMap<Element, Node> mElementMap = new HashMap<>();
        /**
         * Maps bullet views and list paragraph views to the DOM node that becomes current again
         * when those views or their lines end.
         */
        private HashMap<FormattedView, Node> mListItemViewMap = new HashMap<>();

        /**
         * Per-table nodes; the header, body and footer maps let a table that continues on another
         * page keep appending to the same sections.
         */
        private HashMap<Table, org.w3c.dom.Element> mTableMap = new HashMap<>();
        private HashMap<Table, org.w3c.dom.Element> mTableHeaderMap = new HashMap<>();
        private HashMap<Table, org.w3c.dom.Element> mTableBodyMap = new HashMap<>();
        private HashMap<Table, org.w3c.dom.Element> mTableFooterMap = new HashMap<>();

        /**
         * Position in this list is a note's index, shared by the note and its references; a note
         * is added by whichever of the note or its reference is visited first.
         */
        private ArrayList<NoteInstanceView> mNoteInstanceViewList = new ArrayList<>();
        private NoteInstanceView mCurrentNoteInstanceView;
        Table mCurrentTable;
        /**
         * Node of the last finished section; footnotes are written behind it.
         */
        private Node mLastSectionDomNode = null;

        /**
         * Set when a body section restarts page numbering at 1; the next page break then writes
         * the pending footnotes.
         */
        private boolean endLogicalDocument = false;

        private org.w3c.dom.Element mCurrentTableHeaderNode = null;
        private org.w3c.dom.Element mCurrentTableFooterNode = null;
        private org.w3c.dom.Element mCurrentTableBodyNode = null;

        /**
         * Set when a table starts while it already has a header or footer node, meaning its rows
         * are being repeated; repeated header rows are then marked Artifact.
         */
        private boolean mTableHeaderArtifact = false;
        private boolean mTableFooterArtifact = false;

        /**
         * Overwrite the {@link GenericViewVisitor#handleViewStart(FormattedView, ViewType)} method to skip
         * views of invisible optional sections, invisible first header or last footer rows, table cells
         * of width 0 and truncated views.
         *
         * @param view     View instance
         * @param viewType type of view
         * @throws ViewVisitorException In case an error occurs during the view visiting.
         */
        @Override
        public ViewVisitorResult handleViewStart(FormattedView view, ViewType viewType) throws ViewVisitorException {
            // Because && binds tighter than ||, the HeaderInstanceView exemption only concerns
            // children of invisible optional sections; hidden first-header or last-footer rows,
            // zero-width cells and truncated views are skipped in every case.
            if (view.getParent() instanceof DocumentSectionView
                    && ((DocumentSectionView) view.getParent()).isInvisibleOptionalSection()
                    && !(view instanceof HeaderInstanceView)
                    || view instanceof TableRowView && ((TableRowView) view).isInvisibleFirstHeaderOrLastFooterRow()
                    || view instanceof TableCellView && ((TableCellView) view).getWidth() == 0
                    || view.isTruncated()) {
                return ViewVisitorResult.SKIP_CHILDREN;
            }
            ViewVisitorResult result = super.handleViewStart(view, viewType);
            return result;
        }

        /**
         * Overwrite the {@link GenericViewVisitor#handleViewEnd(FormattedView, ViewType)} method to skip
         * the same views as in handleViewStart and to restore the DOM node of list items.
         *
         * @param view     View instance
         * @param viewType type of view
         * @throws ViewVisitorException In case an error occurs during the view visiting.
         */
        @Override
        public ViewVisitorResult handleViewEnd(FormattedView view, ViewType viewType) throws ViewVisitorException {
            // Skips the same views as handleViewStart, which got no nodes. For bullet and line
            // views it makes the node recorded for the bullet view, or for the paragraph owning
            // the line, current again.
            if (view.getParent() instanceof DocumentSectionView
                    && ((DocumentSectionView) view.getParent()).isInvisibleOptionalSection()
                    && !(view instanceof HeaderInstanceView)
                    || view instanceof TableRowView && ((TableRowView) view).isInvisibleFirstHeaderOrLastFooterRow()
                    || view instanceof TableCellView && ((TableCellView) view).getWidth() == 0
                    || view.isTruncated()) {
                return ViewVisitorResult.CONTINUE;
            }
            if (view instanceof CharacterBulletView) {
                Node node = mListItemViewMap.get(view);
                if (node != null) {
                    setCurrentDomNode(node);
                }
            } else if (view instanceof LineView) {
                Node node = mListItemViewMap.get(view.getParent());
                if (node != null) {
                    setCurrentDomNode(node);
                }
            }
            ViewVisitorResult result = super.handleViewEnd(view, viewType);
            return result;
        }

        /**
         * Constructor for <code>StructureTreeViewVisitor</code>.
         */
        public StructureTreeViewVisitor() {
            // The line and paragraph handlers get an IFBuilderStructured facade over this visitor
            // instead of the builder, so they add structure entries rather than paint.
            final IFBuilderStructured facade = new IFBuilderStructured(this);
            registerHandler(ViewType.LINE, new LineViewTypeHandler(facade));
            registerHandler(ViewType.PARAGRAPH, new ParagraphViewTypeHandler(facade));
        }

        /**
         * Restores the parent of the paragraph's DOM node as the current node.
         */
        @Override
        public ViewVisitorResult handleParagraphEnd(ParagraphView element, ViewVisitorResult currentResult)
                throws ViewVisitorException {
            // Moves the cursor to the parent of the paragraph's block; for a list item that is the
            // fo:list-item-body.
            Node currentPar = mElementMap.get(element.getParagraph());
            if (currentPar != null) {
                setCurrentDomNode(currentPar.getParentNode());
            }
            return super.handleViewEnd(element, ViewType.PARAGRAPH);
        }

        /**
         * Used to set the flag mPageContainsHeader to true, such that header will be tagged.
         */
        @Override
        public ViewVisitorResult handleHeaderInstanceViewStart(HeaderInstanceView element) throws ViewVisitorException {
            mPageContainsHeader = true;
            return super.handleHeaderInstanceViewStart(element);
        }

        /**
         * Used to set the flag mPageContainsHeader to false, such that header will not be tagged.
         */
        @Override
        public ViewVisitorResult handlePageBreakStart(PageBreakView element) throws ViewVisitorException {
            // A page break ends header tagging for the page and, when a logical document ended in
            // the previous section, writes its footnotes behind that section first.
            mPageContainsHeader = false;
            if (endLogicalDocument) {
                writeNotes(mLastSectionDomNode, mFootNoteNodes);
                endLogicalDocument = false;
            }
            return super.handlePageBreakStart(element);
        }

        // Returns the role of the paragraph.
        private ElementRoleType getRoleForHeaderFooter(ParagraphView element) {
            // Any failure while reading the role yields null, and appendRoleAttribute then adds
            // nothing.
            try {
                return element.getParagraph().getRole();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Depth first, the first child that is neither a note label nor a tab decides: a glyph
         * means false, anything else is searched recursively and its answer returned. Children
         * [label, tab] give true; [label, glyph] give false; a view without children gives true.
         */
        private boolean containOnlyNoteLabel(View view) {
            for (int i = 0; i < view.getChildCount(); i++) {
                View v = view.getChild(i);
                if (v instanceof NoteLabelView || v instanceof TabView) {
                    continue;
                }
                if (v instanceof GlyphView) {
                    return false;
                } else {
                    return containOnlyNoteLabel(v);
                }
            }
            return true;
        }

        /**
         * Used to add structure tags to Header, Footer elements
         * and to the bulleted or numbered list items.
         */
        @Override
        public ViewVisitorResult handleParagraphStart(ParagraphView element) throws ViewVisitorException {
            // A paragraph seen before, for example continued from an earlier page, only moves the
            // cursor back to its existing block.
            Paragraph paragraph = element.getParagraph();
            Node currentPar = mElementMap.get(element.getParagraph());
            if (currentPar != null) {
                setCurrentDomNode(currentPar);
                return super.handleParagraphStart(element);
            }
            // A new block is made only for a visible, non-phantom paragraph that is not in an
            // empty or zero-width table cell and is not a note consisting only of its label.
            if (mPageContainsHeader || element.isShowingParagraphStart()) {
                final View parent = element.getParent();
                final boolean isNoteOnlyWithLabel = parent instanceof NoteInstanceView
                        && containOnlyNoteLabel(element);
                final boolean isEmptyTableCell = parent instanceof TableCellView
                        && (!element.containsText(true) || parent.getWidth() == 0);
                if (!element.isInvisibleParagraph(null)) {
                    if (!element.isPhantom()) {
                        if (!isEmptyTableCell) {
                            if (!isNoteOnlyWithLabel) {
                                // In headers, footers and notes a plain fo:block is used without
                                // list handling; only header and footer blocks carry the
                                // paragraph's role.
                                final boolean headerFooter = mHeaderFooterNode != null;
                                if (headerFooter || mNoteStartNode != null) {
                                    org.w3c.dom.Element block = mDomDocument.createElementNS(
                                            "http://www.w3.org/1999/XSL/Format", "fo:block");
                                    mCurrentDomNode.appendChild(block);
                                    setCurrentDomNode(block);
                                    mElementMap.put(paragraph, block);
                                    if (headerFooter) {
                                        appendRoleAttribute(getRoleForHeaderFooter(element), block);
                                    }
                                } else {
                                    org.w3c.dom.Element listItemBody = null;
                                    ResolvedParagraphProperties parProps = paragraph.getResolvedParagraphProperties();
                                    BulletList bulletList = BulletTypeUtil.getMTextForm(parProps);
                                    if (bulletList != null) {
                                        // Starting a new list closes the open one by moving to its
                                        // parent, then appends a fo:list-block there; ordered
                                        // lists with an explicit start value carry it as
                                        // foi:list-start.
                                        if (isNewList(bulletList)) {
                                            if (mListStartNode != null) {
                                                setCurrentDomNode(mListStartNode.getParentNode());
                                            }
                                            org.w3c.dom.Element listBlock = mDomDocument.createElementNS(
                                                    "http://www.w3.org/1999/XSL/Format",
                                                    "fo:list-block");
                                            if (bulletList.isOrdered()) {
                                                Integer startValue = bulletList.getStartValue();
                                                if (startValue != null) {
                                                    listBlock.setAttributeNS(
                                                            "http://xmlgraphics.apache.org/fop/extensions",
                                                            "foi:list-start", startValue.toString());
                                                }
                                            }
                                            listBlock.setAttributeNS("http://xmlgraphics.apache.org/fop/extensions",
                                                    "foi:list-type", bulletList.getMarkerName());
                                            mCurrentDomNode.appendChild(listBlock);
                                            mListStartNode = listBlock;
                                        }
                                        // Each list paragraph becomes a fo:list-item under the
                                        // current list block, with an optional label and a body
                                        // that receives the paragraph block.
                                        setCurrentDomNode(mListStartNode);
                                        org.w3c.dom.Element listItem = mDomDocument.createElementNS(
                                                "http://www.w3.org/1999/XSL/Format",
                                                "fo:list-item");
                                        mCurrentDomNode.appendChild(listItem);
                                        setCurrentDomNode(listItem);
                                        LineView bulletView = element.getBulletView();
                                        if (bulletView != null) {
                                            org.w3c.dom.Element listItemLabel = mDomDocument.createElementNS(
                                                    "http://www.w3.org/1999/XSL/Format", "fo:list-item-label");
                                            mCurrentDomNode.appendChild(listItemLabel);
                                            org.w3c.dom.Element bulletElement;
                                            // Graphic bullets become a fo:external-graphic with
                                            // alt text "*" and a registered pointer; character
                                            // bullets become a fo:character that is recorded so
                                            // the cursor can return to it when the bullet view
                                            // ends.
                                            if (bulletView instanceof GraphicsBulletView) {
                                                bulletElement = mDomDocument.createElementNS(
                                                        "http://www.w3.org/1999/XSL/Format",
                                                        "fo:external-graphic");
                                                bulletElement.setAttributeNS(
                                                        "http://xmlgraphics.apache.org/fop/extensions", "fox:alt-text",
                                                        "*");
                                                bulletElement.setAttributeNS(
                                                        "http://xmlgraphics.apache.org/fop/internal", "foi:ptr",
                                                        mPtrReg.putObject(bulletView));
                                            } else {
                                                bulletElement = mDomDocument.createElementNS(
                                                        "http://www.w3.org/1999/XSL/Format", "fo:character");
                                                mListItemViewMap.put(bulletView, bulletElement);
                                            }
                                            listItemLabel.appendChild(bulletElement);
                                        }
                                        listItemBody = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format",
                                                "fo:list-item-body");
                                        mCurrentDomNode.appendChild(listItemBody);
                                        setCurrentDomNode(listItemBody);
                                    } else if (mListStartNode != null && mCurrentBulletList != null) {
                                        setCurrentDomNode(mListStartNode.getParentNode());
                                        mListStartNode = null;
                                    }
                                    mCurrentBulletList = bulletList;

                                    org.w3c.dom.Element block = mDomDocument.createElementNS(
                                            "http://www.w3.org/1999/XSL/Format", "fo:block");
                                    ElementRoleType role = parProps.getRole();
                                    String id = parProps.getId();
                                    appendRoleAttribute(role, block);
                                    appendIdAttribute(id, block);
                                    appendStyleAttribute(paragraph.getStyle(true), block);
                                    if (listItemBody != null) {
                                        mListItemViewMap.put(element, block);
                                    }
                                    // xml:lang is written only when the paragraph language differs
                                    // from the document language set at document start and is
                                    // neither of the two hyphenation marker locales.
                                    Locale lang = parProps.getLocale();
                                    if (!lang.equals(mDocumentHandler.getContext().getLanguage())
                                            && !Constants.DEFAULT_HYPHENATION_LOCALE.equals(lang)
                                            && !Constants.NO_HYPHENATION_LOCALE.equals(lang)) {
                                        block.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang",
                                                XMLUtil.toRFC3066(lang));
                                    }
                                    mCurrentDomNode.appendChild(block);
                                    setCurrentDomNode(block);
                                    mElementMap.put(paragraph, block);

                                    // Bookmark roles give the block a pointer, and the bookmark
                                    // builder reads role and text through this source when the
                                    // tree is built.
                                    if (role != null && BookmarkTreeBuilder.isBookmark(role.getAsString())) {
                                        String parPtr = mPtrReg.putObject(element);
                                        block.setAttributeNS("http://xmlgraphics.apache.org/fop/internal", "foi:ptr",
                                                parPtr);
                                        mBookmarkTreeBuilder.add(parPtr,
                                                new BookmarkTreeBuilder.BookmarkSource() {
                                                    @Override
                                                    public String getRole() {
                                                        return role.getAsString();
                                                    }

                                                    @Override
                                                    public String getAsText() {
                                                        return element.getAsText();
                                                    }
                                                });
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return super.handleParagraphStart(element);
        }

        private void appendRoleAttribute(ElementRoleType role, org.w3c.dom.Element element) {
            if (role != null) {
                element.setAttributeNS(null, "role", role.getAsString());
            }
        }

        /**
         * With no such attribute, the DOM returns an empty string rather than null.
         */
        private String getRoleAttribute(org.w3c.dom.Element element) {
            if (element != null) {
                return element.getAttributeNS(null, "role");
            }
            return null;
        }

        private void appendIdAttribute(String id, org.w3c.dom.Element element) {
            if (id != null && !id.isEmpty()) {
                element.setAttributeNS(null, "id", id);
            }
        }

        /**
         * Walks up the style parents, stopping at a style named "default" in any letter case,
         * skipping automatic styles and prepending each name. For example, the chain Sub, Base,
         * Default yields "Base Sub"; nothing is written when no name is collected.
         */
        private void appendStyleAttribute(ParagraphStyle paragraphStyle, org.w3c.dom.Element element) {
            if (paragraphStyle != null) {
                StringBuilder result = new StringBuilder();
                ParagraphStyle parentStyle = paragraphStyle;
                while (parentStyle != null && !parentStyle.getName().equalsIgnoreCase("default")) {
                    if (!parentStyle.isAutomatic()) {
                        if (result.length() > 0) {
                            result.insert(0, " ");
                        }
                        result.insert(0, parentStyle.getName());
                    }
                    parentStyle = parentStyle.getParent();
                }
                if (result.length() > 0) {
                    element.setAttributeNS(null, "style", result.toString());
                }
            }
        }

        /**
         * Initialise the structure tree.
         *
         * @param element instance of <code>Document</code>
         */
        @Override
        public ViewVisitorResult handleDocumentStart(DocumentView element) throws ViewVisitorException {
            // Creates the DOM with root and structure-tree, the pointer registry, and the two note
            // holders. The holders hang under structure-tree only until document end removes them.
            DocumentBuilder builder;
            try {
                builder = DOMUtils.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                throw new ViewVisitorException(e);
            }
            mDomDocument = builder.newDocument();
            org.w3c.dom.Element root = mDomDocument.createElement("root");
            mDomDocument.appendChild(root);
            org.w3c.dom.Element tree = mDomDocument.createElement("structure-tree");
            root.appendChild(tree);
            setCurrentDomNode(tree);

            mPtrReg = new PtrRegistry();

            // This language is the one paragraph blocks compare against before writing xml:lang.
            mDocumentHandler.getContext().setLanguage(((Document) element.getElement()).getLocale());

            mFootNoteNodes = mDomDocument.createElement("foot-notes");
            mEndNoteNodes = mDomDocument.createElement("end-notes");
            tree.appendChild(mFootNoteNodes);
            tree.appendChild(mEndNoteNodes);

            return super.handleDocumentStart(element);
        }

        /**
         * Add structure tree to IF and other related metadata.
         */
        @Override
        public ViewVisitorResult handleDocumentEnd(DocumentView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            // Writes the remaining footnotes behind the last section and detaches both holders.
            // Only then is structure-tree, the last child of root, handed to the FOP structure
            // tree, so the holders are not part of it. Bookmarks follow.
            setCurrentDomNode(null);
            writeNotes(mLastSectionDomNode, mFootNoteNodes);
            Node parentNotesNode = mFootNoteNodes.getParentNode();
            parentNotesNode.removeChild(mFootNoteNodes);
            parentNotesNode.removeChild(mEndNoteNodes);
            mStrucTree.addPageSequenceStructure(mDomDocument.getFirstChild().getLastChild().getChildNodes());
            mDocumentHandler.getContext().setStructureTree(mStrucTree);
            mDocumentHandler.getContext().setBookmarkTree(mBookmarkTreeBuilder.getBookmarkTree());
            return super.handleDocumentEnd(element, currentResult);
        }

        /**
         * Create necessary DOM nodes for the corresponding sections inside the document section.
         *
         * @param element instance of <code>DocumentSection</code>
         */
        @Override
        public ViewVisitorResult handleDocumentSectionStart(DocumentSectionView element) throws ViewVisitorException {
            // Picks the node for the section: headers and footers become fo:page-header or
            // fo:page-footer and enable header tagging, unless the header instance reports a
            // page-number-start beginning, which gives fo:flow. Watermarks get no node. Body
            // sections get fo:flow.
            AbstractDocumentSection section = element.getSection();
            FormattedView parent = element.getParent();
            org.w3c.dom.Element content;
            if (parent instanceof HeaderInstanceView) {
                if (((HeaderInstanceView) parent).isPageNumberStartBegining()) {
                    content = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:flow");
                } else {
                    if (((HeaderInstanceView) parent).isHeader()) {
                        content = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:page-header");
                    } else {
                        content = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:page-footer");
                    }
                    mHeaderFooterNode = content;
                }
            } else if (parent instanceof WatermarkInstanceView) {
                return super.handleDocumentSectionStart(element);
            } else {
                content = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:flow");
                // Only a page number start equal to 1 marks the end of a logical document, so
                // footnotes are flushed at the next page break.
                endLogicalDocument = Integer.valueOf(1).equals(((DocumentSection) section).getPageNumberStart());
            }
            if (section instanceof DocumentSection) {
                ElementRoleType role = ((DocumentSection) section).getRole();
                appendRoleAttribute(role, content);
                String id = ((DocumentSection) section).getId();
                appendIdAttribute(id, content);
            }
            // An open list is closed first so the section node is not nested inside a list block.
            finishCurrentList();
            mCurrentDomNode.appendChild(content);
            setCurrentDomNode(content);
            return super.handleDocumentSectionStart(element);
        }

        /**
         * End a document section.
         *
         * @param element instance of <code>DocumentSection</code>
         */
        @Override
        public ViewVisitorResult handleDocumentSectionEnd(DocumentSectionView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            // Header tagging ends with the header or footer section. Body and header sections
            // close any open list, become the target for footnotes, and, if they produce endnotes,
            // receive the collected endnotes before the cursor moves up.
            FormattedView parent = element.getParent();
            boolean isHeaderOrFooter = parent instanceof HeaderInstanceView;
            if (isHeaderOrFooter) {
                mHeaderFooterNode = null;
            }
            if (!(parent instanceof WatermarkInstanceView)) {
                finishCurrentList();
                mLastSectionDomNode = mCurrentDomNode;
                if (Boolean.TRUE.equals(((DocumentSection) element.getElement()).getProduceEndnotes())) {
                    writeNotes(mCurrentDomNode, mEndNoteNodes);
                }
                setCurrentDomNode(mCurrentDomNode.getParentNode());
            }
            return super.handleDocumentSectionEnd(element, currentResult);
        }

        /**
         * Handle the start of the line.
         *
         * @param element <code>LineView</code>
         */
        @Override
        public ViewVisitorResult handleLineStart(LineView element) throws ViewVisitorException {
            return super.handleLineStart(element);
        }

        /**
         * Handle the end of the line.
         */
        @Override
        public ViewVisitorResult handleLineEnd(LineView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            return super.handleLineEnd(element, currentResult);
        }

        @Override
        public ViewVisitorResult handleImageStart(ImageView element) throws ViewVisitorException {
            // Form fields become fo:interactive-form and other images fo:external-graphic; the
            // image view is registered so painting can find its pointer.
            org.w3c.dom.Element illustrationElement;
            if (element.getContentView() instanceof FormFieldContentView) {
                illustrationElement = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format",
                        "fo:interactive-form");
            } else {
                illustrationElement = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format",
                        "fo:external-graphic");
            }
            illustrationElement.setAttributeNS("http://xmlgraphics.apache.org/fop/internal", "foi:ptr",
                    mPtrReg.putObject(element));

            Image imageElem = (Image) element.getElement();
            configureImageAttributes(illustrationElement, element);
            // Saved before any link node is added, so handleImageEnd returns above both the link
            // and the image.
            mImageStartNode = mCurrentDomNode;

            String hyperlink = imageElem.getLink();
            HyperlinkStructuredObjectWrapper hyperlinkWrapper = new HyperlinkStructuredObjectWrapper(
                    element, 0, hyperlink);
            // A link node is created only for a link wrapper not registered before, so repeated
            // visits of the same image do not add a second fo:basic-link.
            if (hyperlink != null && mPtrReg.getPtr(hyperlinkWrapper) == null) {
                org.w3c.dom.Element hyperlinkElement = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format",
                        "fo:" + "basic-link");
                hyperlinkElement.setAttributeNS("http://xmlgraphics.apache.org/fop/internal", "foi:ptr",
                        mPtrReg.putObject(hyperlinkWrapper));
                mCurrentDomNode.appendChild(hyperlinkElement);
                setCurrentDomNode(hyperlinkElement);
            }

            mCurrentDomNode.appendChild(illustrationElement);
            setCurrentDomNode(illustrationElement);
            return super.handleImageStart(element);
        }

        /**
         * Sets the alternative text, id and role attributes of an image element.
         *
         * @param illustrationElement org.w3c.dom.Element
         * @param imageView           IImageView value
         */
        protected void configureImageAttributes(org.w3c.dom.Element illustrationElement, IImageView imageView) {
            String imgDesc = imageView.getDescription();
            if (imgDesc != null) {
                illustrationElement.setAttributeNS(
                        "http://xmlgraphics.apache.org/fop/extensions",
                        "fox:alt-text",
                        imgDesc);
            }
            // An image marked as artefact is always given the Artifact role, whatever role it
            // carries.
            ElementRoleType role = imageView.isArtefact()
                    ? ElementRoleType.fromString("Artifact") : imageView.getRole();
            appendIdAttribute(imageView.getId(), illustrationElement);
            appendRoleAttribute(role, illustrationElement);
        }

        @Override
        public ViewVisitorResult handleImageEnd(ImageView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            setCurrentDomNode(mImageStartNode);
            return super.handleImageEnd(element, currentResult);
        }

        /**
         * Create the table element in the structure.
         */
        @Override
        public ViewVisitorResult handleTableStart(TableView element) throws ViewVisitorException {
            // A table already seen, for example continued on a later page, reuses its node; only a
            // new table closes an open list and is appended at the cursor.
            org.w3c.dom.Element tableDomElement;
            Table table = (Table) element.getElement();
            tableDomElement = (org.w3c.dom.Element) mElementMap.get(table);
            if (tableDomElement == null) {
                tableDomElement = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:table");
                mElementMap.put(table, tableDomElement);
                appendRoleAttribute(table.getRole(), tableDomElement);
                appendIdAttribute(table.getId(), tableDomElement);
                finishCurrentList();
                mCurrentDomNode.appendChild(tableDomElement);
            }
            setCurrentDomNode(tableDomElement);

            mTableMap.put(table, tableDomElement);
            setCurrentTable(table);

            // Existing header or footer nodes mean this is a repeated part of the table, so
            // repeated rows are marked Artifact.
            mTableHeaderArtifact = (mCurrentTableHeaderNode != null);
            mTableFooterArtifact = (mCurrentTableFooterNode != null);

            return super.handleTableStart(element);
        }

        @Override
        public ViewVisitorResult handleTableEnd(TableView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            // Returns to the table's parent and, for nested tables, makes the nearest enclosing
            // table view's table current again.
            setCurrentDomNode(mTableMap.get(mCurrentTable).getParentNode());
            for (FormattedView p = element.getParent(); p != null; p = p.getParent()) {
                if (p instanceof TableView) {
                    setCurrentTable((Table) p.getElement());
                    break;
                }
            }
            return super.handleTableEnd(element, currentResult);
        }

        /**
         * Makes the table current together with the header, footer and body nodes recorded for it.
         */
        private void setCurrentTable(Table table) {
            mCurrentTable = table;
            mCurrentTableHeaderNode = mTableHeaderMap.get(table);
            mCurrentTableFooterNode = mTableFooterMap.get(table);
            mCurrentTableBodyNode = mTableBodyMap.get(table);
        }

        @Override
        public ViewVisitorResult handleTableRowStart(TableRowView element) throws ViewVisitorException {
            mTableColSpanCounter = 1;
            mTableColSpan = 1;

            // Header rows go into fo:table-header. Footer and body rows get fo:table-footer or
            // fo:table-body only when the table has a header node; without one they are appended
            // wherever the cursor is, normally the table node.
            if (element.isInHeader()) {
                if (mCurrentTableHeaderNode == null) {
                    mCurrentTableHeaderNode = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:table-header");
                    mTableHeaderMap.put(mCurrentTable, mCurrentTableHeaderNode);
                    mTableMap.get(mCurrentTable).appendChild(mCurrentTableHeaderNode);
                }

                setCurrentDomNode(mCurrentTableHeaderNode);

            } else if (element.isInFooter()) {
                if (mCurrentTableHeaderNode != null) {
                    if (mCurrentTableFooterNode == null) {
                        mCurrentTableFooterNode = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:table-footer");
                        mTableFooterMap.put(mCurrentTable, mCurrentTableFooterNode);
                        mTableMap.get(mCurrentTable).appendChild(mCurrentTableFooterNode);
                    }

                    // On a repeated table, the footer rows already present are marked Artifact
                    // once.
                    if (mTableFooterArtifact && mCurrentTableFooterNode.hasChildNodes()) {
                        for (Node child = mCurrentTableFooterNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                            appendRoleAttribute(ElementRoleType.fromString("Artifact"), (org.w3c.dom.Element) child);
                        }
                        mTableFooterArtifact = false;
                    }

                    setCurrentDomNode(mCurrentTableFooterNode);
                }

            } else {
                if (mCurrentTableHeaderNode != null) {
                    if (mCurrentTableBodyNode == null) {
                        mCurrentTableBodyNode = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:table-body");
                        mTableBodyMap.put(mCurrentTable, mCurrentTableBodyNode);
                        mTableMap.get(mCurrentTable).appendChild(mCurrentTableBodyNode);
                    }

                    setCurrentDomNode(mCurrentTableBodyNode);
                    // The first body row ends the marking of repeated header rows as Artifact.
                    mTableHeaderArtifact = false;
                }
            }

            if (!element.isInvisibleFirstHeaderOrLastFooterRow()) {
                org.w3c.dom.Element tableDomRow = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:table-row");
                TableRow tableRowElem = (TableRow) element.getElement();
                appendRoleAttribute(tableRowElem.getRole(), tableDomRow);
                appendIdAttribute(tableRowElem.getId(), tableDomRow);
                if (mTableHeaderArtifact) {
                    appendRoleAttribute(ElementRoleType.fromString("Artifact"), tableDomRow);
                }
                mCurrentDomNode.appendChild(tableDomRow);
                setCurrentDomNode(tableDomRow);
            }

            return super.handleTableRowStart(element);
        }

        /**
         * Setter for current node.
         */
        protected Node setCurrentDomNode(Node node) {
            mCurrentDomNode = node;
            return node;
        }

        @Override
        public ViewVisitorResult handleTableRowEnd(TableRowView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            setCurrentDomNode(mCurrentDomNode.getParentNode());
            return super.handleTableRowEnd(element, currentResult);
        }

        @Override
        public ViewVisitorResult handleTableCellStart(TableCellView element) throws ViewVisitorException {
            // A spanning cell sets the countdown, and the DOM cell is created only when the
            // countdown reaches 1. For views A with span 3, then B and C: A sets 3 and counts down
            // to 2, B to 1, and C creates one fo:table-cell with number-columns-spanned 3.
            TableCell cell = (TableCell) element.getElement();
            int colSpan = cell.getColumnSpan();
            if (colSpan > 1) {
                mTableColSpanCounter = colSpan;
                mTableColSpan = colSpan;
            }
            if (mTableColSpanCounter > 1) {
                mTableColSpanCounter--;
            } else {
                if (element.getWidth() != 0) {
                    org.w3c.dom.Element tableCell = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:table-cell");
                    appendRoleAttribute(cell.getRole(), tableCell);
                    appendIdAttribute(cell.getId(), tableCell);
                    if (mTableColSpan > 1) {
                        tableCell.setAttributeNS(null, "number-columns-spanned", Integer.toString(mTableColSpan));
                        mTableColSpan = 1;
                    }
                    mCurrentDomNode.appendChild(tableCell);
                    setCurrentDomNode(tableCell);
                }
            }
            return super.handleTableCellStart(element);
        }

        @Override
        public ViewVisitorResult handleTableCellEnd(TableCellView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            finishCurrentList();
            // Moves up only when handleTableCellStart created a node, that is, when the span was
            // reset to 1 and the cell has a width.
            if (mTableColSpan == 1) {
                if (element.getWidth() != 0) {
                    setCurrentDomNode(mCurrentDomNode.getParentNode());
                }
            }
            return super.handleTableCellEnd(element, currentResult);
        }

        /**
         * Moves to the parent of the list block and forgets the list, so the next list paragraph
         * starts a new list.
         */
        private void finishCurrentList() {
            if (mListStartNode != null) {
                setCurrentDomNode(mListStartNode.getParentNode());
                mListStartNode = null;
                mCurrentBulletList = null;
            }

        }

        /**
         * handle the NoteInstanceView. Decide whether its an footnote or endnote and accordingly create the dom element.
         * The created dom element is appended to the footnote or endnote nodes.
         *
         * @throws ViewVisitorException in case of display error
         */
        @Override
        public ViewVisitorResult handleNoteInstanceViewStart(NoteInstanceView element) throws ViewVisitorException {
            mCurrentNoteInstanceView = element;
            // A reference visited earlier may already have registered this note. Otherwise the
            // note registers itself so the index stays unique. IDs are prefix plus index: the third
            // registered footnote gets "fn2".
            int noteIndex = mNoteInstanceViewList.indexOf(element);
            if (noteIndex == -1) {
                noteIndex = mNoteInstanceViewList.size();
                mNoteInstanceViewList.add(element);
            }
            Note noteDefinition = ((NoteInstance) element.getElement()).getDefinition();
            final boolean isEndnote = NoteType.END_NOTE.equals(noteDefinition.getType());
            org.w3c.dom.Element note = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format",
                    "fo:" + (isEndnote ? "endnote" : "footnote"));
            note.setAttributeNS(
                    "http://xmlgraphics.apache.org/fop/internal",
                    "foi:" + "struct-id",
                    (isEndnote ? ENDNOTE_PREFIX : FOOTNOTE_PREFIX) + noteIndex);
            note.setAttributeNS(
                    "http://xmlgraphics.apache.org/fop/internal",
                    "foi:" + "note-id", noteDefinition.getId());
            // The note node is placed in the footnote or endnote holder, not at the cursor; the
            // cursor position is saved so the note's end can return to it.
            mNoteStartNode = mCurrentDomNode;
            setCurrentDomNode(isEndnote ? mEndNoteNodes : mFootNoteNodes);
            mCurrentDomNode.appendChild(note);
            setCurrentDomNode(note);
            return super.handleViewStart(element, ViewType.NOTE);
        }

        /**
         * handle the end tag of the NoteInstanceView. Restores the DOM node that was current
         * before the note was started.
         *
         * @throws ViewVisitorException in case of display error
         */
        @Override
        public ViewVisitorResult handleNoteInstanceViewEnd(NoteInstanceView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            // Clearing mNoteStartNode ends note mode, so following paragraphs get list and role
            // handling again.
            mCurrentNoteInstanceView = null;
            setCurrentDomNode(mNoteStartNode);
            mNoteStartNode = null;
            return handleViewEnd(element, ViewType.NOTE);
        }

        /**
         * Pass the text line or note reference corresponding to it. An element is created for notereference too
         * which have attributes 'struct-id' and 'struct-ref' to uniquely identify it.
         *
         * @param object Text line or note reference to be inserted
         * @param type   to be inserted
         * @return the structure pointer registered for the object
         */
        public String insertObjectIntoTree(final Object object, String type, ElementRoleType role) {
            // Registers the object and adds the node type asks for, always restoring the cursor,
            // and returns the new pointer. The wrapper types inline, note-reference, note-label
            // and separator add their element, then a fo:text-line carrying the pointer inside it.
            // A null type registers nothing and returns null.
            if (type == null) {
                return null;
            }
            org.w3c.dom.Element element = null;
            String resultPtr = mPtrReg.putObject(object);
            Node originalCurrentDomNode = mCurrentDomNode;
            String currentNodeRole = getRoleAttribute((org.w3c.dom.Element) mCurrentDomNode);
            // Inline text inside a heading block is written as a plain text-line without an inline
            // wrapper.
            if (ElementRoleType.HEADING_STRUCTURE_TYPES.indexOf(currentNodeRole) != -1 && type.equals("inline")) {
                type = "text-line";
            }
            Boolean isNoteLabel = false;
            // A note label is accepted when the cursor or its parent is a footnote or endnote;
            // otherwise no element is made, though the pointer is still returned.
            if (type.equals("note-label")) {
                String localName = mCurrentDomNode.getLocalName();
                isNoteLabel = localName.equals("footnote") || localName.equals("endnote");
                if (!isNoteLabel) {
                    Node parent = mCurrentDomNode.getParentNode();
                    localName = parent.getLocalName();
                    if (localName.equals("footnote") || localName.equals("endnote")) {
                        setCurrentDomNode(parent);
                        isNoteLabel = true;
                    }
                }
            }
            boolean isInlineText = type.equals("inline");
            boolean isNoteReference = type.equals("note-reference");
            boolean isNoteReferenceSeparator = type.equals("note-reference-separator");
            if (isInlineText || isNoteReference || isNoteLabel || isNoteReferenceSeparator) {
                element = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:" + type);
                if (isInlineText) {
                    String styleName = ((TextStructuredObjectWrapper) object).getStyleName();
                    element.setAttributeNS("http://xmlgraphics.apache.org/fop/internal", "style", styleName);
                }
                // The third registered note gives this reference struct-id "ref2" and struct-ref
                // "fn2" or "en2", matching the note's own struct-id.
                if (isNoteReference) {
                    NoteInstanceView noteInstanceView = ((NoteReferenceView) object).getNoteInstanceView();
                    Note noteDefinition = ((NoteInstance) noteInstanceView.getElement()).getDefinition();
                    final boolean isEndnote = NoteType.END_NOTE.equals(noteDefinition.getType());
                    int noteIndex = mNoteInstanceViewList.indexOf(noteInstanceView);
                    if (noteIndex == -1) {
                        mNoteInstanceViewList.add(noteInstanceView);
                        noteIndex = mNoteInstanceViewList.size() - 1;
                    }
                    element.setAttributeNS("http://xmlgraphics.apache.org/fop/internal",
                            "foi:" + "struct-id", "ref" + noteIndex);
                    element.setAttributeNS("http://xmlgraphics.apache.org/fop/internal",
                            "foi:" + "struct-ref",
                            (isEndnote ? ENDNOTE_PREFIX : FOOTNOTE_PREFIX) + noteIndex);
                }
                // The label goes in as the note's first child and points back to the reference, so
                // note and reference refer to each other.
                if (isNoteLabel) {
                    int noteIndex = mNoteInstanceViewList.indexOf(mCurrentNoteInstanceView);
                    element.setAttributeNS("http://xmlgraphics.apache.org/fop/internal",
                            "foi:" + "struct-ref", "ref" + noteIndex);
                    mCurrentDomNode.insertBefore(element, mCurrentDomNode.getFirstChild());
                } else {
                    mCurrentDomNode.appendChild(element);
                }
                setCurrentDomNode(element);
                type = "text-line";
            }
            // Link nodes are found by their pointer, stored as an ID attribute, so successive
            // pieces of one link reuse a single fo:basic-link that is appended at the cursor.
            if (type.equals("basic-link")) {
                element = mDomDocument.getElementById(resultPtr);
                if (element == null) {
                    element = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format",
                            "fo:" + type);
                    element.setAttributeNS("http://xmlgraphics.apache.org/fop/internal", "foi:" + "ptr", resultPtr);
                    element.setIdAttribute("foi:" + "ptr", true);
                }
                mCurrentDomNode.appendChild(element);
            }
            if (type.equals("text-line")) {
                element = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:" + type);
                element.setAttributeNS("http://xmlgraphics.apache.org/fop/internal", "foi:" + "ptr", resultPtr);
                // Lines ending in a forced break are flagged with foi:hard-line-break.
                if (object instanceof TextStructuredObjectWrapper) {
                    Object owner = ((TextStructuredObjectWrapper) object).getOwner();
                    if (owner instanceof LineView) {
                        if (((LineView) owner).isForcedLineBreak()) {
                            element.setAttributeNS("http://xmlgraphics.apache.org/fop/internal", "foi:" + "hard-line-break", "");
                        }
                    }
                }
                mCurrentDomNode.appendChild(element);
            }
            if (type.equals("inline-image")) {
                element = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:" + type);
                element.setAttributeNS("http://xmlgraphics.apache.org/fop/internal", "foi:" + "ptr", resultPtr);
                if (object instanceof IImageView) {
                    configureImageAttributes(element, (IImageView)object);
                }
                mCurrentDomNode.appendChild(element);
            }
            if (element != null && role != null) {
                appendRoleAttribute(role, element);
            }
            // Insertion never moves the cursor; hyperlink content is entered explicitly through
            // startHyperlinkContent.
            mCurrentDomNode = originalCurrentDomNode;
            return resultPtr;
        }

        /**
         * Start a hyperlink.
         *
         * @param hyperlink information about the hyperlink
         */
        public void startHyperlinkContent(Hyperlink hyperlink) {
            // The link node must already exist from insertObjectIntoTree, since it is looked up by
            // its pointer ID.
            setCurrentDomNode(mDomDocument.getElementById(hyperlink.getPtr()));
        }

        /**
         * End a hyperlink.
         *
         * @throws IFException In case an error occurs during the view visiting.
         */
        public void endHyperlinkContent() throws IFException {
            setCurrentDomNode(mCurrentDomNode.getParentNode());
        }

        /**
         * Logic for writing footnotes,endnotes at the end of flow and document.
         */
        private void writeNotes(Node parentSection, Node notes) {
            // Moves every collected note from the holder into a flow at the end of the section's
            // parent. A trailing flow that already starts with a note is reused; otherwise a new
            // fo:flow is created. Nothing happens for a null section or an empty holder.
            if (parentSection != null && notes.hasChildNodes()) {
                boolean createNewSection = true;
                Node noteSection;
                Node lastChild = parentSection.getLastChild();
                if (lastChild != null && lastChild.getLocalName().equals("flow")) {
                    Node firstChild = lastChild.getFirstChild();
                    if (firstChild != null) {
                        final String childName = firstChild.getLocalName();
                        createNewSection = !childName.equals("footnote") && !childName.equals("endnote");
                    }
                }
                if (createNewSection) {
                    noteSection = mDomDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:flow");
                } else {
                    noteSection = lastChild;
                }
                if (noteSection != null) {
                    parentSection.appendChild(noteSection);
                    while (notes.hasChildNodes()) {
                        noteSection.appendChild(notes.getFirstChild());
                    }
                }
            }
        }

        /**
         * Two consecutive bullet paragraphs with the same marker and no start value share one list
         * block; a different marker or any explicit start value starts a new one.
         */
        private boolean isNewList(final BulletList bulletList) {
            if (mCurrentBulletList == null) {
                return true;
            }
            if (!mCurrentBulletList.getMarkerName().equals(bulletList.getMarkerName())) {
                return true;
            }
            if (bulletList.getStartValue() != null) {
                return true;
            }
            return false;
        }
    }

    /**
     * Attachments are only built when the document header is written, so later parts and documents
     * without attachments report an empty string.
     */
    @Override
    public String getAttachmentsExtensionId() {
        if (mAttachments != null) {
            return Long.toString(mAttachments.getAttachmentsExtensionId());
        }
        return "";
    }

    /**
     * The handler visiting the document views in order to use the
     * FOP IF commands to generate the expected output.
     */
    private class DocumentHandlerViewVisitor extends GenericViewVisitor {
        /**
         * URIs from the most recently ended line; since each line overwrites them, only the last
         * line of a paragraph counts when the paragraph ends.
         */
        private Iterable<String> mPendingStaticSections;

        /**
         * Overwrite to create the current view info needed for rendering.
         * <p>
         * The view info is added as page element only for the top views, but the complete stack is tracked.
         *
         * @param view view for which the info shall be created
         * @throws ViewVisitorException in case of display error
         */
        @Override
        public ViewVisitorResult handleViewStart(final FormattedView view, final ViewType viewType) throws ViewVisitorException {
            // Builds a ViewInfo chain parallel to the view nesting; the builder's mCurrentViewInfo
            // is the innermost one.
            mCurrentViewInfo = new ViewInfo(mCurrentViewInfo, view, viewType);
            return super.handleViewStart(view, viewType);
        }

        /**
         * Finish a view overwriting the base behavior.
         *
         * @param view view to finish
         * @throws ViewVisitorException in case of a format error
         */
        @Override
        public ViewVisitorResult handleViewEnd(final FormattedView view, final ViewType viewType) throws ViewVisitorException {
            // Only infos that report themselves as top become page elements; the rest only serve
            // as parents while the stack unwinds.
            if (mCurrentViewInfo.isTop()) {
                addPageElement(mCurrentViewInfo);
            }
            mCurrentViewInfo = mCurrentViewInfo.getParent();
            return super.handleViewEnd(view, viewType);
        }

        /** {@inheritDoc} */
        @Override
        public ViewVisitorResult handleLineEnd(final LineView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            mPendingStaticSections = element.getStaticSectionUri();
            return super.handleLineEnd(element, currentResult);
        }

        /** {@inheritDoc} */
        @Override
        public ViewVisitorResult handleParagraphEnd(final ParagraphView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            // The paragraph's own end is handled first, so its view info is collected before
            // static pages are made. The host end position is saved so startPage can restore it
            // after the static pages.
            ViewVisitorResult result = super.handleParagraphEnd(element, currentResult);
            if (mPendingStaticSections != null) {
                mSavedPageEndPosition = mPageEndPosition;
                for (String staticSectionURI : mPendingStaticSections) {
                    prepareStaticSectionPages(staticSectionURI);
                }
                mPendingStaticSections = null;
            }
            return result;
        }

        private void prepareStaticSectionPages(final String staticSectionURI) throws ViewVisitorException {
            StaticSection section = StaticSectionRegistry.getInstance().getStaticSection(
                    staticSectionURI,
                    mDestination,
                    mFormatterFactory.getResourceProvider());
            try {
                // The second argument tells the static section whether no page has been produced
                // yet.
                DocumentView documentView = section.getDocumentView(mFormatterFactory, mPageCount == 0);
                documentView.visit(new StaticSectionVisitor(staticSectionURI));
            } catch (FormatterException e) {
                throw new ViewVisitorException(e);
            }
        }

        /**
         * Start a document.
         */
        @Override
        public ViewVisitorResult handleDocumentStart(final DocumentView element) throws ViewVisitorException {
            // The document header, title, document info, job keys and attachments are written only
            // for the first part, when the initial page index is 0. Each part opens a page
            // sequence with its document keys and form scripts.
            try {
                mPageCount = 0;
                Document document = (Document) element.getElement();
                if (mInitialPageIndex == 0) {
                    setTitle(document);
                    try {
                        mDocumentHandler.startDocument();
                    } catch (IFException e) {
                        throw new ViewVisitorException(e.getMessage(), e);
                    }
                    mDocumentHandler.startDocumentHeader();
                    FolderName base = document.getBase();
                    // Document info is sent only for documents based in a project subfolder; the
                    // selected printer is the command value at the last position of the document.
                    if (base != null && base.isProjectSubfolder()) {
                        DocumentMetadata documentMetadata = document.getDocumentMetadata();
                        String documentName = documentMetadata.getDocumentName() != null
                                ? documentMetadata.getDocumentName().getFullName() : null;
                        final String selectedPrinter =
                                document.getCommands().valueOf(
                                        VariableName.newVariableName("*MT-SELECTED-PRINTER", null),
                                        document.getLength() - 1,
                                        null);

                        mDocumentHandler.handleExtensionObject(new DocInfoObj(
                                base,
                                document.getDescription(),
                                documentMetadata.getCreateUser(),
                                document.getDocumentMetadata().getCreateDate(),
                                mUserAgent.getProducer(),
                                documentName,
                                selectedPrinter));
                    }
                    processDocumentKeys(document, KeyValuePair.KeyScope.JOB);
                    mAttachments = createAttachments(document);
                    if (mAttachments != null) {
                        mDocumentHandler.handleExtensionObject(mAttachments);
                    }
                    mDocumentHandler.endDocumentHeader();
                }
                mDocumentHandler.startPageSequence(null);

                processDocumentKeys(document, KeyValuePair.KeyScope.DOCUMENT);

                if (!document.getJsEvents().isEmpty()) {
                    for (FormObj formObj : document.getJsEvents()) {
                        mDocumentHandler.handleExtensionObject(formObj);
                    }
                }

            } catch (IFException e) {
                throw new ViewVisitorException(e.getMessage(), e);
            }
            return super.handleDocumentStart(element);
        }

        private void processDocumentKeys(final Document document, final KeyValuePair.KeyScope scope) throws IFException {
            // Document- and job-scoped keys are taken over the whole document, from 0 to its end
            // offset.
            Iterable<KeyValuePair> keys = document.getKeys(
                    scope, 0, document.getEndOffset(), false);
            mDocumentHandler.handleExtensionObject(new KeyInfoObj(keys));
        }

        /**
         * Collects used embedded images, then embedded entries under the target format prefix with
         * that prefix stripped. For example, "/targetFormatAttachments/a.pdf" is added as "a.pdf"
         * unless a stream named "/embedded/targetFormatAttachments/a.pdf" already exists. Returns
         * null when nothing was collected.
         */
        private AttachmentsExtension createAttachments(final Document document) {
            EmbeddedObjects embeddedObjects = document.getEmbeddedObjects();
            AttachmentsExtension attachments = null;
            if (!document.getUsedEmbeddedImages().isEmpty()) {
                attachments = new AttachmentsExtension();
                for (DocumentName embeddedImage : document.getUsedEmbeddedImages()) {
                    byte[] data = EmbeddedObjectsResourceProvider.getEntry(embeddedImage, embeddedObjects);
                    if (data != null) {
                        attachments.addData(embeddedImage.getFullName(), data);
                    }
                }
            }
            Iterator<String> entryNames = embeddedObjects.getEntryNames();
            while (entryNames.hasNext()) {
                String entryName = entryNames.next();
                if (entryName.startsWith("/targetFormatAttachments/")) {
                    if (attachments == null) {
                        attachments = new AttachmentsExtension();
                    }
                    if (!attachments.hasAttachmentStream("/embedded" + entryName)) {
                        attachments.addData(entryName.substring("/targetFormatAttachments/".length()),
                                embeddedObjects.getEntry(entryName).getContent());
                    }
                }
            }
            return attachments;
        }

        /**
         * {@inheritDoc} End a document.
         */
        @Override
        public ViewVisitorResult handleDocumentEnd(final DocumentView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            try {
                // The page number is read at the previous end position, before makePage moves it.
                // The last page is LAST after an empty back page break, FIRST when numbered 1, and
                // MIDDLE otherwise.
                int pageNumber = mPageStartSection.getDocument()
                        .getCommands().getPageNumberAt(mPageEndPosition);
                makePage(
                        element.getDocumentEndOffset(),
                        null,
                        pageNumber,
                        mEmptyBackPage ? PagePosition.LAST
                                : pageNumber == 1 ? PagePosition.FIRST : PagePosition.MIDDLE);
                mDocumentHandler.endPageSequence();
            } catch (IFException e) {
                throw new ViewVisitorException(e);
            }
            return super.handleDocumentEnd(element, currentResult);
        }

        @Override
        public ViewVisitorResult handlePageBreakEnd(final PageBreakView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            // The page ends one position before the break's end. Afterwards the break's bottom
            // becomes the page offset, so views of the next page start near top zero, and the
            // empty back page flag is set for the page that follows.
            makePage(element.getDocumentEndOffset() - 1, element.getNextPageSizeOverride()
                    , element.getPageNumber(), element.getPagePosition());

            mPageOffset = element.getAbsBottom();
            mEmptyBackPage = element.isNextPageEmptyBackPage();
            return super.handlePageBreakEnd(element, currentResult);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ViewVisitorResult handleDocumentSectionStart(final DocumentSectionView element) throws ViewVisitorException {
            // Only top-level sections count. The first one also sets the page start section and
            // any first-page size override, and a current-page output control is picked up only
            // when the section does not open with a page break.
            DocumentSection section = (DocumentSection) element.getElement();
            if (section.getParent() == null) {
                mCurrentSection = section;
                if (mPageStartSection == null) {
                    setPageStartSection(mCurrentSection);
                    if (mPageStartSection.getFirstPageSizeOverride() != null) {
                        mNextPageSizeOverride = mPageStartSection.getFirstPageSizeOverride();
                    }
                }

                if (mCurrentSection.getOutputControlValidity() == OutputControlValidity.CURRENT_PAGE
                        && element.getChildCount() > 0 && !(element.getChild(0) instanceof PageBreakView)) {
                    mCurrentOutputControlSection = mCurrentSection;
                }
            }
            return super.handleDocumentSectionStart(element);
        }
    }

    /**
     * Visits a separately formatted static section. Each of its pages becomes a StaticSectionInfo
     * whose URI carries "&page=" and the page number. Its page breaks make host pages, while its
     * last page is left in the page elements for the host's next page. For a two-page section: the
     * break adds page=1 and makes a page, and the document end adds page=2.
     */
    private class StaticSectionVisitor extends GenericViewVisitor {
        private int mStaticSectionPage = 1;
        private final String mURI;
        private boolean mSectionPassed;

        StaticSectionVisitor(final String uri) {
            mURI = uri;
            // Static offsets start at 0 for every static section.
            mLastStaticSectionPageStartPosition = 0;
        }

        @Override
        public ViewVisitorResult handleDocumentEnd(final DocumentView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            addPageElement(new StaticSectionInfo(mURI + "&page=" + mStaticSectionPage));
            // The end offset is recorded so the page that finally carries the last static page
            // takes its keys from the static range.
            mLastStaticSectionEndPosition = element.getDocumentEndOffset();
            return super.handleDocumentEnd(element, currentResult);
        }

        @Override
        public ViewVisitorResult handlePageBreakEnd(final PageBreakView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            addPageElement(new StaticSectionInfo(mURI + "&page=" + mStaticSectionPage));
            mStaticSectionPage++;

            makePage(
                    element.getDocumentEndOffset() - 1,
                    element.getNextPageSizeOverride(),
                    element.getPageNumber(),
                    element.getPagePosition());

            // The next static page starts where this break ended in the static document.
            mLastStaticSectionPageStartPosition = element.getDocumentEndOffset();
            return super.handlePageBreakEnd(element, currentResult);
        }

        @Override
        public ViewVisitorResult handleDocumentSectionStart(final DocumentSectionView element) throws ViewVisitorException {
            // The first top-level section of the static document becomes the page start section
            // and resets host positions to 0, since static offsets are independent of the host
            // document.
            DocumentSection section = (DocumentSection) element.getElement();
            if (section.getParent() == null) {
                mCurrentSection = section;
                if (!mSectionPassed) {
                    setPageStartSection(mCurrentSection);
                    mPageStartPosition = 0;
                    mPageEndPosition = 0;
                    mSectionPassed = true;
                }

                if (mCurrentSection.getOutputControlValidity() == OutputControlValidity.CURRENT_PAGE) {
                    if (element.getChildCount() > 0) {
                        View child = element.getChild(0);
                        if (!(child instanceof PageBreakView)) {
                            mCurrentOutputControlSection = mCurrentSection;
                        }
                    }
                }

            }
            return super.handleDocumentSectionStart(element);
        }
    }

    /**
     * painter handler for the view visitor.
     */
    abstract static class PainterViewTypeHandler implements HandlerViewVisitor.ViewTypeHandler {
        protected final IFBuilderFacade mBuilder;

        PainterViewTypeHandler(final IFBuilderFacade builder) {
            mBuilder = builder;
        }

        protected IFPainter getPainter() {
            return mBuilder.getPainter();
        }

        protected ViewVisitor getPainterViewVisitor() {
            return mBuilder.getCurrentPainterViewVisitor();
        }

        @Override
        public void handleViewStart(FormattedView view, boolean renderBackground, int renderLayer) throws ViewVisitorException {
        }

        @Override
        public void handleViewEnd(FormattedView view, boolean renderBackground, int renderLayer) throws ViewVisitorException {
        }
    }

    /**
     * The handler visiting the document views in order to paint the views.
     */
    private class PainterViewVisitor extends HandlerViewVisitor {
        /**
         * Translations of entered views without content whose groups have not been opened yet.
         */
        private final Stack<AffineTransform> mDelayedLevels = new Stack<>();

        /**
         * Constructor for <code>PainterViewVisitor</code>.
         */
        public PainterViewVisitor() {
            registerHandler(ViewType.IMAGE, new ImageViewTypeHandler(IFBuilder.this));
            registerHandler(ViewType.LINE, new LineViewTypeHandler(IFBuilder.this));
            registerHandler(ViewType.TABLE_CELL, new TableCellViewTypeHandler(IFBuilder.this));
            registerHandler(ViewType.PARAGRAPH, new ParagraphViewTypeHandler(IFBuilder.this));
            registerHandler(ViewType.NOTE, new NoteInstanceViewTypeHandler(IFBuilder.this));
            registerHandler(ViewType.DOCUMENT_SECTION, new TextFrameViewTypeHandler(IFBuilder.this));
        }

        @Override
        public ViewVisitorResult handleViewStart(final FormattedView view, ViewType viewType) throws ViewVisitorException {
            // Skips the same views as the structure visitor. For a section without content holding
            // a line with content, the section's translation is held back and then opened together
            // with the line's group. The viewport level rises in either case, so nested views use
            // relative coordinates.
            try {
                if (view.getParent() instanceof DocumentSectionView
                        && ((DocumentSectionView) view.getParent()).isInvisibleOptionalSection()
                        && !(view instanceof HeaderInstanceView)
                        || view instanceof TableRowView && ((TableRowView) view).isInvisibleFirstHeaderOrLastFooterRow()
                        || view instanceof TableCellView && ((TableCellView) view).getWidth() == 0
                        || view.isTruncated()) {
                    return ViewVisitorResult.SKIP_CHILDREN;
                }

                Rectangle rect = calculateViewRec(view);
                Point location = rect.getLocation();
                AffineTransform transform = AffineTransform.getTranslateInstance(location.x, location.y);
                mViewportLevel++;
                if (hasContent(view, viewType)) {
                    for (AffineTransform delayed : mDelayedLevels) {
                        mPainter.startGroup(delayed);
                    }
                    mDelayedLevels.clear();
                    mPainter.startGroup(transform);
                    return super.handleViewStart(view, viewType);
                } else {
                    mDelayedLevels.push(transform);
                    return ViewVisitorResult.CONTINUE;
                }
            } catch (IFException e) {
                throw new ViewVisitorException(e);
            }
        }

        @Override
        public ViewVisitorResult handleWatermarkViewStart(WatermarkInstanceView element) throws ViewVisitorException {
            try {
                AbstractDocumentSection watermarkInstance = element.getSection();
                AbstractDocumentPart section = watermarkInstance.getParent();
                // The watermark id is the hex identity hash of the section owning the watermark
                // instance, so instances of one section share an id within a run.
                mPainter.startWatermark(Integer.toHexString(System.identityHashCode(section)));
            } catch (IFException e) {
                throw new ViewVisitorException(e);
            }
            return super.handleWatermarkViewStart(element);
        }

        @Override
        public ViewVisitorResult handleWatermarkViewEnd(WatermarkInstanceView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            // Nested end handling runs before the watermark is closed, so it is painted inside the
            // watermark.
            ViewVisitorResult result = super.handleWatermarkViewEnd(element, currentResult);
            try {
                mPainter.endWatermark();
                return result;
            } catch (IFException e) {
                throw new ViewVisitorException(e);
            }
        }

        @Override
        public ViewVisitorResult handleViewEnd(final FormattedView view, ViewType viewType) throws ViewVisitorException {
            try {
                if (view.getParent() instanceof DocumentSectionView
                        && ((DocumentSectionView) view.getParent()).isInvisibleOptionalSection()
                        && !(view instanceof HeaderInstanceView)
                        || view instanceof TableRowView && ((TableRowView) view).isInvisibleFirstHeaderOrLastFooterRow()
                        || view instanceof TableCellView && ((TableCellView) view).getWidth() == 0
                        || view.isTruncated()) {
                    return ViewVisitorResult.CONTINUE;
                }
                ViewVisitorResult result = ViewVisitorResult.CONTINUE;
                // A non-empty held-back stack means this view never opened a group, so its
                // transform is dropped. Otherwise its end handlers run and its group closes,
                // matching the start order in every case.
                mViewportLevel--;
                if (!mDelayedLevels.isEmpty()) {
                    mDelayedLevels.pop();
                } else {
                    result = super.handleViewEnd(view, viewType);
                    mPainter.endGroup();
                }
                return result;
            } catch (IFException e) {
                throw new ViewVisitorException(e);
            }
        }

        @Override
        public ViewVisitorResult handleLineEnd(final LineView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            // Passes on the pointer the structure pass registered for this line, plus the line's
            // hyphenation flag, before the line's end handling.
            if (mProduceStructureTree && mPtrReg != null) {
                mDocumentHandler.getContext().setStructurePointer(mPtrReg.getPtr(element));
            }
            mDocumentHandler.getContext().setHyphenated(element.isHyphenated());
            return super.handleLineEnd(element, currentResult);
        }

        @Override
        public ViewVisitorResult handleImageEnd(final ImageView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            if (mProduceStructureTree && mPtrReg != null) {
                mDocumentHandler.getContext().setStructurePointer(mPtrReg.getPtr(element));
            }
            return super.handleImageEnd(element, currentResult);
        }
    }

    @Override
    public boolean isMetricsCorrectionEnabled() {
        return mMetricsCorrectionEnabled;
    }

    @Override
    public int getPageNumber() {
        return mPageNumber;
    }

    @Override
    public boolean isCurrentPageEmptyBackPage() {
        // Always false, whatever mEmptyBackPage holds.
        return false;
    }

    @Override
    public PageNumberProvider.PagePosition getPagePosition() {
        return mPagePosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String handleStructureObject(Object object, String type, ElementRoleType role) {
        // Only looks up a pointer registered by the structure pass and sets it on the context;
        // type and role are not used here, and unknown objects yield null.
        String result = null;
        if (mProduceStructureTree && mPtrReg != null) {
            result = mPtrReg.getPtr(object);
            if (result != null) {
                mDocumentHandler.getContext().setStructurePointer(result);
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStructPtrInContext(Object object) {
        if (mProduceStructureTree && mPtrReg != null) {
            return mPtrReg.getPtr(object);
        }
        return null;
    }

    /**
     * Draws a static section page as an image.
     *
     * @param staticSectionUri URI of the static section page
     * @throws IFException in case of a painting error
     */
    protected void handleStaticSection(String staticSectionUri) throws IFException {
        // The destination is appended to the page URI before the page image is drawn at the page
        // origin.
        final String modifiedURI = staticSectionUri + "&target=" + mDestination;
        mPainter.drawImage(modifiedURI, new Rectangle(0, 0, -1, -1));
    }

    /**
     * Defines the title of the current document.
     *
     * @param document document to get the name from
     */
    protected void setTitle(final Document document) {
        mDocumentHandler.getContext().getUserAgent().setTitle(document.getDocumentName());
    }

    /**
     * Advances the page window, then emits or skips the page. The previous end becomes the start
     * and the new end is never below it: an end of 200 followed by an offset of 150 gives start
     * 200 and end 200. The size override announced by the previous break applies now, and this
     * break's override waits for the next page.
     */
    private void makePage(final int pageEndOffset,
                          final Point nextPageSizeOverride,
                          final int pageNumber,
                          final PagePosition pagePosition) throws ViewVisitorException {
        try {
            mPageStartPosition = mPageEndPosition;
            mPageEndPosition = Math.max(mPageStartPosition, pageEndOffset);
            mPageNumber = pageNumber;
            mPagePosition = pagePosition;
            mPageSizeOverride = mNextPageSizeOverride;
            mNextPageSizeOverride = nextPageSizeOverride;
            makePage();
        } catch (IFException e) {
            throw new ViewVisitorException(e);
        }
    }

    private void addPageElement(final PageElement pageElement) {
        mPageElements.add(pageElement);
    }

    /**
     * Get the IF context.
     *
     * @return the IF context
     */
    public IFContext getContext() {
        return mDocumentHandler.getContext();
    }

    @Override
    public boolean isAccessibilityEnabled() {
        return mProduceStructureTree;
    }

    /**
     * Encodes the pointers for inline objects.
     *
     * @param inlinePointer inline pointer to encode
     * @param blockPointer block pointer already encoded
     * @return the resulting block pointer
     */
    public String encodeInlinePointer(String inlinePointer, String blockPointer) {
        // Joins the two pointers with a colon, so "a" and "b" give "a:b".
        return inlinePointer + ':' + blockPointer;
    }

    /**
     * Get the IF painter to be used to display view content.
     *
     * @return the IF painter
     */
    @Override
    public IFPainter getPainter() {
        // Null until the first page has started, and stays the last page's painter after that page
        // ends.
        return mPainter;
    }

    /**
     * Get the view visitor for the current page painting.
     *
     * @return the view visitor or null in case no rendering is active
     */
    @Override
    public ViewVisitor getCurrentPainterViewVisitor() {
        return mCurrentPainterViewVisitor;
    }

    /**
     * Get the user agent.
     *
     * @return the user agent
     */
    protected FOUserAgent getUserAgent() {
        return mUserAgent;
    }
}
