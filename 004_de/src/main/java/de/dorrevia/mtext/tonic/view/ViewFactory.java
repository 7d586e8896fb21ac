/*
 * Builds the formatted view tree, from the document and its pages, regions, containers,
 * paragraphs, lines and spans down to symbols, tables, images and vector lines. Each new view is
 * attached to its parent and receives properties copied from the source DOM element's style: font,
 * background, identifiers, accessibility, diff and spell-check data. When a walker over a previous
 * format result is supplied, many append methods first ask it for a matching earlier view and, on
 * a hit, share that view's properties instead of recomputing them. appendPage and appendRegion
 * advance that walker so its position follows the new layout. View ids combine the element's
 * generated id with the current part instance from the path set through setCurrentInstancePath,
 * and a nesting counter gates the events sent to the optional listener.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.diff.propgroup.DOMDiffProperties;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HiddenProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DiffType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.FormatterEventListener;
import de.dorrevia.mtext.tonic.format.border.BoundaryCommand;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfigurationFacade;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.helper.FormatterCleanup;
import de.dorrevia.mtext.tonic.format.helper.ResponsiveContentSizeProvider;
import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.format.recycle.ViewTreeWalker;
import de.dorrevia.mtext.tonic.intobjmap.Tools;
import de.dorrevia.mtext.tonic.responsive.resolve.ResponsiveRegionInfo;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;
import de.dorrevia.mtext.tonic.view.propgroup.InlineFieldProperties;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;
import de.dorrevia.mtext.tonic.view.propgroup.PreviewProperties;
import de.dorrevia.mtext.tonic.view.propgroup.StructureTreeProperties;
import de.dorrevia.mtext.tonic.view.propgroup.VectorProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.view.proptypes.Segments;
import de.dorrevia.mtext.tonic.view.symbols.FormatterSymbolView;
import de.dorrevia.mtext.tonic.view.symbols.SoftHyphenView;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;
import de.dorrevia.mtext.tonic.view.symbols.TabSymbolView;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Keeps per-format mutable state in plain fields without synchronization: the walker position, the
 * last span seen, small reuse caches and the event counter.
 */
public class ViewFactory {

    /**
     * Optional receiver of view events; every notification below checks it for null and checks the
     * fire-events counter before calling it.
     */
    private final FormatterEventListener mListener;

    /**
     * May be null, in which case accessibility, preview and editor mode all count as disabled.
     */
    private final FormatterConfigurationFacade mConfiguration;

    /**
     * When null, remove skips the per-view cleanup step and only detaches the view and notifies
     * the listener.
     */
    private final FormatterCleanup mFormatterCleanup;

    /**
     * In a partial reformat, appendContainer and appendCell leave background, element ids and (for
     * cells) accessibility roles off a newly built view that was not recycled.
     */
    private final boolean mPartialReformat;

    /**
     * Walker over the prior result, or null when there is nothing to recycle; cleanup sets it to
     * null so the earlier tree is no longer referenced after the format.
     */
    private ViewTreeWalker mPreviousResult;

    /**
     * Number of outstanding suppressions set through setFireEvents; events fire only while it is
     * exactly zero, which is its initial value.
     */
    private int mFireEvents;

    /**
     * Supplies the current part instance used as the suffix of view ids and as the context for
     * identifier resolution; while null, ids carry no instance suffix.
     */
    private PartInstancePath mCurrentInstancePath;

    /**
     * Direct-mapped cache of 16 slots indexed by a hash of the coordinates; a new point simply
     * overwrites whatever occupied its slot.
     */
    private final Point[] mLinePositionCache = new Point[16];

    /**
     * Same scheme as the line-position cache, but with 32 slots for cell sizes.
     */
    private final Point[] mCellSizeCache = new Point[32];

    /**
     * Span of the most recent span view that computed its own properties; with the next two fields
     * it lets a following view for the same span and instance share those properties.
     */
    private Span mLastSpan;

    /**
     * Most recent view in the current run of sharing views; the next sharing view copies from it
     * and then takes its place.
     */
    private SpanView mLastSpanView;

    /**
     * Part instance that was current when mLastSpan was recorded; sharing requires the same
     * instance object.
     */
    private AbstractPartInstance mLastSpanInstance;

    /**
     * Last Segments instance kept per orientation, so consecutive vector lines with equal segment
     * lists reuse one object.
     */
    private Segments mLRUSegmentVertical;

    private Segments mLRUSegmentHorizontal;

    /**
     * Stores the collaborators; listener, configuration, cleanup helper and previous result may
     * each be null, and each use below checks for that before calling them.
     */
    public ViewFactory(FormatterEventListener listener,
            FormatterConfigurationFacade configuration,
            FormatterCleanup formatterCleanup, boolean partialReformat,
            ViewTreeWalker previousResult) {
        mListener = listener;
        mConfiguration = configuration;
        mFormatterCleanup = formatterCleanup;
        mPartialReformat = partialReformat;
        mPreviousResult = previousResult;
    }

    /**
     * Releases state that should not survive the current format. This method
     * must be called at the end of the format process.
     */
    public void cleanup() {
        // Do not actually clear the caches here, because they are not visible
        // outside of this factory anyway.
        // Clear the reference to the previous result though.
        mPreviousResult = null;
    }

    /**
     * Accesses the point cache stored with this ViewFactory object.
     * If a Point object with the same values is already stored at the
     * position within the cache that is calculated for the given coordinates,
     * this point object is returned. Otherwise a new Point is created and
     * stored at that position.
     *
     * @param x
     *            the x position of the point to be created or returned
     * @param y
     *            the y position of the point to be created or returned
     * @return the cached Point object or a new instance for the given values
     */
    public Point accessLinePositionCache(int x, int y) {
        Point cached;
        // Shifting x right by 3 before adding y makes x values that differ only in their low three
        // bits contribute the same amount; masking with 0xf keeps the index in 0..15 even when the
        // mixed value is negative.
        int lineNr = Tools.phiMix((x >> 3) + y) & 0xf;
        cached = mLinePositionCache[lineNr];

        // Both coordinates must match, because distinct points can hash to the same slot.
        if (cached != null
                && cached.getX() == x
                && cached.getY() == y) {
            // The point object stored in the cache already represents
            // exactly the given x and y value --> we can safely return it.
            return cached;
        }

        // On a miss the new point replaces the slot's entry, so each slot holds only the latest
        // point; two points that share a slot and are requested alternately miss every time.
        cached = Point.valueOf(x, y);
        mLinePositionCache[lineNr] = cached;
        return cached;
    }

