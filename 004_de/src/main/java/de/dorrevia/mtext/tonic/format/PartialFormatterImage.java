/*
 * Lays out a single image element and adds its views to the page. The constructor applies the
 * style's shift offsets. For block images it also reduces the allowed height by spacing-before and
 * the vertical shift. It then prepares an ImageDimensionHandler, which holds every image box size
 * used later. fullImageFormatting loads metadata, places the box for side wrapping and around the
 * parent's holes, rescales for responsive output, validates the size and attaches an ImageView.
 * When reformatting is enabled for a block image, it only copies sizes recorded by the
 * ReformatManager. visitImageEnd then reports the occupied area to the parent and pops this
 * formatter.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.ResolvedUriProviderContext;
import de.dorrevia.mtext.tonic.dom.ScriptableData;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.additional.ResourceKey;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.IfNotExist;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParams;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.action.alternative.ElementAlternativeBreakInfo;
import de.dorrevia.mtext.tonic.format.border.BoundaryCommandsProvider;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionHandler;
import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionUtils;
import de.dorrevia.mtext.tonic.format.dimension.StyleDimensionHandler;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.exception.SizeException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.helper.FormattingDetails;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.ImageProperties;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Map;
import java.util.Stack;

/**
 * Formatter for an image box. It is a line image when the caller passes its own
 * ImageDimensionHandler, and a block image otherwise.
 */
