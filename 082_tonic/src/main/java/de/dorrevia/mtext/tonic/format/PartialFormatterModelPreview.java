/*
 * Builds a one-page preview of a single referenced model part, laying out only the content inside
 * that part reference. The constructor creates a document view with one page and one named region,
 * sizes them from the virtual page and margins, and registers the region with the formatter. The
 * visitor callbacks do nothing until the visit enters the model reference. From then on, each
 * start callback checks the region of the top-level container, pushes a suitable container,
 * paragraph or table formatter, and hands the element to the formatter's default visitor. The
 * visit is aborted when the model reference ends or any page break is requested.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.additional.ImageDetails;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.IfNotExist;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.dimension.SharedSizeRegister;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.OutputControlProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Arrays;
import java.util.Map;
import java.util.Stack;

/**
 * A partial formatter for "Model Preview" style formatting.
 */
public class PartialFormatterModelPreview extends AbstractPartialFormatter<AbstractPartialFormatter, DocumentView> {
    /**
     * Part reference whose content is previewed. It is compared by identity in partRefStart and
     * partRefEnd, and it is the target when a temporary style change is undone.
     */
    private final PartRef mModel;
    /**
     * The only region of the preview page. Every container, paragraph and table view hangs off it,
     * its NAME property is what matchingRegion compares against, and its height serves as region
     * height for the container formatters.
     */
    private final RegionView mRegionView;
    /**
     * True only between partRefStart and partRefEnd of mModel. The start callbacks do nothing
     * while it is false, and inner formatters close their element once it has been cleared.
     */
    private boolean mFormatting;
    /**
     * Undoable style change made by the last prepareContainer call. It is null when nothing was
     * changed or the change failed to execute.
     */
    private Operation mChangedStyle;

    /**
     * The parent formatter and reader are passed as null because this formatter is the root of its
     * own document view.
     */
    protected PartialFormatterModelPreview(TonicFormatter formatter, PartRef model, AbstractPartInstance currentInstance, String name,
                                           int virtualPageWidth, int virtualPageHeight, int marginWidth, int marginHeight) {
        super(formatter, null, formatter.getViewFactory().createDocument(), null);
        mModel = model;

        ViewFactory viewFactory = formatter.getViewFactory();

        PageView pageView = viewFactory.appendPage(getView(), null, null);
        // The page encloses the region plus a margin on each side: a 500x700 virtual page with
        // margins 20 and 30 gives a 540x760 page.
        pageView.setSize(Point.valueOf(virtualPageWidth + 2 * marginWidth, virtualPageHeight + 2 * marginHeight));
        pageView.setProperty(OutputControlProperties.PAPER_SIZE_NAME, "custom");
        pageView.setProperty(FormatterStyleProperties.FIRST_SECTION_PAGE_ID, "");

        // The region sits at the margin offset with the virtual page size, so in the example it
        // spans from (20,30) to (520,730).
        mRegionView = viewFactory.appendRegion(pageView, Point.valueOf(marginWidth, marginHeight), Point.valueOf(virtualPageWidth, virtualPageHeight), -1, false, name);
        mRegionView.setProperty(FormatterStyleProperties.NAME, name); // To identify the region by the PartialFormatter

        // Set page width and breaking height
        mDimensions.setContentWidth(virtualPageWidth);
        // Breaking width and breaking size match the virtual page, so content is measured against
        // one page. Any resulting break request ends in breakContainer, which aborts.
        mDimensions.setBreakingWidth(virtualPageWidth);
        mDimensions.setBreakingSize(virtualPageHeight);

        // Register region to BoundariesRegister
        formatter.getBoundariesRegister().initRegionBox(mRegionView);

        // Register region to formatting details.
        RegionAnchor ra = new RegionAnchor(UnitValue.NULL, AnchorSide.SAME);
        Region region = new Region(name, ra, ra, ra, ra); // anchor sides are not technically relevant.
        // The region is registered under its name with the region view's size, so layout can look
        // it up like a regular page region.
        formatter.getFormattingDetails().setRegion(region.getName(), mRegionView.getSize(), region);
    }

    @Override
    public String getName() {
        return "PFModelPreview";
    }

    /**
     * Every top-level container or table formatter prepared here starts at the child top-left for
     * offset (0,0) and gets the full content width and the remaining size.
     */
    protected DimensionsContainer prepareChildDimensions() {
        return new DimensionsContainer(getChildTopLeft(0, 0), getContentWidth(), getRemainingSize());
    }