    /**
     * Lossy cache for cell-size points using the same slot scheme as accessLinePositionCache, with
     * 32 slots instead of 16.
     */
    public Point accessCellSizeCache(int sizeX, int sizeY) {
        Point cached;
        // The mask 0x1f bounds the index to 0..31 regardless of the sign of the mixed value.
        int cacheIdx = Tools.phiMix((sizeX >> 3) + sizeY) & 0x1f;
        cached = mCellSizeCache[cacheIdx];

        if (cached != null
                && cached.getX() == sizeX
                && cached.getY() == sizeY) {
            // The point object stored in the cache already represents
            // exactly the given x and y value --> we can safely return it.
            return cached;
        }

        // A miss or collision overwrites the slot, so only the most recent size per slot is kept.
        cached = Point.valueOf(sizeX, sizeY);
        mCellSizeCache[cacheIdx] = cached;
        return cached;
    }

    /**
     * Informs the factory's listener that a view has been confirmed for the
     * given element and part instance.
     */
    public void fireViewConfirmed(Element e, ParentedView v, AbstractPartInstance instance) {
        // Skipped when no listener is attached or while at least one suppression is outstanding.
        if ((mListener != null) && isFireEvents()) {
            mListener.viewConfirmed(e, v, instance);
        }
    }

    /**
     * Informs the factory's listener that the view of a Par element has been
     * reused.
     */
    public void fireViewReused(Par element, BoxView v) {
        // Same gating as fireViewConfirmed: a missing listener or a non-zero counter drops the
        // event.
        if ((mListener != null) && isFireEvents()) {
            mListener.viewReused(element, v);
        }
    }

    /**
     * Returns whether the fireXXX events of this factory are to be executed or
     * not.
     */
    public boolean isFireEvents() {
        // Only exactly zero enables events; a counter driven below zero by unmatched false calls
        // disables them just as a positive count does.
        if (mFireEvents == 0) {
            return true;
        }
        return false;
    }

    /**
     * Adjusts the nesting counter that controls whether the fireXXX events of
     * this factory are executed; events are fired only while the counter is
     * zero.
     */
    public void setFireEvents(boolean value) {
        // Calls must be paired: true, true, false leaves the counter at 1 with events still off,
        // and a second false brings it back to 0.
        if (value) {
            mFireEvents++;
        } else {
            mFireEvents--;
        }
    }

    /**
     * @param offset The offset of the newly generated Span content view relative to the surrounding visible span.
     */
    private void fireContentViewCreated(Span s, int offset, ContentView v, AbstractPartInstance instance) {
        // Shared by span, inline-field and symbol creation; each calls it after the view is
        // attached to its line or parent.
        if ((mListener != null) && isFireEvents()) {
            mListener.spanContentViewCreated(s, offset, v, instance);
        }
    }

    /**
     * The root document view has no parent.
     */
    public DocumentView createDocument() {
        return new DocumentView(null);
    }

    public PageView appendPage(DocumentView documentView,
            AbstractSection section, String generatedID) {

        // The walker moves to its next page before the new page is built, so later recycling
        // lookups compare against views of the matching earlier page.
        if (mPreviousResult != null) {
            mPreviousResult.nextPage();
        }

        // The page is attached to the document before ids are assigned.
        PageView result = new PageView(documentView);
        documentView.addChild(result);

        // Pages created without a section get no element id or identifier.
        if (section != null) {
            // A null generatedID is replaced by one derived from the section and the current
            // instance.
            generatedID = ensureViewId(generatedID, section);
            setElementIds(result, section, generatedID);
        }
        return result;
    }

    public RegionView appendRegion(PageView page, Point regionPosition,
            Point regionSize, int index, boolean artificial, String regionName) {

        // Keeps the walker in step with regions even for artificial ones, which are never attached
        // to the page.
        if (mPreviousResult != null) {
            mPreviousResult.nextRegion(regionName);
        }

        // The view keeps the given index even when it is artificial or -1.
        RegionView result = new RegionView(page, index);
        // An index of -1 appends the region at the end; any other index places it at that slot
        // through addRegion. An artificial region is attached in neither case, yet still gets the
        // page as parent along with its position, size and name.
        if (index != -1) {
            if (!artificial) {
                page.addRegion(index, result);
            }
        } else {
            if (!artificial) {
                page.addChild(result);
            }
        }

        // Position and size are copied from the two Point arguments, so both must be non-null.
        result.setPosition(regionPosition.getX(), regionPosition.getY());
        result.setSize(regionSize.getX(), regionSize.getY());

        ViewPropertiesHandler.setName(result, regionName);
        return result;
    }

    /**
     * Advances the previous result to the given region without creating a
     * region view.
     */
    public void continueInRegion(String regionName) {

        if (mPreviousResult != null) {
            mPreviousResult.nextRegion(regionName);
        }

    }

    /**
     * Unlike appendRegion, this does not advance the previous-result walker and always appends at
     * the end. It positions the region horizontally from the region info and vertically at 0, then
     * sizes it with the info's format width and a fixed height.
     */
    public RegionView appendResponsiveRegion(PageView page, ResponsiveRegionInfo regionInfo,
            ResponsiveContentSizeProvider editorSizeProvider, String regionName) {

        RegionView result = new RegionView(page, -1);
        page.addChild(result);
        result.setPosition(regionInfo.getXFormatPoistionMpt(), 0);
        result.setSize(regionInfo.getFormatWidthMpt(), 2146293096);

        ViewPropertiesHandler.setName(result, regionName);
        return result;
    }