public class PartialFormatterImage
        extends AbstractContentFlowPartialFormatter<AbstractImage, ImageBoxView, AbstractPartialFormatter<?,?>> {

    /**
     * Returned by getName.
     */
    private static final String NAME = "PFImage";

    /**
     * The allowed area after the constructor's height reduction. validate compares the image box
     * against it.
     */
    private final DimensionsContainer mAllowedDimensions;
    /**
     * True exactly when the constructor received a non-null ImageDimensionHandler. It switches off
     * the height reduction and hole registration, and makes oversize report an error instead of
     * breaking the container.
     */
    private final boolean mIsLineImage;
    /**
     * Either the caller's handler, updated with this formatter's break dimension, or a new one
     * built from the element's ImageStyle.
     */
    private final ImageDimensionHandler mImageDimensions;
    /**
     * Script evaluated into the HYPERLINK view property in applyImageProperties. It is skipped
     * when null.
     */
    private Script mHyperlink;
    /**
     * Wrap mode read from the style. Callers go through getEffectiveWrapDirection, which mirrors
     * START and END for RTL parents.
     */
    private WrapText mWrap;
    /**
     * Vertical shift in mpt. It is subtracted from the allowed height of block images and added to
     * the content size increment when wrap is AFTER.
     */
    private int mShiftVertical;
    /**
     * Cleared through setRunContentFlowPropertiesBefore to stop fullImageFormatting from calling
     * contentFlowPropertiesBefore.
     */
    private boolean mRunContentFlowPropertiesBefore = true;

    public PartialFormatterImage(TonicFormatter formatter, AbstractPartialFormatter parentFormatter, AbstractImage element, ImageBoxView view, DimensionsContainer dimensions, ImageDimensionHandler imageDimensions, Script hyperlink) throws FormatterException {
        super(formatter, parentFormatter, element, view, dimensions, null);

        // Everything below branches on this flag, so it must be set before any dimension is
        // computed.
        mIsLineImage = (imageDimensions != null);

        Style style = getElement().getStyle();
        int shiftHorizontal = 0;
        // Shifts are applied only when the style supports content wrapping. For example, shiftX
        // 500 and shiftY 200 move a top-left of (1000, 3000) to (1500, 3200).
        if (style instanceof ContentWrappingPropertyGroup) {
            UnitValue shiftY = ((ContentWrappingPropertyGroup)style).getShiftY();
            if (shiftY != null) {
                mShiftVertical = shiftY.getMpt();
            }

            UnitValue shiftX = ((ContentWrappingPropertyGroup)style).getShiftX();
            if (shiftX != null) {
                shiftHorizontal = shiftX.getMpt();
            }
            if ((shiftHorizontal != 0) || (mShiftVertical != 0)) {
                setTopLeft(Point.valueOf(getTopLeft().getX() + shiftHorizontal,
                    getTopLeft().getY() + mShiftVertical));
            }
        }

        // The super constructor already got the unreduced container; only the local copy kept in
        // mAllowedDimensions shrinks. Example: allowed height 20000, spacing-before 1000 and shift
        // 500 give 18500. Line images keep the height they were given.
        if (!mIsLineImage && (getSpacingBeforeValue() != 0 || mShiftVertical != 0)) {
            dimensions = new DimensionsContainer(dimensions.getPosition(),
                    dimensions.getAllowedWidth(),
                    dimensions.getAllowedHeight() - getSpacingBeforeValue() - mShiftVertical);
        }

        mAllowedDimensions = dimensions;
        addElementReformat();

        Point regionSize = getFormatter().getFormattingDetails().getRegionSize();
        // Line image: the break dimension is the breaking width and size plus the handler's own
        // border and padding. The maximum size keeps that width but allows the full region height.
        if (imageDimensions != null) {
            StyleDimensionHandler dimensionHandler = imageDimensions.getDimensionsHandler();
            Point breakDimension = Point.valueOf(
                    getBreakingWidth() + dimensionHandler.getHorizontalBorderPadding(true),
                    getBreakingSize() + dimensionHandler.getVerticalBorderPadding(true));
            Point maxSize = Point.valueOf(breakDimension.getX(), regionSize.getY());
            imageDimensions.updateBreakDimension(breakDimension, maxSize);
            mImageDimensions = imageDimensions;
        } else {
            // Block image: the break dimension uses this formatter's own border and padding.
            // Casting the style to ImageStyle requires the element's style to be one.
            Point breakDimension = Point.valueOf(
                getBreakingWidth() + mDimension.getHorizontalBorderPadding(true),
                getBreakingSize() + mDimension.getVerticalBorderPadding(true));
            mImageDimensions = new ImageDimensionHandler(
                (ImageStyle)element.getStyle(), mDimension, breakDimension, regionSize, null);
        }

        mHyperlink = hyperlink;

        // A boundary commands provider is created only when the element has a border.
        if (getProperty(BackgroundBorderProperties.BORDER) != null) {
            mBoundariesProvider = new BoundaryCommandsProvider(getFormatter().getBoundariesRegister(), false);
        }
        // Called last, after every dimension field is set.
        initWrap(element);
    }

    /**
     * A null element leaves mWrap null. Otherwise the style must be a ContentWrappingPropertyGroup
     * or the cast throws.
     */
    private void initWrap(AbstractImage element) {
        if (element != null) {
            mWrap = ((ContentWrappingPropertyGroup)element.getStyle()).getWrapText();
        }
    }

    @Override
    protected boolean isMirrorMarginsForRtl(AbstractPartialFormatter<?, ?> parentFormatter) {
        // Margins are mirrored whenever the parent formatter is right-to-left.
        return parentFormatter.isRtl();
    }

    @Override
    protected boolean bordersFormatting() {
        // When borders were formatted for a line image, the view is also marked through
        // setParToxic.
        boolean result = super.bordersFormatting();
        if (result && mIsLineImage) {
            ViewPropertiesHandler.setParToxic(getView());
        }
        return result;
    }

    /**
     * Runs the full layout only for line images or when reformatting is off. Otherwise it reuses
     * the box size a previous pass recorded. Must run before visitImageEnd, which reads the sizes
     * set here.
     */
    public void fullImageFormatting() throws DOMVisitorException {
        if (mIsLineImage || !isReformatEnabled()) {
            WrapText wrap = getEffectiveWrapDirection();

            // Scripts evaluated during formatting can read the page number of this view's page.
            // The matching pop is in the finally block, so the registry stays balanced even when
            // validate throws.
            ContextRegistry.getInstance().push(SystemScriptable.ISystemScriptablePageNumberContext.class,
                    new SystemScriptablePageNumberContext(SystemScriptablePageNumberContext.getPageView(getView())));
            try {
                if (mRunContentFlowPropertiesBefore) {
                    contentFlowPropertiesBefore();
                }

                // Metadata is loaded only when the handler asks for it. initImageDimensions runs
                // after both success and failure, so the box sizes are always initialised.
                if (mImageDimensions.isMetadataUpdateNeeded()) {
                    AbstractImage img = getElement();
                    try {
                        ImageMetadata imageMetadata = getImages().metadataLoad(
                                (ResourceKey.ResourceKeyAware) getElement(), getCurrentInstance(), getDocumentLanguage());
                        mImageDimensions.setImageMetadata(imageMetadata);

                        ResolvedUriProviderContext uriContext = ContextRegistry.getInstance().get(ResolvedUriProviderContext.class);
                        // The resolved URI is recorded only when such a context is registered, the
                        // image has a parent, and its type is not the attachment type.
                        if (uriContext != null &&
                                img.getParent() != null && !"de.dorrevia.mtext.tonic.attachment".equals(img.getType())) {
                            uriContext.addResolvedName(imageMetadata.getAbsoluteURI(), img);
                        }

                    }
                    catch (ResourceLoaderException e) {
                        // A missing resource whose data URI says OMIT removes the view without a
                        // message. Any other loader failure becomes a non-fatal element error, and
                        // formatting goes on.
                        if ((e instanceof ResourceLoaderException)
                            && DataUri.hasUriSet(img.getDataUri())
                            && IfNotExist.OMIT.equals(img.getDataUri().getIfNotExist())) {
                                removeView(getView());
                        } else {
                            ElementException error = new ElementException(getElement(), e.getMessage(), e);
                            error.setFatal(false);
                            ElementException.globalHandler(error);
                        }
                    }
                    catch (NullPointerException e) {
                        // When the inline data is scriptable and computes to null for the current
                        // instance, the view is removed. Other NullPointerExceptions are ignored
                        // here.
                        Object imageData = img.getInlineImageDataObj();
                        if (imageData instanceof ScriptableData) {
                            if (((ScriptableData) imageData).getComputed(getCurrentInstance()) == null) {
                                removeView(getView());
                            }
                        }
                    }

                    mImageDimensions.initImageDimensions();
                }

                Point size     = mImageDimensions.getImageBoxSize();
                int contentWidth = mDimensions.getBreakingWidth();

                int relPosFromRight = 0;
                // START, after RTL mirroring, anchors the box at the right edge of the content
                // width. Example: content width 50000, box width 10000, top-left x 2000,
                // marginLeft 1000, right padding 300 and right border 200. That gives
                // relPosFromRight 10500 and x 39500.
                if (wrap == WrapText.START) {
                    Point topLeft = getTopLeft();
                    // for RTL, we need the width of the margins
                    int marginLeft = mDimension.getHorizontalMarginBorderPadding(false) + mDimension.getMargin(Orientation.LEFT);

                    relPosFromRight =
                            - marginLeft - mDimension.getPadding(Orientation.RIGHT) - mDimension.getBorder(Orientation.RIGHT)
                            + size.getX() + topLeft.getX();
                    int x = contentWidth - relPosFromRight;
                    setTopLeft(Point.valueOf(x, topLeft.getY()));
                }

                // Only side wraps consult the parent's hole cutter, for a band as tall as the box.
                // relPosFromRight is zero unless wrap is START.
                if (hasHoleCutter() && (wrap == WrapText.START || wrap == WrapText.END)) {
                    Point topLeft = getTopLeft();
                    HoleCutter.LineGaps freeAreas = getParentFormatter().cutLineAt(
                            0, topLeft.getY(), contentWidth, topLeft.getY() + size.getY(), size.getX());
                    if (freeAreas != null) {
                        // END moves right to the free area's start if that start lies beyond the
                        // box.
                        if (wrap == WrapText.END) {
                            if (freeAreas.getStart() > topLeft.getX()) {
                                setTopLeft(Point.valueOf(freeAreas.getStart(), topLeft.getY()));
                            }
                        }
                        else {
                            // START moves left when the box's right edge would pass the free
                            // area's end. The move keeps the same right-edge offset used above.
                            if (freeAreas.getEnd() < topLeft.getX() + size.getX()) {
                                setTopLeft(Point.valueOf(freeAreas.getEnd() - relPosFromRight, topLeft.getY()));
                            }
                        }
                        // The box also moves down to the top of the free area when the cutter
                        // reports a different top.
                        if (freeAreas.getTop() != topLeft.getY()) {
                            setTopLeft(Point.valueOf(getTopLeft().getX(), freeAreas.getTop()));
                        }
                    }
                }

                // Rescaling comes before validate, so the size check and the view both see the
                // responsive size.
                handlePagelessModeIfNeeded();

                // If validate throws, applyImageProperties is skipped, so no ImageView is
                // appended. The context is still popped.
                validate();
                applyImageProperties();
            }
            finally {
                ContextRegistry.getInstance().pop(SystemScriptable.ISystemScriptablePageNumberContext.class);
            }
        }
        else {
            // Reformat path for block images. The view id keys the ReformatManager's recorded
            // dimensions. Without a record, the handler's sizes stay as the constructor left them.
            String gid = ViewFactory.makeViewId(getElement(), getCurrentInstance());
            ReformatManager reformatManager = getFormatter().getReformatManager();
            DimensionsContainer dimensions = reformatManager.getDimensionsFor(gid);
            if (dimensions != null) {
                Point size = dimensions.getSize();
                mImageDimensions.setImageBoxWidth(size.getX());
                mImageDimensions.setImageBoxHeight(size.getY());
            }
        }
    }

    /**
     * Swaps START and END when the parent is RTL. AFTER, THROUGH and null are returned unchanged.
     */
    private WrapText getEffectiveWrapDirection() {
        if ((mWrap == WrapText.START) || (mWrap == WrapText.END)) {
            if (getParentFormatter().isRtl()) {
                // for RTL the wrap start is on the right side but the margins are also mirrored
                // so they stay the same on the left and right side
                return mWrap == WrapText.START ? WrapText.END : WrapText.START;
            }
        }
        return mWrap;
    }

    /**
     * Rescales the image for responsive output. It acts only when the style has a positive width,
     * the formatter uses a responsive page format, no responsive layout is set yet, and a content
     * size provider exists. The image keeps the same share of the region width. Example: box 40000
     * in a region of 160000 gives ratio 0.25. A responsive region width of 80000 then gives width
     * 20000, and height 30000 becomes 15000.
     */
    public void handlePagelessModeIfNeeded() throws DOMVisitorException, SizeException {
        Style style = getElement().getStyle();
        if (style instanceof StretchPropertyGroup) {
            UnitValue width = ((StretchPropertyGroup) style).getWidth();
            if (width != null && width != UnitValue.NO_VALUE && width.getMpt()>0 ) {
                if (getFormatter().isResponsivePageFormat()) {
                    if (!getFormatter().getResponsiveManager().isResponsiveLayoutSet()) {
                        if (getFormatter().getResponsiveContentSizeProvider() != null) {

                            PageLayout currentPageLayout = getFormatter().getFormattingDetails().getCurrentPageLayout();
                            PageSize pageSize = currentPageLayout.getPageSize();
                            // For landscape layouts the page size is rebuilt with width and height
                            // swapped. A SerializationException from that is rethrown as a
                            // DOMVisitorException.
                            if (currentPageLayout.getLandscape()) {
                                try {
                                    pageSize = PageSize.newPageSize(pageSize.getName() + "_landscape", pageSize.getHeight(), pageSize.getWidth());
                                }
                                catch (SerializationException e) {
                                    throw new DOMVisitorException(e);
                                }
                            }
                            int pageWidth = pageSize.getWidth().getMpt();
                            int pageHeight = pageSize.getHeight().getMpt();
                            Point parentSize = Point.valueOf(pageWidth, pageHeight);
                            PartialFormatterPage.RegionDimensionsProvider regionDimensions =
                                    new PartialFormatterPage.RegionDimensionsProvider(parentSize);
                            Region currentRegion = getFormatter().getFormattingDetails().getCurrentRegion();
                            Point regionSize = regionDimensions.evaluateRegionSize(currentRegion);

                            // The unflagged box sizes are the basis for the ratio and for the
                            // height scale factor.
                            double imageWidth = mImageDimensions.getImageBoxWidth(false, false);
                            double imageHeight = mImageDimensions.getImageBoxHeight(false, false);
                            double ratio = imageWidth / regionSize.getX();

                            double responsivePageWidth = getFormatter().getResponsiveContentSizeProvider().provideContentWidthMpt();
                            pageWidth = pageSize.getWidth().getMpt();
                            // The responsive region is evaluated with this fixed height. Only its
                            // width is used below.
                            pageHeight = 2146293096;
                            parentSize = Point.valueOf(pageWidth, pageHeight);
                            PartialFormatterPage.RegionDimensionsProvider regionDimensionsResponsive =
                                    new PartialFormatterPage.RegionDimensionsProvider(parentSize);
                            regionDimensionsResponsive.setResponsiveWidth(responsivePageWidth);
                            regionDimensionsResponsive.setResponsivePageMode(true);
                            Point responsiveRegionSize = regionDimensionsResponsive.evaluateRegionSize(currentRegion);

                            // The cast truncates toward zero. The height below is scaled by the
                            // truncated width over the old width.
                            int newImageBoxWidth = (int) (responsiveRegionSize.getX() * ratio);
                            mImageDimensions.setImageBoxWidth(newImageBoxWidth);
                            int newImageBoxHeight = (int) (imageHeight * (newImageBoxWidth / imageWidth));
                            mImageDimensions.setImageBoxHeight(newImageBoxHeight);
                            // Derived image dimensions are recomputed from the new box width and
                            // height.
                            mImageDimensions.updateImageDimensions(true);

                        }
                    }
                }
            }
        }
    }

    @Override
    public DOMVisitorResult visitImageEnd(Image element, DOMVisitorResult currentResult)
            throws DOMVisitorException {

        // finishImageFormatter pops this formatter before the superclass handles the end visit.
        // contentFlowPropertiesAfter runs last.
        finishImageFormatter();

        DOMVisitorResult result = super.visitImageEnd(element, currentResult);

        contentFlowPropertiesAfter();

        return result;
    }

    /**
     * Reports the image's occupied area to the parent and pops this formatter. Nothing except
     * AFTER wrapping raises the parent's minimal content height to the image bottom. That bottom
     * is top y plus content size plus the vertical margin, border and padding.
     */
    public void finishImageFormatter() {
        ElementAlternativeBreakInfo breakInfo = new ElementAlternativeBreakInfo(getElement(), this);

        WrapText wrap = getEffectiveWrapDirection();
        if (wrap != WrapText.AFTER) {
            getParentFormatter().addToMinimalContentHeight(
                getTopLeft().getY() + getContentSize() + getMBPIn(Orientation.VERTICAL));
            // A hole is cut only for START and END block images whose view is still active.
            // Removed views leave no hole.
            if ((wrap != WrapText.THROUGH) && !mIsLineImage) {
                ImageBoxView view = getView();
                if (view.isActive()) {
                    Point imageBoxSize = mImageDimensions.getImageBoxSize();
                    int marginLeft   = 0;
                    int marginTop    = mDimension.getMargin(Orientation.TOP);
                    int marginBottom = mDimension.getMargin(Orientation.BOTTOM);
                    int marginRight  = 0;
                    // no mirrored margins as there never is a text flow for the image and
                    // we do not want the occupied area being too big.
                    if (wrap == WrapText.START) {
                        marginLeft = mDimension.getMargin(Orientation.LEFT);
                    }
                    else if (wrap == WrapText.END) {
                        marginRight = mDimension.getMargin(Orientation.RIGHT);
                    }
                    // The hole is relative to the box, with margin only on the side given by the
                    // branch above. Example: box 10000 x 8000, top and bottom margin 500, END with
                    // right margin 1000. That gives (0, -500) to (11000, 8500).
                    addHole(wrap,
                        - marginLeft, - marginTop,
                        imageBoxSize.getX() + marginRight, imageBoxSize.getY() + marginBottom);
                }
            }
        }
        // Runs for every wrap mode. The increment depends on wrap, as in getContentSizeIncrement.
        // popPartialFormatter must come last.
        getParentFormatter().addContentSize(getContentSizeIncrement(), breakInfo);
        popPartialFormatter();
    }

    @Override
    void finishFormatting() {
        super.finishFormatting();
        // With reformat enabled, a non-empty line image view is reported as confirmed to the view
        // factory.
        if (mIsLineImage && getFormatter().isReformatEnabled() && !getView().isEmpty()) {
            getViewFactory().fireViewConfirmed(getElement(), getView(), getCurrentInstance());
        }
    }

    @Override
    public void validate() throws DOMVisitorException {
        try {
            super.validate();
        }
        catch (DOMVisitorException e) {
            getViewFactory().remove(getView());
            throw e;
        }

        int imageBoxHeight = mImageDimensions.getImageBoxHeight(mIsLineImage, true);
        int imageBoxWidth = mImageDimensions.getImageBoxWidth(mIsLineImage, true);

        int remainingHeight = mAllowedDimensions.getAllowedHeight();

        // Outside notes formatting, the space already taken by shared notes is not available to
        // the image.
        if (!getFormatter().getNotesManager().isNotesFormatting()) {
            remainingHeight -= getFormatter().getNotesManager().getSharedSize().getContentSize();
        }

        boolean exceedingHeight = (imageBoxHeight > remainingHeight);
        // One unit of width tolerance. With allowed width 50000, a box of 50001 passes and 50002
        // exceeds.
        boolean exceedingWidth = (imageBoxWidth > (mAllowedDimensions.getAllowedWidth() + 1));

        if (exceedingHeight || exceedingWidth) {
            HorizontalOverflow horizontalOverflow = getHorizontalOverFlow();
            // Line images only get a non-fatal error and their content size is left unset. A block
            // image that is only too tall moves on by breaking the container, when that is
            // allowed.
            if (mIsLineImage) {
                elementTooBig(getElement(), null, mImageDimensions.getImageBoxSize(),
                        mAllowedDimensions.getSize());
            }
            else if (!exceedingWidth && checkCanBreakContainer(false, true)) {
                // Handle the images height does not fit the page.
                removeFormattedViewAndBorderBox();
                breakContainer(new Stack<DelayedAction>(), new BreakContainerOptions());
            }
            else {
                // Too tall, or too wide with no overflow setting or ERROR. During column
                // rebalancing a too-tall image throws a SizeException carrying the missing height,
                // e.g. box 12000 with 9000 remaining gives 3000. Otherwise a non-fatal error is
                // reported.
                if (exceedingHeight || horizontalOverflow == null || horizontalOverflow.equals(HorizontalOverflow.ERROR)) {
                    if (exceedingHeight && isColumnRebalancing()) {
                        removeFormattedViewAndBorderBox();
                        // we need to pass the control back to the column balancer as the image needs
                        // to go up
                        // before we start to add the image view we have pop the partial formatter,
                        // to allow correct post
                        // processing of the view
                        popPartialFormatter();
                        throw new SizeException("Image does not fit", imageBoxHeight - remainingHeight);
                    }
                    elementTooBig(getElement(), null, mImageDimensions.getImageBoxSize(),
                            mAllowedDimensions.getSize());
                }
                // Content size and width are still set after the error report, so layout continues
                // with the full box.
                setContentSize(mImageDimensions.getImageBoxHeight(false, false));
                setContentWidth(mImageDimensions.getImageBoxWidth(false, false));
            }
        }
        else {
            setContentSize(mImageDimensions.getImageBoxHeight(false, false));
            setContentWidth(mImageDimensions.getImageBoxWidth(false, false));
        }
    }

    /**
     * Adds a check of the image box against the whole region.
     */
    @Override
    protected void elementSpecificValidation() throws ElementException {
        super.elementSpecificValidation();
        regionDimensionsFitValidation();
    }

    /**
     * An image that does not fit the region is always shrunk to fit. An error is reported first
     * unless it is too tall or the parent's horizontal overflow is a value other than ERROR.
     */
    protected void regionDimensionsFitValidation() throws ElementException {
        FormattingDetails formattingDetails = getFormatter().getFormattingDetails();
        Point regionSize = formattingDetails.getRegionSize();
        Point size = mImageDimensions.getImageBoxSize();
        
        if (!ImageDimensionUtils.isValidSize(regionSize, size)) {
            
            // we have to check vertical as well as it is the most important criteria.
    	    boolean exceedingHeight = (regionSize.getY() < size.getY());
    	    
            HorizontalOverflow horizontalOverflow = getHorizontalOverFlow();
            // Report an error if (1) shrink is not wanted or (2) vertically outside page
            if (horizontalOverflow == null || horizontalOverflow.equals(HorizontalOverflow.ERROR) || exceedingHeight) {
            	elementTooBig(getElement(), getFormatter().getFormattingDetails().getCurrentRegionName(),
                        mImageDimensions.getImageBoxSize(), regionSize);
            }
            
            mImageDimensions.shrinkToFit();
        }
    }
    
    /**
     * Uses the element id, then the image URI, then the empty string, so a message always has a
     * non-null identifier.
     */
    private static String getImageId(AbstractImage element) {
        String result = element.getId();
        if (result == null) {
            result = element.getImageUri();
        }
        return (result != null) ? result : "";
    }
    
    /**
     * Reports a non-fatal oversize error through the global handler, so formatting continues. Both
     * sizes are formatted in centimetres joined by " x ". The message with a region name is chosen
     * only when regionName is non-null.
     */
    public static void elementTooBig(AbstractImage image, String regionName,
        Point imageSize, Point available) {

        String message;
        if (regionName != null) {
            message = FormatterMessagesService.Instance.get().imageTooBig(getImageId(image),
                regionName, imageSize.format(UnitValue.Unit.CM, " x "),
                available.format(UnitValue.Unit.CM, " x "));
        }
        else {
            message = FormatterMessagesService.Instance.get().imageTooBig2(getImageId(image),
                imageSize.format(UnitValue.Unit.CM, " x "), available.format(UnitValue.Unit.CM, " x "));
        }
        ElementException elementException = new ElementException(image, message);
        elementException.setFatal(false);
        ElementException.globalHandler(elementException);
    }

    private void applyImageProperties() {
        // add the image to the view factory
        AbstractImage image = getElement();
        // The ImageView is appended under the box view with position and size from the handler.
        // The parent is notified so it can attach views to it.
        ImageView imageView = getViewFactory().appendImage(image, getView());
        imageView.setPosition(mImageDimensions.getImagePosition());
        imageView.setSize(mImageDimensions.getImageSize());
        // publish the image to which we can append views and which knows the position
        getParentFormatter().notifyImageAdded(imageView, mImageDimensions);

        // Falls back to the element's own image URI when the handler has no resolved absolute URI.
        String absoluteUrl = mImageDimensions.getAbsoluteURI();
        if (absoluteUrl == null) {
            absoluteUrl = image.getImageUri();
        }

        ViewPropertiesHandler.setUri(imageView, absoluteUrl);
        
        String imageType = image.getType();
        if (imageType != null) {
            ViewPropertiesHandler.setImageType(imageView, imageType);
        }
        
        Object inlineDataObj = image.getInlineImageDataObj();
        // String inline data is stored as is. Its parameters are resolved while a page count
        // context is pushed. If the context was used, an ImageParamsUpdate is registered with the
        // formatter.
        if (inlineDataObj instanceof String) {
            String imageInlineData = inlineDataObj.toString();
            if (imageInlineData != null) {
                ViewPropertiesHandler.setInlineImageData(imageView, imageInlineData);
            }
            InlineImageParams imageParams = image.getInlineImageParams();
            if (imageParams != null) {
                PageView pageView = SystemScriptablePageNumberContext.getPageView(getView());
                SystemScriptablePageCountAccessContext context = new SystemScriptablePageCountAccessContext(pageView);
                ContextRegistry.getInstance().push(SystemScriptable.ISystemScriptablePageCountContext.class, context);
                try {
                    Map<String, String> paramMap = imageParams.getResolvedParams(getCurrentInstance(), image);
                    ViewPropertiesHandler.setInlineImageParams(imageView, paramMap);
                }
                finally {
                    ContextRegistry.getInstance().pop(SystemScriptable.ISystemScriptablePageCountContext.class);
                }
                if (context.isUsed()) {
                    ImageParamsUpdate update = new ImageParamsUpdate(image, imageView, getCurrentInstance());
                    getFormatter().addImageParamsUpdate(update);
                }
            }
        }
        else if (inlineDataObj != null) {
            // Non-string inline data is computed for the current instance when scriptable, then
            // stored as an object property.
            if (inlineDataObj instanceof ScriptableData) {
                inlineDataObj = ((ScriptableData) inlineDataObj).getComputed(getCurrentInstance());
            }
            imageView.setProperty(ImageProperties.INLINE_IMAGE_DATA_OBJ, inlineDataObj);
        }

        // The base folder property is set only when BaseContext.checkBase returns a folder.
        FolderName baseFolder = BaseContext.checkBase(null);
        if (baseFolder != null) {
             imageView.setProperty(MetadataProperties.BASE, baseFolder);
        }
        
        if (mHyperlink != null) {
            resolveScriptValue(imageView, FormatterStyleProperties.HYPERLINK, mHyperlink);
        }

        Script alt = image.getAltScript();
        if (alt != null) {
            resolveScriptValue(imageView, FormatterStyleProperties.ALT, alt);
        }

        // The pixelated scaling flag is set only when the handler enables it.
        if (mImageDimensions.isScalePixelated()) {
            imageView.setProperty(ImageProperties.SCALE_PIXELATED, Boolean.TRUE);
        }
    }

    /**
     * Evaluates the script in the element's expression context of the current instance. A null or
     * empty result leaves the property unset.
     */
    private void resolveScriptValue(ImageView imageView, Property<String, ?> property, Script value) {
        AbstractPartInstance instance = getCurrentInstance();
        ExpressionContext expressionContext = instance.getDataContainer().getExpressionContext(getElement());
        String resolvedValue = ExpressionUtil.executeStringExpresion(value.getType(),
                value.getScript(),
                expressionContext);
        if (resolvedValue != null && !resolvedValue.isEmpty())
            imageView.setProperty(property, resolvedValue.toString());
    }

    @Override
    public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {
        // The formatter is popped first, then a delayed START visit of this element is pushed so
        // the image is laid out again after the break.
        popPartialFormatter();
        actions.push(wrap(new SimpleDelayedAction(getElement(), null, SimpleDelayedAction.VisitType.START)));
        contentFlowIntegrityCheckOnBreak(options);
        return super.breakContainer(actions, options);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Reads horizontal overflow from the nearest parent container. Returns null when there is none
     * or its style lacks the overflow property group.
     */
    private HorizontalOverflow getHorizontalOverFlow() {
        AbstractContainer parentContainer = ElementFinder.getParentContainer(getElement());
        if (parentContainer != null &&
                parentContainer.getStyle().isPropertyGroupSupported("OverflowPropertyGroup")) {
            return (HorizontalOverflow) parentContainer.getStyle().getProperty(
                    OverflowProperties.HORIZONTAL_OVERFLOW);
        }
        return null;
    }

    /**
     * Reads wrap from the style without RTL mirroring, which never changes whether it is AFTER.
     * Side and through images add only spacing-before. AFTER adds the vertical shift to the
     * inherited increment, e.g. 8000 plus 300 gives 8300.
     */
    @Override
    public int getContentSizeIncrement() {
        WrapText wrap = ((ContentWrappingPropertyGroup)getElement().getStyle()).getWrapText();
        if (wrap != WrapText.AFTER) {
            return getSpacingBeforeValue(); // Spacing-before should be added on side floats as well...
        }
        return super.getContentSizeIncrement() + mShiftVertical;
    }

    /**
     * Does nothing once formatting has finished. Only AFTER images pass margin, border and padding
     * to the parent, because the other modes report their area in finishImageFormatter.
     */
    @Override
    void includeMarginBorderPaddingSizeToParentOnce() {
        if (isFinished()) {
            return;
        }
        WrapText wrap = ((ContentWrappingPropertyGroup)getElement().getStyle()).getWrapText();
        if (wrap == WrapText.AFTER) {
            super.includeMarginBorderPaddingSizeToParentOnce();
        }
    }

    /**
     * Must be called before fullImageFormatting to take effect.
     */
    public void setRunContentFlowPropertiesBefore(boolean runContentFlowPropertiesBefore) {
        mRunContentFlowPropertiesBefore = runContentFlowPropertiesBefore;
    }
}