    @Override
    void finishFormatting() {
        // The superclass finishes first; the temporary style change is undone only after all
        // formatting that might read it is done.
        super.finishFormatting();

        // reset changed style
        resetChangedStyle();

        // Set region view size to actually formatted size:
        int maxY = 0;
        // The region height becomes the largest bottom edge among its direct children. For
        // children ending at 120 and 340 the height is 340, and with no children it is 0. The
        // width is left unchanged.
        for (int n = 0; n < mRegionView.getChildCount(); n++) {
            ParentedView child = mRegionView.getChild(n);
            maxY = Math.max(maxY, child.getMaxY());
        }
        mRegionView.setSize(mRegionView.getWidth(), maxY);
    }

    @Override
    protected SharedSizeRegister getSharedSizeProvider() {
        // No shared regions need to be determined for the model preview.
        return new SharedSizeRegister();
    }

    @Override
    protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef partRef, Map userData) throws DOMVisitorException {
        // Only the exact mModel instance starts formatting. The superclass is still called for
        // every reference, including those visited before the model.
        if (partRef == mModel) mFormatting = true;
        return super.partRefStart(visitor, partRef, userData);
    }

    @Override
    protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef partRef, DOMVisitorResult result) throws DOMVisitorException {
        // The superclass runs first so its end handling completes. When the model reference ends,
        // the flag is cleared before ABORT stops the whole traversal. The partRefEnd overrides of
        // the inner formatters rely on the cleared flag to close their own container, paragraph or
        // table.
        DOMVisitorResult superResult = super.partRefEnd(visitor, partRef, result);
        if (mFormatting && partRef == mModel) {
            mFormatting = false;
            return DOMVisitorResult.ABORT;
        }
        return superResult;
    }

    @Override
    public DOMVisitorResult visitContainerStart(AbstractContainer container, Map userData) throws DOMVisitorException {
        if (mFormatting) {
            // A container without a parent container is tested and prepared as itself. Otherwise
            // its parent gets the formatter and the container is handed to the default visitor
            // inside it.
            AbstractContainer parContainer = ElementFinder.getParentContainer(container);
            if (parContainer == null) parContainer = container;
            if (matchingRegion(parContainer)) {
                // Create container formatter etc. and let default implementation call the default visitor.
                prepareContainer(parContainer);
                getFormatter().getDomVisitor().visitContainerStart(container, userData);
                // The default visitor's result is ignored here and the children are always
                // visited.
                return DOMVisitorResult.CONTINUE;
            }
            else return DOMVisitorResult.SKIP_CHILDREN;
        }
        else return DOMVisitorResult.CONTINUE;
    }

    /**
     * Walks up to the outermost container and decides on that one alone. A container that declares
     * its own REGION never matches. A REGION_REF matches only when it equals this region's name,
     * so "body" matches only a preview region named "body". Having neither property matches any
     * region.
     */
    private boolean matchingRegion(AbstractContainer parContainer) {
        AbstractContainer containerToTest = parContainer;
        AbstractContainer nextContainer = parContainer;
        while (nextContainer != null) {
            containerToTest = nextContainer;
            nextContainer = ElementFinder.getParentContainer(nextContainer);
        }

        Style<?> containerStyle = containerToTest.getStyle();
        if (containerStyle.getProperty(RegionProperties.REGION) != null) {
            // Container itself can't have a region
            return false;
        }

        String expectedRegionRef = containerStyle.getProperty(RegionProperties.REGION_REF);
        if (expectedRegionRef != null) {
            return expectedRegionRef.equals(mRegionView.getProperty(FormatterStyleProperties.NAME));
        }
        else return true;
    }

    @Override
    public DOMVisitorResult visitStaticContainerStart(StaticContainer container, Map userData) throws DOMVisitorException {
        if (mFormatting) {
            // A static container is tested and prepared itself, not through its parent.
            if (matchingRegion(container)) {
                // Create container formatter etc. and let default implementation call the default visitor.
                prepareContainer(container);
                getFormatter().getDomVisitor().visitStaticContainerStart(container, userData);
                return DOMVisitorResult.CONTINUE;
            }
            else return DOMVisitorResult.SKIP_CHILDREN;
        }
        else return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitImageStart(Image image, Map userData) throws DOMVisitorException {
        if (mFormatting) {
            AbstractContainer parContainer = ElementFinder.getParentContainer(image);
            // The image's parent container is prepared, and the default visitor's result for the
            // image is passed back unchanged.
            if (matchingRegion(parContainer)) {
                // Create container formatter etc. and let default implementation call the default visitor.
                prepareContainer(parContainer);
                return getFormatter().getDomVisitor().visitImageStart(image, userData);
            }
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitParStart(Par par, Map userData) throws DOMVisitorException {
        if (mFormatting) {
            AbstractContainer parContainer = ElementFinder.getParentContainer(par);
            // Same pattern as images: the paragraph's parent container gets a formatter, and the
            // default visitor decides how to continue.
            if (matchingRegion(parContainer)) {
                prepareContainer(parContainer);
                return getFormatter().getDomVisitor().visitParStart(par, userData);
            }
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitSpanStart(Span span, Map userData) throws DOMVisitorException {
        if (mFormatting) {
            AbstractContainer parContainer = ElementFinder.getParentContainer(span);
            if (matchingRegion(parContainer)) {
                // A span needs both a container formatter and a paragraph formatter above it on
                // the stack, so the span's enclosing paragraph is prepared on top of the container
                // before delegating.
                AbstractPartialFormatterContainer containerFormatter = prepareContainer(parContainer);
                preparePar(span, containerFormatter);
                return getFormatter().getDomVisitor().visitSpanStart(span, userData);
            }
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitTableStart(Table table, Map userData) throws DOMVisitorException {
        if (mFormatting) {
            AbstractContainer parContainer = ElementFinder.getParentContainer(table);
            if (!matchingRegion(parContainer)) {
                return DOMVisitorResult.SKIP_CHILDREN;
            }
            prepareContainer(parContainer);
            // Unlike the paragraph and image callbacks, the default visitor's result is dropped
            // and the children are always visited.
            getFormatter().getDomVisitor().visitTableStart(table, userData);
        }
        return DOMVisitorResult.CONTINUE;
    }

    public DOMVisitorResult visitRowStart(Row row, Map userData) throws DOMVisitorException {
        if (mFormatting) {
            AbstractContainer parContainer = ElementFinder.getParentContainer(row);
            if (!matchingRegion(parContainer)) {
                return DOMVisitorResult.SKIP_CHILDREN;
            }
            // A row gets a table formatter for its parent table, attached directly to the region,
            // instead of a container formatter.
            prepareTable(row);
            getFormatter().getDomVisitor().visitRowStart(row, userData);
        }
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Runs whether or not mFormatting is set, and aborts as soon as the region already holds
     * content, so an attachment is laid out only into an empty preview.
     */
    public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection attachmentSection, Map userData) throws DOMVisitorException {
        if (!mRegionView.isEmpty()) {
            return DOMVisitorResult.ABORT;
        }

        // Load attachment:
        Pages pages = null;
        AttachmentSection.AttachmentResourceKey key = null;
        try {
            // A pending load is reported and the attachment is skipped, not retried.
            key = attachmentSection.createResourceKey(getCurrentInstance(), getDocumentLanguage());
            pages = getAttachments().loadResource(key);
        } catch (ResourceLoadPendingException e) {
            ElementException.globalHandler(new ElementException(attachmentSection, e.getLocalizedMessage(), e));
            return DOMVisitorResult.CONTINUE;
        } catch (ResourceLoaderException e) {
            // Loading of external complete content not succesfull,
            // handle data URI if available
            if (DataUri.hasUriSet(attachmentSection.getDataUri())) {
                // Now decide which action to take (if-not-exist: omit, alternative or error(default) ):
                if (IfNotExist.OMIT.equals(attachmentSection.getDataUri().getIfNotExist())) {
                    return DOMVisitorResult.CONTINUE;
                }
                else if (IfNotExist.USE_ALTERNATIVE.equals(attachmentSection.getDataUri().getIfNotExist())) {
                    key = attachmentSection.createDataUriAlternativeResourceKey(getCurrentInstance(), getDocumentLanguage());
                    try {
                        pages = getAttachments().loadResource(key);
                    } catch (ResourceLoaderException e2) {
                        // Default: error!
                        ElementException.globalHandler(new ElementException(attachmentSection, e.getLocalizedMessage(), e2));
                        return DOMVisitorResult.CONTINUE;
                    }
                }
                else {
                    // Default: error!
                    ElementException.globalHandler(new ElementException(attachmentSection, e.getLocalizedMessage(), e));
                    return DOMVisitorResult.CONTINUE;
                }
            }
            else {
                // Default: error!
                ElementException.globalHandler(new ElementException(attachmentSection, e.getLocalizedMessage(), e));
                return DOMVisitorResult.CONTINUE;
            }
        }

        // Loaded, now format image for 1st page only
        ImageDetails details = pages.getFirstPageDetails();
        if (details != null) {
            Image image = PartialFormatterAttachmentPage.provideAttachmentImage(attachmentSection, getCurrentInstance(), details);
            // First create a formatter and model element for running the visitor on the image.
            Container container = Container.builder(null).build();
            prepareContainer(container);
            image.accept(getFormatter().getDomVisitor(), userData);
            visitContainerEnd(container, null);
        }

        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Undoes the style change of the last prepared container, if any. A failed undo is ignored.
     * The field is cleared either way, so a second call does not undo again.
     */
    private void resetChangedStyle() {
        if (mChangedStyle != null) {
            try {
                // The undo targets the model reference, the same target the style change was made
                // for.
                mChangedStyle.undo(mModel);
            } catch (OperationFailedException e) {
                // Do nothing!
            }
            mChangedStyle = null;
        }
    }

    /**
     * The style is changed only when the model has a parent. Any previous change is undone first,
     * so at most one change is active and mChangedStyle always names it.
     */
    private AbstractPartialFormatterContainer prepareContainer(AbstractContainer model) throws DOMVisitorException {
        if (model.getParent() != null) {
            // Restore the style changed by an earlier preparation before changing it again.
            resetChangedStyle();

            // Remove vertical margin/padding and the border of the given container
            PropertyValues containerProperties = new PropertyValues();

            Style<?> style = model.getStyle();
            Indents originalMargin = style.getProperty(BackgroundBorderProperties.MARGIN);
            // Top and bottom margins are dropped but left and right are kept. A margin of left 5,
            // top 10, right 5, bottom 0 becomes (5, NULL, 5, NULL); a margin with no vertical part
            // stays untouched.
            if (originalMargin.getTopMpt() != 0 || originalMargin.getBottomMpt() != 0) {
                Indents verticalLessMargin = new Indents(originalMargin.getLeft(), UnitValue.NULL, originalMargin.getRight(), UnitValue.NULL);
                containerProperties.put(BackgroundBorderProperties.MARGIN, verticalLessMargin);
            }

            Indents originalPadding = style.getProperty(BackgroundBorderProperties.PADDING);
            if (originalPadding.getTopMpt() != 0 || originalPadding.getBottomMpt() != 0) {
                Indents verticalLessPadding = new Indents(originalPadding.getLeft(), UnitValue.NULL, originalPadding.getRight(), UnitValue.NULL);
                containerProperties.put(BackgroundBorderProperties.PADDING, verticalLessPadding);
            }

            // The border is removed unconditionally, unlike margin and padding.
            containerProperties.put(BackgroundBorderProperties.BORDER, null);

            // The overrides are layered over the original style through a DelegatingStyle. If
            // execution fails, the field is cleared so that resetChangedStyle does not try to undo
            // it.
            mChangedStyle = model.changeStyle(new TreePosition(model),
                    new DelegatingStyle<>(model.getStyle(), containerProperties));
            try {
                mChangedStyle.execute(model);
            } catch (OperationFailedException e) {
                mChangedStyle = null;
            }
        }

        AbstractPartialFormatterContainer formatter;
        DimensionsContainer subDimensions = prepareChildDimensions();
        // The container view is appended directly to the region, which makes it one of the
        // children measured in finishFormatting.
        ContainerView view = getViewFactory().appendContainer(mRegionView, model, subDimensions, null);
        try {
            // The anonymous formatter sends reference ends back to this class and closes the
            // container once the model reference has ended. It takes its region height from the
            // preview region.
            formatter = new PartialFormatterContainer(getFormatter(), this, model, subDimensions, null, view) {
                @Override
                protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef partRef, DOMVisitorResult result) throws DOMVisitorException {
                    DOMVisitorResult visitorResult = PartialFormatterModelPreview.this.partRefEnd(visitor, partRef, result);
                    // Call visitContainerEnd for current container if not in a referenced part instance.
                    if (!( PartialFormatterModelPreview.this.mFormatting )) visitContainerEnd(model, visitorResult);
                    return visitorResult;
                }

                @Override
                protected int getRegionHeight() {
                    return PartialFormatterModelPreview.this.mRegionView.getHeight();
                }
            };
        } catch (FormatterException e) {
            throw new DOMVisitorException(e);
        }
        // The formatter is pushed before contentFlowPropertiesBefore is called, so that call runs
        // with the new formatter on top.
        pushPartialFormatter(formatter);
        formatter.contentFlowPropertiesBefore();
        return formatter;
    }

    private void preparePar(Span span, AbstractPartialFormatterContainer currentFormatter) throws DOMVisitorException {
        // A span's parent content element is assumed to be a paragraph, as the cast requires.
        Par par = (Par) span.getParentContentElement();
        PartialFormatterParagraph formatter;
        // Dimensions and the paragraph view come from the current container formatter, so the
        // paragraph nests inside that container and not directly in the region.
        DimensionsContainer subDimensions = currentFormatter.prepareChildDimensions(par);
        ParView view = getViewFactory().appendPar(currentFormatter.getView(), par, null, true);
        try {
            // The paragraph gets a new case correction manager, and both it and each line
            // formatter it creates close the paragraph once the model reference has ended.
            formatter = new PartialFormatterParagraph(getFormatter(), currentFormatter, par, subDimensions, null, view,
                    new CaseCorrectionManager()) {
                @Override
                protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef partRef, DOMVisitorResult result) throws DOMVisitorException {
                    DOMVisitorResult visitorResult = PartialFormatterModelPreview.this.partRefEnd(visitor, partRef, result);
                    // Call visitParEnd for current par if not in a referenced part instance.
                    if (!( PartialFormatterModelPreview.this.mFormatting )) visitParEnd(par, visitorResult);
                    return visitorResult;
                }

                @Override
                protected PartialFormatterLine newLineFormatter(LineFormatterContext context, Point topLeft) {
                    return new PartialFormatterLine(getFormatter(), this, context, topLeft) {
                        @Override
                        protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef partRef, DOMVisitorResult result) throws DOMVisitorException {
                            DOMVisitorResult visitorResult = PartialFormatterModelPreview.this.partRefEnd(visitor, partRef, result);
                            // Call visitParEnd for current par if not in a referenced part instance.
                            if (!( PartialFormatterModelPreview.this.mFormatting )) visitParEnd(par, visitorResult);
                            return visitorResult;
                        }
                    };
                }
            };
        } catch (FormatterException e) {
            throw new DOMVisitorException(e);
        }
        pushPartialFormatter(formatter);
        formatter.contentFlowPropertiesBefore();
    }

    private PartialFormatterTable prepareTable(Row row) throws DOMVisitorException {
        Table table = row.getParentTable();
        PartialFormatterTable formatter;
        DimensionsContainer subDimensions = prepareChildDimensions();
        // The table view is appended straight to the region, like a top-level container.
        TableView view = getViewFactory().appendTable(mRegionView, table, null);
        try {
            // The end of the model reference closes the table through the same flag check used for
            // containers and paragraphs.
            formatter = new PartialFormatterTable(getFormatter(), this, table, view, subDimensions, null) {
                @Override
                protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef partRef, DOMVisitorResult result) throws DOMVisitorException {
                    DOMVisitorResult visitorResult = PartialFormatterModelPreview.this.partRefEnd(visitor, partRef, result);
                    // Call visitTableEnd for current table if not in a referenced part instance.
                    if (!( PartialFormatterModelPreview.this.mFormatting )) visitTableEnd(table, visitorResult);
                    return visitorResult;
                }
            };
        } catch (FormatterException e) {
            throw new DOMVisitorException(e);
        }
        pushPartialFormatter(formatter);
        formatter.contentFlowPropertiesBefore();
        return formatter;
    }

    /**
     * Any page break aborts the preview formatting.
     */
    @Override
    public DOMVisitorResult breakContainer(Stack<DelayedAction> delayedActions, BreakContainerOptions options) throws DOMVisitorException {
        // Delayed actions and options are ignored. Callers must catch AbortOnPageBreakException to
        // end the preview cleanly.
        throw new AbortOnPageBreakException();
    }

    @Override
    protected Iterable<MarkerScope> getScopes() {
        // Every marker scope applies in the preview, which matches hasScope returning true for all
        // of them.
        return Arrays.asList(MarkerScope.values());
    }

    @Override
    protected boolean hasScope(MarkerScope markerScope) {
        return true;
    }

    /**
     * Carries no message or data; callers can rely on its type alone.
     */
    public static class AbortOnPageBreakException extends DOMVisitorException {
    }
}