    public ContainerView appendContainer(BoxView parent, AbstractContainer container, DimensionsContainer initialDimensions, String generatedId) {
        // A null id is derived from the container and the current part instance.
        generatedId = ensureViewId(generatedId, container);
        // A columns definition that is missing or counts one column leaves a single top-to-bottom
        // flow; a count of 3, for example, makes the container lay its children out left to right.
        int columnCount = 1;
        ColumnsDefinition columnsDefinition  = (ColumnsDefinition) container.getStyle().getProperty(ColumnProperties.COLUMNS_DEFINITION);
        if (columnsDefinition != null && columnsDefinition.getColumnsCount() > 1) {
             columnCount = columnsDefinition.getColumnsCount();
        }

        ContainerView result;
        if (columnCount > 1) {
            result = new ContainerView(parent, Direction.LEFT_TO_RIGHT, initialDimensions);
        } else {
            result = new ContainerView(parent, Direction.TOP_TO_BOTTOM, initialDimensions);
        }
        // The view is attached before the recycling check, so it is in the tree on both paths.
        parent.addChild(result);

        // A recycling hit returns at once, skipping the accessibility, background and id steps;
        // the view then carries the shared properties and the id set by checkRecycling.
        if (checkRecycling(result, generatedId, ContainerView.class)) {
            return result;
        }

        if (isAccessibilityEnabled()) {
            setAccessibilityProperties(container, result);
        }

        // Background and element ids are applied only in a full reformat.
        if (!mPartialReformat) {
            setBackgroundProperties(container, result);
            setElementIds(result, container, generatedId);
        }

        return result;
    }

    /**
     * Never recycled and always top-to-bottom. Background and ids are set even during a partial
     * reformat, and the view is flagged as a label container before it is attached.
     */
    public ContainerView appendInlineLabelContainer(BoxView parent, AbstractContainer container, DimensionsContainer initialDimensions, String generatedId) {
        generatedId = ensureViewId(generatedId, container);
        ContainerView result = new ContainerView(parent, Direction.TOP_TO_BOTTOM, initialDimensions);
        result.setProperty(InlineFieldProperties.LABEL_CONTAINER, Boolean.TRUE);

        if (isAccessibilityEnabled()) {
            setAccessibilityProperties(container, result);
        }

        parent.addChild(result);

        // labels inserted into span trees mark the parent par as toxic
        ViewPropertiesHandler.setParToxic(parent);

        setBackgroundProperties(container, result);
        setElementIds(result, container, generatedId);

        return result;
    }

    /**
     * The id is derived from the container and current instance, so every column of one container
     * looks up the same id when recycling; columns get background but no element ids.
     */
    public ColumnView appendColumn(BoxView parent, AbstractContainer container) {
        ColumnView result = new ColumnView(parent);
        parent.addChild(result);

        if (checkRecycling(result, makeViewId(container, getCurrentInstance()), ColumnView.class)) {
            return result;
        }
        setBackgroundProperties(container, result);
        return result;
    }

    /**
     * generatedID is not defaulted here: a null reaches checkRecycling unchanged, while
     * setElementIds still derives an id from the par. With fullFormat false, the view is only
     * created and attached, without recycling or properties.
     */
    public ParView appendPar(BoxView parent, Par par, String generatedID, boolean fullFormat) {

        ParView result = new ParView(parent);
        parent.addChild(result);

        if (fullFormat) {

            if (checkRecycling(result, generatedID, ParView.class)) {
                return result;
            }

            setBackgroundProperties(par, result);
            setElementIds(result, par, generatedID);
            // Alignment is read from the par's style, so inherited values count.
            result.setAlign(par.getStyle().getProperty(
                    AlignIndentProperties.ALIGN));

            if (isAccessibilityEnabled()) {
                setAccessibilityProperties(par, result);
                // The numbering flag is set only in accessibility mode and only for pars that
                // reference a numbering.
                if (par.getNumberingRef() != null) {
                    ViewPropertiesHandler.setIsNumberingRelated(result);
                }
            }
        }

        return result;
    }

    public ParentedView getCurrentRecycled() {
        // Returns the walker's current view, or null when no previous result is kept.
        return mPreviousResult == null ? null : mPreviousResult.getCurrent();
    }

    /**
     * Looks up the next view of the previous result; if one is found, its
     * properties are shared with the given view.
     *
     * @return <code>true</code> if a previous view was recycled
     */
    private boolean checkRecycling(ParentedView result, String gid,
            Class<?> expectedClass) {

        // Without a walker nothing is recycled, and callers go on to build the view's properties
        // themselves.
        if (mPreviousResult != null) {
            // Asks the walker for the next earlier view that fits this id and class; a null answer
            // means the view must be built from scratch.
            ParentedView previous = mPreviousResult.nextView(gid,
                    expectedClass);

            if (previous != null) {
                // Properties are shared first and the id set afterwards, so the new view carries
                // gid after sharing.
                result.shareProperties(previous);
                result.setElementId(gid);
                return true;
            }
        }

        return false;
    }

    public ImageBoxView appendImageBox(BoxView parent, ContentElement image) {
        // InlineImage and inline fields produce an inline box; any other content element, or null,
        // produces a block box.
        boolean inline = (image instanceof InlineImage) || (image instanceof AbstractInlineField);
        ImageBoxView result = new ImageBoxView(parent, inline);
        parent.addChild(result);

        // A null image leaves an empty box attached, with no id, background or recycling attempt.
        if (image == null) {
            return result;
        }

        String gid;

        if (inline) {
            // Inline boxes take their id from the parent element cast to Span, and are never
            // recycled; block images use their own id and may reuse an earlier box.
            gid = makeViewId((Span) image.getParent(), getCurrentInstance());
        } else {
            gid = makeViewId(image, getCurrentInstance());
            if (checkRecycling(result, gid, ImageBoxView.class)) {
                return result;
            }
        }

        // Background and element ids are applied only on a recycling miss or for inline boxes.
        setBackgroundProperties(image, result);
        setElementIds(result, image, gid);
        return result;
    }

    public ImageView appendImage(AbstractImage image, ImageBoxView parent) {
        ImageView result = new ImageView(parent);
        parent.addChild(result);

        // The identifier is set before the recycling check, so even a recycled Image view receives
        // it.
        if (image != null) {
            String id = image.getId();
            if (!Utils.isEmpty(id)) {
                result.setProperty(MetadataProperties.IDENTIFIER, id);
            }
        }

        // Only Image instances try recycling, and they pass a null id; a hit skips the hidden,
        // wrap-text and accessibility properties.
        if (image instanceof Image) {
            if (checkRecycling(result, null, ImageView.class)) {
                return result;
            }

            result.setProperty(HiddenProperties.HIDDEN,
                    ((Image) image).getStyle().getHidden());

            result.setProperty(ContentWrappingProperties.WRAP_TEXT,
                    ((Image) image).getStyle().getWrapText());
        }

        // Inline images are never recycled; they always receive hidden and wrap-text from their
        // own style.
        if (image instanceof InlineImage) {
            result.setProperty(HiddenProperties.HIDDEN,
                    ((InlineImage) image).getStyle().getHidden());

            result.setProperty(ContentWrappingProperties.WRAP_TEXT,
                    ((InlineImage) image).getStyle().getWrapText());
        }

        // Accessibility properties are also applied to images that are neither Image nor
        // InlineImage, and to a null image, where they do nothing.
        if (isAccessibilityEnabled()) {
            setAccessibilityProperties(image, result);
        }

        return result;
    }

    public InlineFieldView appendInlineField(SpanOffsetContext spanContext, ImageBoxView parent, AbstractInlineField element) {
        Span span = spanContext.getSpan();
        int offset = spanContext.getSpanOffset();
        LineFormatPosition formatPosition = spanContext.getFormatPosition();
        // The view stores the element's span item id and the token at the current format position.
        InlineFieldView result = new InlineFieldView(parent,
                element.getSpanItemId(), formatPosition.getToken());
        parent.addChild(result);

        // Passing the span context lets a hyperlink on the span be resolved against the current
        // part instance.
        setFontProperties(spanContext, span, result);
        // The id is always derived from the field element and the current instance; no external id
        // is accepted.
        setElementIds(result, element, ensureViewId(null, element));


        // The roles come from the calling context and decide whether the current instance permits
        // INPUT.
        final String[] userRoles = UserRolesContext.getUserRolesFromContext();
        AbstractPartInstance currentInstance = spanContext.getCurrentInstance();
        // Without a current instance the ALLOWED property is left unset rather than set to false.
        if (currentInstance != null) {
            final boolean isAllowed = currentInstance.isAllowed(userRoles, PartOperation.INPUT);
            result.setProperty(InlineFieldProperties.ALLOWED, isAllowed);
        }
        // The event reports the span and span offset from the context, together with the same
        // instance used for the permission check.
        fireContentViewCreated(span, offset, result, currentInstance);

        return result;
    }

    public TableView appendTable(BoxView parent, Table table, String generatedID) {

        TableView result = new TableView(parent);
        parent.addChild(result);
        // Defaulting the id happens after the view is attached but before recycling, so the lookup
        // uses the final id.
        generatedID = ensureViewId(generatedID, table);

        if (checkRecycling(result, generatedID, TableView.class)) {
            return result;
        }

        setBackgroundProperties(table, result);
        setElementIds(result, table, generatedID);

        if (isAccessibilityEnabled()) {
            setAccessibilityProperties(table, result);
        }

        // The layout-table flag is set only in editor mode, and only when the table reports itself
        // as a layout table.
        if (isEditorModeEnabled() && table.isLayoutTable()) {
            result.setProperty(FormattingProcessProperties.LAYOUT_TABLE, true);
        }

        return result;
    }

    /**
     * Accepts header/footer parents; both overloads share appendRowIntoBox so rows behave the same
     * under either parent.
     */
    public RowView appendRow(HeaderFooterView parent, Row row, String generatedID) {
        return appendRowIntoBox(parent, row, generatedID);
    }

    public RowView appendRow(TableView parent, Row row, String generatedID) {
        return appendRowIntoBox(parent, row, generatedID);
    }

    /**
     * Rows are recycled by id; on a miss they get background and element ids, and no accessibility
     * properties.
     */
    private RowView appendRowIntoBox(BoxView parent, Row row, String generatedID) {
        generatedID = ensureViewId(generatedID, row);
        RowView result = new RowView(parent);
        parent.addChild(result);

        if (checkRecycling(result, generatedID, RowView.class)) {
            return result;
        }

        setBackgroundProperties(row, result);
        setElementIds(result, row, generatedID);
        return result;
    }

    /**
     * Follows the same pattern as appendContainer: recycle by id, otherwise set background, ids
     * and the accessibility role, but only in a full reformat.
     */
    public CellView appendCell(RowView parent, Cell cell, String generatedID) {
        generatedID = ensureViewId(generatedID, cell);
        CellView result = new CellView(parent);
        parent.addChild(result);

        if (checkRecycling(result, generatedID, CellView.class)) {
            return result;
        }

        if (!mPartialReformat) {
            setBackgroundProperties(cell, result);
            setElementIds(result, cell, generatedID);

            if (isAccessibilityEnabled()) {
                setAccessibilityProperties(cell, result);
            }
        }

        return result;
    }

    /**
     * On a miss only element ids are set; header and footer views get no background or
     * accessibility properties here.
     */
    public HeaderFooterView appendHeaderFooter(TableView parent, ContentElement element, String generatedID) {
        generatedID = ensureViewId(generatedID, element);
        HeaderFooterView result = new HeaderFooterView(parent);
        parent.addChild(result);

        if (checkRecycling(result, generatedID, HeaderFooterView.class)) {
            return result;
        }

        setElementIds(result, element, generatedID);
        return result;
    }

    /**
     * Lines are attached bare; their spans and symbols carry all style-derived properties.
     */
    public LineView appendLine(ParView parView) {
        LineView result = new LineView(parView);
        parView.addChild(result);
        return result;
    }

    /**
     * Creates a plain SpanView and hands it to the shared appendSpan, which sets properties and
     * attaches it.
     */
    public SpanView appendSpan(LineView lineView, SpanOffsetContext spanContext,
            boolean isFormatterBasedContent, CharSequence text, int spanItemId) {

        SpanView result = new SpanView(lineView, spanContext.getFormatPosition(),
                isFormatterBasedContent, text, spanItemId);
        return appendSpan(lineView, spanContext, result);
    }

    public SpanView appendSpan(LineView lineView, SpanOffsetContext spanContext,
            boolean isFormatterBasedContent, CharSequence text, Data textFromData, int spanItemId) {

        SpanView result;

        // Text backed by a Data node yields a SpanDataView; otherwise a SpanTextView holds the
        // given text.
        if (textFromData != null) {
            result = new SpanDataView(lineView, spanContext.getFormatPosition(),
                    isFormatterBasedContent, text, textFromData, spanItemId);
        } else {
            result = new SpanTextView(lineView, spanContext.getFormatPosition(),
                    isFormatterBasedContent, text, spanItemId);
        }
        return appendSpan(lineView, spanContext, result);
    }

    public TrailingSpacesView appendTrailingSpaces(LineView lineView,
            SpanOffsetContext spanContext,
            boolean isFormatterBasedContent, CharSequence text, int spanItemId) {

        TrailingSpacesView result = new TrailingSpacesView(lineView, spanContext.getFormatPosition(),
                isFormatterBasedContent, text, spanItemId);
        // The shared method returns the same object, so the typed trailing-spaces view is returned
        // directly.
        appendSpan(lineView, spanContext, result);
        return result;
    }

    /**
     * Reuses properties for consecutive views of one span within one part instance. A run starts
     * with a view that computed its own properties; each following view shares from the previous
     * one and becomes the new source.
     */
    private boolean checkShareProperties(SpanView view, Span element, AbstractPartInstance currentInstance) {

        // All four conditions must hold: same span object, same instance object, a non-null span,
        // and no hyperlink on the span. A hyperlinked span therefore always computes its
        // properties anew.
        if (element != null
                && element == mLastSpan
                && mLastSpanInstance == currentInstance
                && Utils.isEmpty(element.getHyperlink())) {
            view.shareProperties(mLastSpanView);
            mLastSpanView = view;
            // setting lastSpan is not required, because it is already set
            return true;
        }

        // On a miss this view becomes the reference for the next one; the caller then computes its
        // properties fully.
        mLastSpan = element;
        mLastSpanView = view;
        mLastSpanInstance = currentInstance;
        return false;
    }

    /**
     * After a reset the next span view always computes its own properties, even for the same span
     * and instance.
     */
    public void resetLastSpan() {
        mLastSpan = null;
        mLastSpanView = null;
        mLastSpanInstance = null;
    }

    /**
     * Callers pass a view that is not yet attached; this method sets its properties or shares
     * them, sets the offset, attaches it to the line and fires the creation event.
     */
    public SpanView appendSpan(LineView lineView, SpanOffsetContext spanContext, SpanView result) {
        Span span = spanContext.getSpan();
        int offset = spanContext.getSpanOffset();
        // A sharing hit skips every property step below except the element id.
        if (!checkShareProperties(result, span, spanContext.getCurrentInstance())) {
            setFontProperties(spanContext, span, result);
            setBackgroundProperties(span, result);
            // Language and spell-check settings come from the span's own style group.
            setSpellCheckProperties(span.getStyle(), result);
            // The id is always derived from the span and the current instance.
            setElementIds(result, span, ensureViewId(null, span));

            if (isAccessibilityEnabled()) {
                setAccessibilityProperties(span, result);

                // Only a language set directly on the span's style is recorded for the structure
                // tree; inherited languages are not.
                Language lang = span.getStyle().
                        getLocalProperty(HyphenationSpellcheckingProperties.LANGUAGE);
                if (lang != null) {
                    result.setProperty(StructureTreeProperties.LANGUAGE, lang);
                }

                // The alt text is an expression evaluated against the current instance's data
                // container for this span, so this path requires a current instance in the
                // context.
                if (!Utils.isEmpty(span.getAlt())) {
                    AbstractPartInstance instance = spanContext.getCurrentInstance();
                    ExpressionContext expressionContext = instance.getDataContainer().getExpressionContext(span);
                    String resolvedValue = ExpressionUtil.execute(new Expression<>(span.getAlt(), String.class), expressionContext, null);
                    result.setProperty(FormatterStyleProperties.ALT, resolvedValue);
                }
            }

            // Hidden is copied from the span style on every non-shared view.
            result.setProperty(HiddenProperties.HIDDEN, span.getStyle().getHidden());

            // Diff markings are added only in editor mode.
            if (isEditorModeEnabled()) {
                setDOMDiffProperties(span, result);
            }
        } else {
            // Shared views still need their own element id, because the id is not copied from the
            // earlier view.
            setElementId(result, span, ensureViewId(null, span));
        }

        // Set the span offset after the properties for the span are set.
        result.setSpanOffset(spanContext.getSpanOffset());

        // Attached only after properties and offset are final, immediately before listeners are
        // notified.
        lineView.addChild(result);

        fireContentViewCreated(span, offset, result, spanContext.getCurrentInstance());

        return result;
    }

    /**
     * Numbering views take font and background from the span at the format position, then let the
     * numbering level override parts of the font and the text color.
     */
    public NumberingView appendNumbering(LineView lineView, LineFormatPosition formatPosition, Level level, String text) {

        // The last flag is true only when the level's separator is SPACE.
        NumberingView result = new NumberingView(lineView, formatPosition.getToken(),
                text, level.getSeparator() == SeparatorType.SPACE);

        Span span = formatPosition.getSpan();
        // A null context skips hyperlink resolution, so numbering never gets a hyperlink property
        // or hyperlink styling.
        setFontProperties(null, span, result);
        // Level properties are applied after the span font is set, which they read as their base.
        applyLevelFontProperties(level, false, result);
        setBackgroundProperties(span, result);

        lineView.addChild(result);

        return result;
    }

    /**
     * Reads the view's current font, so callers set the font properties first, as appendNumbering
     * does.
     */
    public void applyLevelFontProperties(Level level, boolean forTab, ContentView result) {
        FontFamily fontFamily = level.getFontFamily();
        FontSize fontSize = level.getFontSize();
        FontStyleValue fontStyle = level.getFontStyle();

        // For tabs, underline and strikeout from the level are kept only if the current font
        // already has them; a level with bold and underline over a plain font applies bold only.
        if (forTab && fontStyle != null) {
            Font font = ViewPropertiesHandler.getFont(result);
            if (fontStyle.hasStyle(FontStyle.UNDERLINED)) {
                if (!font.getStyleType().hasStyle(FontStyle.UNDERLINED)) {
                    fontStyle = fontStyle.clear(FontStyle.UNDERLINED);
                }
            }
            if (fontStyle.hasStyle(FontStyle.STRIKEOUT)) {
                if (!font.getStyleType().hasStyle(FontStyle.STRIKEOUT)) {
                    fontStyle = fontStyle.clear(FontStyle.STRIKEOUT);
                }
            }
        }

        // Each of family, size and style replaces the current value only when the level defines
        // it; the base size always stays that of the current font.
        if (fontFamily != null || fontSize != null || fontStyle != null) {
            Font font = ViewPropertiesHandler.getFont(result);
            font = new Font(fontSize == null ? font.getSizeType() : fontSize,
                    fontFamily == null ? font.getFamilyType() : fontFamily,
                    fontStyle == null ? font.getStyleType() : fontStyle,
                    font.getBaseSize());
            ViewPropertiesHandler.setFont(result, font);
        }

        // A level text color overrides the span color set earlier; without one the span color
        // stays.
        Color textColor = level.getTextColor();
        if (textColor != null) {
            result.setProperty(TextFontProperties.TEXT_COLOR, textColor);
        }
    }

    /**
     * Builds a tab or other formatter symbol view styled like its span, while the given instance
     * is registered as the current PartInstancePath in the context registry.
     */
    public SymbolView appendSymbol(LineView parentView, Symbol symbol,
            LineFormatPosition position, AbstractPartInstance currentInstance,
            boolean isFormatterBasedContent, int spanItemId) {

        // The path is pushed before any property code runs, so code reached through the steps
        // below can read the current instance from the registry.
        ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(currentInstance));
        try {
            SymbolView symbolView = null;
            // Only TAB gets a dedicated view class; every other symbol uses FormatterSymbolView.
            if (Symbol.TAB.equals(symbol)) {
                symbolView = new TabSymbolView(parentView, position, isFormatterBasedContent, spanItemId);
            } else {
                symbolView = new FormatterSymbolView(parentView, position, isFormatterBasedContent, symbol, spanItemId);
            }

            Span span = position.getSpan();
            // A null context means no hyperlink is resolved for symbols.
            setFontProperties(null, span, symbolView);
            setBackgroundProperties(span, symbolView);
            setElementIds(symbolView, span, ensureViewId(null, span));

            if (isEditorModeEnabled()) {
                setDOMDiffProperties(span, symbolView);
            }

            // Set the span offset after the properties for the span are set.
            symbolView.setSpanOffset(position.getSpanOffset());

            parentView.addChild(symbolView);
            fireContentViewCreated(span, position.getSpanOffset(), symbolView, currentInstance);

            return symbolView;
        } finally {
            // Popping in finally keeps the registry stack balanced even if view creation or
            // property setup throws.
            ContextRegistry.getInstance().pop(PartInstancePath.class);
        }
    }

    /**
     * Follows the symbol path but without pushing a PartInstancePath onto the context registry,
     * and it always creates a SoftHyphenView, which also receives the render-symbols flag.
     */
    public SoftHyphenView appendSoftHyphen(LineView parentView, Symbol symbol,
            LineFormatPosition position, AbstractPartInstance currentInstance,
            boolean isFormatterBasedContent, int spanItemId, boolean renderFormatSymbols) {

        SoftHyphenView symbolView = new SoftHyphenView(parentView, position, isFormatterBasedContent, symbol, spanItemId, renderFormatSymbols);

        Span span = position.getSpan();
        setFontProperties(null, span, symbolView);
        setBackgroundProperties(span, symbolView);
        setElementIds(symbolView, span, ensureViewId(null, span));

        if (isEditorModeEnabled()) {
            setDOMDiffProperties(span, symbolView);
        }

        // Set the span offset after the properties for the span are set.
        symbolView.setSpanOffset(position.getSpanOffset());

        parentView.addChild(symbolView);
        fireContentViewCreated(span, position.getSpanOffset(), symbolView, currentInstance);

        return symbolView;
    }

    public VectorLineView appendVectorLine(BoxView box, BoundaryCommand boundary) {
        VectorLineView result = new VectorLineView(box);
        // Dimensions come straight from the boundary's left, top, width and height.
        ViewPropertiesHandler.setDimensions(result, boundary.getLeft(),
                boundary.getTop(), boundary.getWidth(), boundary.getHeight());

        LineStyle line = boundary.getLineStyle();
        result.setProperty(VectorProperties.LINE_COLOR, line.getColor());
        result.setProperty(VectorProperties.LINE_TYPE, line.getStyle());

        // Any orientation the boundary does not report as horizontal is treated as vertical.
        Orientation orientation = boundary.getOrientation().isHorizontal() ? Orientation.HORIZONTAL : Orientation.VERTICAL;
        result.setProperty(VectorProperties.ORIENTATION, orientation);

        // Segments are prepared from the boundary first, then swapped for an equal cached instance
        // where possible.
        Segments segments = Segments.prepareViewSegments(boundary);

        // reuse the last equal Segments instance per orientation
        if (orientation == Orientation.VERTICAL) {
            // Only one instance per orientation is remembered. For example, three vertical lines
            // with equal segments share one object, while a fourth with different segments becomes
            // the new cached one.
            if (mLRUSegmentVertical != null && mLRUSegmentVertical.equals(segments)) {
                segments = mLRUSegmentVertical;
            } else {
                mLRUSegmentVertical = segments;
            }
        } else {
            if (mLRUSegmentHorizontal != null && mLRUSegmentHorizontal.equals(segments)) {
                segments = mLRUSegmentHorizontal;
            } else {
                mLRUSegmentHorizontal = segments;
            }
        }

        result.setProperty(VectorProperties.SEGMENTS, segments);

        // Attached only after all vector properties are set.
        box.addChild(result);
        return result;
    }

    public BorderBoxView appendBorderBox(BoxView parent, Direction direction) {
        BorderBoxView result = new BorderBoxView(parent, direction);
        // The border box takes the parent's element id, so it resolves to the same element as its
        // parent.
        result.setElementId(parent.getElementId());
        parent.addChild(result);
        return result;
    }

    /**
     * The page is built on a throwaway document and is not given the header/footer as a child; the
     * header/footer only records the page as its parent.
     */
    public HeaderFooterView createHeaderFooterOrphan() {
        DocumentView dummyDoc = createDocument();
        PageView parent = new PageView(dummyDoc);
        return new HeaderFooterView(parent);
    }

    /**
     * Performs the view cleanup, removes the view from its parent and
     * informs the listener.
     *
     * @param view
     *            the <code>ParentedView</code> instance to be removed
     */
    public void remove(ParentedView view) {
        // Cleanup runs before detaching, while the view still has its parent.
        if (mFormatterCleanup != null) {
            view.viewCleanup(this, mFormatterCleanup);
        }

        // Throws IllegalStateException if the view has already been detached.
        removeViewFromParent(view);
        // Listener unregistration obeys the same gating as the fire methods.
        if ((mListener != null) && isFireEvents()) {
            mListener.unregisterDisabledView(view);
        }
    }

    /**
     * Removes the given instance from its parent and clears its parent
     * reference.
     *
     * @param view
     *            the concerned ParentedView
     * @return the index of the view in the parent before the view is removed
     */
    private static int removeViewFromParent(ParentedView view) {

        // The parent is cast to BoxView, so only children of box views can be removed this way.
        BoxView parent = (BoxView) view.getParent();
        // A view without a parent counts as already removed, which makes a second removal fail
        // rather than pass silently.
        if (parent == null) {
            throw new IllegalStateException("The same view cannot be removed twice.");
        }

        // An index of -1 means the parent does not list the view; the parent reference is still
        // cleared and -1 is returned.
        int childIndex = parent.getChildIndex(view);
        if (childIndex > -1) {
            parent.removeChild(childIndex);
        }

        view.setParent(null);
        return childIndex;
    }

    /**
     * Removes all children of the provided view and performs a necessary cleanup
     * on all children. If any children are instances of <code>BoxView</code>
     * this method is executed on them as well.
     */
    public void removeAllChildren(BoxView view) {

        // Always takes child 0 because each remove shrinks the list; box children are emptied
        // recursively before they are removed themselves.
        while (view.getChildCount() != 0) {
            ParentedView child = view.getChild(0);
            if (child instanceof BoxView) {
                removeAllChildren((BoxView) child);
            }
            remove(child);
        }
    }

    /**
     * Unlike removeAllChildren, this removes the given view as well, once all its descendants are
     * gone.
     */
    public void removeWithAllChildren(BoxView view) {

        while (view.getChildCount() != 0) {
            ParentedView child = view.getChild(0);

            // The recursive call removes a box child itself, so only non-box children need a
            // separate remove here.
            if (child instanceof BoxView) {
                removeWithAllChildren((BoxView) child);
            } else {
                remove(child);
            }
        }
        // The view is removed last, after it has become empty.
        remove(view);
    }

    /**
     * Removes the view from its current parent and adds it to the new parent,
     * either at its original index or at the end.
     *
     * @param affectedView
     *            the view instance to be moved
     * @param newParent
     *            the future parent instance
     * @param keepOriginalIndex
     *            <code>true</code>, if the affected view is to be inserted at
     *            its original index within the new parent
     * @return the original index of the view
     */
    public static int reparent(ParentedView affectedView, BoxView newParent,
            boolean keepOriginalIndex) {

        // The index is taken before the view is detached, so it describes the old parent's
        // position.
        int childIndex = removeViewFromParent(affectedView);
        affectedView.setParent(newParent);

        // A null new parent leaves the view detached, returning its former index.
        if (newParent == null) {
            return childIndex;
        }

        // With keepOriginalIndex, the view is inserted at the index it had in its old parent, e.g.
        // index 2 in the old parent is reused as index 2 in the new one.
        if (keepOriginalIndex) {
            newParent.addChild(childIndex, affectedView);
        } else {
            newParent.addChild(affectedView);
        }

        return childIndex;
    }

    /**
     * Copies text color and font from the span style onto the view; a null span leaves both unset.
     */
    private void setFontProperties(SpanOffsetContext context, Span span, View affectedView) {
        if (span != null) {
            SpanStyle style = span.getStyle();

            FontSize size = style.getFontSize();
            FontFamily family = style.getFontFamily();
            FontStyleValue fontStyle = style.getFontStyle();
            Color textColor = style.getTextColor();
            BaseFontSize baseSize = style.getBaseFontSize();

            Script hyperlink = span.getHyperlinkScript();
            // Hyperlinks are resolved only when a span context is available, since evaluation
            // needs its current part instance; numbering and symbol views pass null and skip this.
            if (hyperlink != null && !hyperlink.isNull() && context != null) {
                AbstractPartInstance instance = context.getCurrentInstance();

                ExpressionContext expressionContext = instance
                        .getDataContainer().getExpressionContext(span);
                String resolvedValue = ExpressionUtil
                        .executeStringExpresion(hyperlink.getType(),
                                hyperlink.getScript(), expressionContext);

                // A null or empty result adds no hyperlink property and changes neither underline
                // nor color.
                if (resolvedValue != null && !resolvedValue.isEmpty()) {
                    affectedView.setProperty(FormatterStyleProperties.HYPERLINK, resolvedValue);

                    // The underline flag is added with set, so other styles such as bold remain.
                    if (Boolean.TRUE.equals(style.getHyperlinkUnderline())) {
                        // this can be combined with existing underline
                        fontStyle = fontStyle.set(FontStyle.UNDERLINED);
                    }
                    Color hyperlinkColor = style.getHyperlinkColor();
                    if (hyperlinkColor != null) {
                        textColor = hyperlinkColor;
                    }
                }
            }

            // Color and font are written even when no hyperlink applies, using the plain style
            // values.
            affectedView.setProperty(TextFontProperties.TEXT_COLOR, textColor);
            ViewPropertiesHandler.setFont(affectedView,
                    new Font(size, family, fontStyle, baseSize));
        }
    }

    private void setBackgroundProperties(ContentElement element, ParentedView affectedView) {
        // Styles that do not support the background/border group get no background or border
        // properties.
        if ((element != null) && element.getStyle().isPropertyGroupSupported("BackgroundBorderPropertyGroup")) {
            Style<?> style = element.getStyle();
            Color color = style.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);

            if (color != null) {
                affectedView.setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, color);
                // only values other than NEVER are passed on to the view
                BackgroundThroughSpacing bgThroughSpacing = style.getPropertyValue(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
                if (bgThroughSpacing != null && bgThroughSpacing != BackgroundThroughSpacing.NEVER) {
                    affectedView.setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, bgThroughSpacing);
                }
            }

            // Borders are attached only in preview mode, under the preview key rather than the
            // style key.
            if (isPreviewModeEnabled()) {
                Borders borders = style.getProperty(BackgroundBorderProperties.BORDER);

                if (borders != null) {
                    affectedView.setProperty(PreviewProperties.BORDERS, borders);
                }
            }
        }
    }

    /**
     * A null configuration counts as disabled, as in the two mode checks below.
     */
    private boolean isAccessibilityEnabled() {
        if ((mConfiguration != null)
                && mConfiguration.isAccessibilityEnabled()) {
            return true;
        }
        return false;
    }

    private boolean isPreviewModeEnabled() {
        if ((mConfiguration != null)
                && mConfiguration.isPreviewModeEnabled()) {
            return true;
        }
        return false;
    }

    private boolean isEditorModeEnabled() {
        if ((mConfiguration != null) && mConfiguration.isEditorMode()) {
            return true;
        }
        return false;
    }

    /**
     * An explicit id wins; otherwise one is built from the element and the current part instance.
     */
    private String ensureViewId(String id, AbstractElement element) {
        return id == null ? makeViewId(element, getCurrentInstance()) : id;
    }

    /**
     * Returns an ID for views built from the generated ID of the given element
     * and, if present, the generated ID of the current instance, separated by
     * a dot.
     *
     * @param element
     *            the source element of the creation process
     * @param currentInstance
     *            the current part instance
     * @return an ID for views
     */
    public static String makeViewId(AbstractElement element, AbstractPartInstance currentInstance) {
        // With element id 42 and instance id 7 the result is "42.7"; without a current instance it
        // is just "42".
        Long gid = element.getGeneratedId();
        StringBuilder uniqueId = new StringBuilder();
        uniqueId.append(gid);

        if (currentInstance != null) {
            Long instanceId = currentInstance.getGeneratedId();
            uniqueId.append(".");
            uniqueId.append(instanceId);
        }

        return uniqueId.toString();
    }

    /**
     * Sets the view id and the element's own identifier; in accessibility mode it also sets a
     * space-separated list of style names.
     */
    private void setElementIds(ParentedView view, ContentElement element, String generatedID) {
        setElementId(view, element, generatedID);
        String id = element.getId();

        if (!Utils.isEmpty(id)) {
            view.setProperty(MetadataProperties.IDENTIFIER, id);

            // Only spans and table children get a resolved identifier, evaluated through the
            // current instance, so these need a current part instance when they carry an id.
            if (element instanceof Span || element instanceof TableChild) {
                String resolvedIdentifier = getCurrentInstance()
                        .resolveDataNodeExpressions(id, LanguageContext.get(), getCurrentInstance().getPart());
                view.setProperty(MetadataProperties.RESOLVED_IDENTIFIER, resolvedIdentifier);
            }
        }

        // Style names are collected from the element style's chain and then from each applied
        // child element style's chain, with one shared set to skip duplicates.
        if (isAccessibilityEnabled()) {
            Style<?> style = element.getStyle();
            HashSet<String> included = new HashSet<String>();
            StringBuilder styleName = appendStyleNames(style, null, included);

            List<Style<?>> appliedParentChildStyles = style.getProperty(AbstractStyle.APPLIED_CHILD_ELEMENT_STYLES);
            for (Style<?> s : appliedParentChildStyles) {
                styleName = appendStyleNames(s, styleName, included);
            }


            // No style name property is set when no style in any chain has a name.
            if (styleName != null) {
                view.setProperty(MetadataProperties.STYLE_NAME, styleName.toString());
            }
        }
    }

    /**
     * Walks the chain to the root, prepending each new name with spaces replaced by underscores. A
     * style "Body Text" with parent "Base" yields "Body_Text", then "Base Body_Text"; names from a
     * later chain are prepended ahead of earlier ones.
     */
    private StringBuilder appendStyleNames(Style style, StringBuilder styleName, HashSet<String> included) {
        while (style != null) {
            String parentName = style.getName();
            // Names already collected, from this chain or an earlier one, are skipped so each
            // appears at most once.
            if (parentName != null && !included.contains(parentName)) {
                included.add(parentName);
                if (styleName == null) {
                    styleName = new StringBuilder();
                } else {
                    styleName.insert(0, " ");
                }
                styleName.insert(0, parentName.replace(' ', '_'));
            }
            style = style.getParent();
        }
        return styleName;
    }

    /**
     * A null generatedID is replaced by one built from the element and the current instance; an
     * explicit id is used as given.
     */
    private void setElementId(ParentedView view, ContentElement element,
            String generatedID) {
        String gid = generatedID == null ? makeViewId(element, getCurrentInstance()) : generatedID;

        if (gid != null) {
            view.setElementId(gid);
        }
    }

    private void setAccessibilityProperties(ContentElement element,
            ParentedView view) {
        if (element != null) {
            Style<?> style = element.getStyle();
            // The role is read through the style, so inherited roles are copied too; a null role
            // sets nothing.
            RoleType role = style.getProperty(AccessibilityProperties.ROLE);

            if (role != null) {
                view.setProperty(AccessibilityProperties.ROLE, role);
            }
        }
    }

    private void setDOMDiffProperties(ContentElement element,
            ParentedView view) {
        if (element != null) {
            // Only a diff type set directly on the element's style is copied; inherited values are
            // ignored.
            DiffType type = (DiffType) element.getStyle().getLocalProperty(DOMDiffProperties.DIFF_TYPE);
            if (type != null) {
                view.setProperty(DOMDiffProperties.DIFF_TYPE, type);
            }
        }
    }

    private void setSpellCheckProperties(HyphenationSpellcheckingPropertyGroup elementStyle, View view) {
        Language language = elementStyle.getLanguage();

        // Language.NONE is replaced by the language of the current LanguageContext; a null
        // language stays null and sets nothing.
        if (Language.NONE.equals(language)) {
            language = LanguageContext.get();
        }

        if (language != null) {
            ViewPropertiesHandler.setLanguage(view, language);
        }

        // Spell checking is copied only when the style defines it.
        Boolean spellCheck = elementStyle.getSpellchecking();

        if (spellCheck != null) {
            ViewPropertiesHandler.setSpellCheck(view, spellCheck);
        }
    }

    public PartInstancePath getCurrentInstancePath() {
        return mCurrentInstancePath;
    }

    /**
     * The path set here determines the instance suffix of every view id made afterwards, and the
     * instance used for identifier resolution.
     */
    public void setCurrentInstancePath(PartInstancePath currentInstancePath) {
        mCurrentInstancePath = currentInstancePath;
    }

    private AbstractPartInstance getCurrentInstance() {
        // Returns null when no path is set, so ids are then built without an instance suffix.
        return mCurrentInstancePath == null ? null : mCurrentInstancePath.getCurrent();
    }

    public void updateViewsSpanOffset(Map<Span, Map<FormattingToken, List<ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate>>> spanUpdateMap) {
        // Forwards the offset updates to the listener under the same gating as the other events.
        if ((mListener != null) && isFireEvents()) {
            mListener.updateViewsSpanOffset(spanUpdateMap);
        }
    }

    public FormatterEventListener getEventListener() {
        // May return null when the factory was built without a listener.
        return mListener;
    }
}
