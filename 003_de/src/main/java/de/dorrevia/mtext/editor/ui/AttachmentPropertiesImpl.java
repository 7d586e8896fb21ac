/*
 * Holds the editable settings of one attachment section: its original and replacement content,
 * page offsets and size, included page ranges, header and footer names, layouts, watermark, print
 * options and free custom properties. The long constructor reads these from a section's
 * PropertyValues, the getters and setters convert between the api enums and the model enums by
 * constant name, and apply writes the state back into a set of values to set and a set to remove,
 * compared against the current values. Header and footer names use three states: null means the
 * default from the container, an empty string means none, and any other string names one
 * explicitly. dispose releases both content providers.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.editor.attachment.AttachmentContentProvider;
import de.dorrevia.mtext.api.editor.attachment.AttachmentProperties;
import de.dorrevia.mtext.api.editor.attachment.DuplexMode;
import de.dorrevia.mtext.api.editor.attachment.Layout;
import de.dorrevia.mtext.api.editor.attachment.LayoutOccurrence;
import de.dorrevia.mtext.api.editor.attachment.PageSide;
import de.dorrevia.mtext.api.editor.attachment.WatermarkLayer;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.SectionLayoutOccurenceType;
import de.dorrevia.mtext.editor.model.SectionLayoutProperty;
import de.dorrevia.mtext.editor.model.Watermark;
import de.dorrevia.mtext.editor.model.WatermarkLayerType;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds properties of general attachments
 */
class AttachmentPropertiesImpl implements AttachmentProperties {

    /**
     * Fixed at construction and only returned by getServiceProviderId.
     */
    private final String mServiceProviderId;

    /**
     * Source of the attachment as first loaded; stays null after the short constructor, in which
     * case getOriginalContent returns null.
     */
    private AttachmentContentProvider mOriginalContentProvider;

    /**
     * Replacement content supplied by the caller; apply does not read it.
     */
    private AttachmentContentProvider mNewContent;

    /**
     * Free key/value store; the long constructor keeps the caller's map itself when one is given,
     * so changes through setCustomProperty show up in that map too.
     */
    private final HashMap<String, Object> mCustomProperties;

    /**
     * Offsets and page size are null when not set; apply then writes nothing unless the current
     * values already hold the property.
     */
    private Integer mLeft;

    private Integer mTop;

    private Integer mPageWidth;

    private Integer mPageHeight;

    private String mName;

    private boolean mUseAttachmentPageSize;

    /**
     * Starts as the range 1 to Integer.MAX_VALUE, the same value resetPageRanges restores.
     */
    private PageRange mPages = new PageRange(1, Integer.MAX_VALUE);

    private DuplexMode mDuplexMode;

    private Integer mPageNumberStart;

    /**
     * Three states: null uses the container's default footer in apply, an empty string prints no
     * footer, any other text names the footer.
     */
    private String mFooterName;

    private String mHeaderName;

    /**
     * Null means not set, so apply leaves it out unless the current values hold it.
     */
    private Boolean mFooterOnLastPage;

    /**
     * Stored as a model BreakType and exposed as a Boolean by getBreakAfter and setBreakAfter.
     */
    private BreakType mBreakAfter;

    /**
     * Null when no layouts are defined; getLayouts then returns an empty array.
     */
    private SectionLayoutProperty mLayout;

    private SectionLayoutProperty mEmptyBackPageLayout;

    /**
     * Watermark positions are held in twips here; getWatermark and setWatermark convert to and
     * from millimetres.
     */
    private Watermark mWatermark;

    private String mPaperSource;

    private String mOutputTray;

    private PageSide mPageSide;

    private String mMediumMap;

    /**
     * Leaves every setting unset: names and offsets null, page size flag false, all pages
     * included.
     */
    AttachmentPropertiesImpl(String serviceProviderId) {
        mServiceProviderId = serviceProviderId;
        mCustomProperties = new HashMap<String, Object>();
    }

    /**
     * values must not be null, because its properties are read without a check; each property is
     * copied only when it is set, so unset ones keep their field defaults.
     */
    AttachmentPropertiesImpl(String name, String serviceProviderId, AttachmentContentProvider contentProvider,
            PropertyValues values, HashMap<String, Object> properties) {
        mName = name;
        mServiceProviderId = serviceProviderId;
        mOriginalContentProvider = contentProvider;
        mCustomProperties = (properties == null) ? new HashMap<String, Object>() : properties;
        PageHeader header = values.getValue(DocumentSectionProperty.HEADER);
        // The model's NONE header becomes "none", which setHeader turns into the empty string that
        // means no header.
        if (PageHeader.NONE.equals(header)) {
            setHeader("none");
        } else if (header != null) {
            setHeader(header.getModelName());
        }
        PageFooter footer = values.getValue(DocumentSectionProperty.FOOTER);
        if (PageFooter.NONE.equals(footer)) {
            setFooter("none");
        } else if (footer != null) {
            setFooter(footer.getModelName());
        }
        // False unless the property is set and its value is true.
        setUseAttachmentPageSize(values.isSet(DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES)
                && values.getValue(DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES));
        setLeftOffset(values.isSet(DocumentSectionProperty.ATTACHMENT_LEFT) ? values
                .getValue(DocumentSectionProperty.ATTACHMENT_LEFT) : null);
        setTopOffset(values.isSet(DocumentSectionProperty.ATTACHMENT_TOP) ? values
                .getValue(DocumentSectionProperty.ATTACHMENT_TOP) : null);
        setPageWidth(values.isSet(DocumentSectionProperty.ATTACHMENT_WIDTH) ? values
                .getValue(DocumentSectionProperty.ATTACHMENT_WIDTH) : null);
        setPageHeight(values.isSet(DocumentSectionProperty.ATTACHMENT_HEIGHT) ? values
                .getValue(DocumentSectionProperty.ATTACHMENT_HEIGHT) : null);
        if (values.isSet(DocumentSectionProperty.ATTACHMENT_PAGE_RANGE)) {
            mPages = values.getValue(DocumentSectionProperty.ATTACHMENT_PAGE_RANGE);
        }
        if (values.isSet(DocumentSectionProperty.DUPLEX_MODE)) {
            // Converted by constant name, so both DuplexMode enums must share their names or
            // valueOf throws IllegalArgumentException.
            de.dorrevia.mtext.editor.model.DuplexMode duplex = values.getValue(DocumentSectionProperty.DUPLEX_MODE);
            setDuplexMode(de.dorrevia.mtext.api.editor.attachment.DuplexMode.valueOf(duplex.name()));
        }
        if (values.isSet(DocumentSectionProperty.PAGE_NUMBER_START)) {
            setPageNumberStart(values.getValue(DocumentSectionProperty.PAGE_NUMBER_START));
        }
        if (values.isSet(DocumentSectionProperty.BREAK_AFTER)) {
            // Assigned directly because setBreakAfter takes a Boolean and would lose the model's
            // break type, such as PAGE_BREAK_FORCED.
            mBreakAfter = values.getValue(DocumentSectionProperty.BREAK_AFTER);
        }
        if (values.isSet(DocumentSectionProperty.FOOTER_ON_LAST_PAGE)) {
            setFooterOnLastPage(values.getValue(DocumentSectionProperty.FOOTER_ON_LAST_PAGE));
        }
        if (values.isSet(DocumentSectionProperty.LAYOUT)) {
            mLayout = values.getValue(DocumentSectionProperty.LAYOUT);
        }
        if (values.isSet(DocumentSectionProperty.EMPTY_BACK_PAGE_LAYOUT)) {
            mEmptyBackPageLayout = values.getValue(DocumentSectionProperty.EMPTY_BACK_PAGE_LAYOUT);
        }
        if (values.isSet(DocumentSectionProperty.WATERMARK)) {
            mWatermark = values.getValue(DocumentSectionProperty.WATERMARK);
        }
        if (values.isSet(DocumentSectionProperty.PAPER_SOURCE)) {
            mPaperSource = values.getValue(DocumentSectionProperty.PAPER_SOURCE);
        }
        if (values.isSet(DocumentSectionProperty.OUTPUT_TRAY)) {
            mOutputTray = values.getValue(DocumentSectionProperty.OUTPUT_TRAY);
        }
        if (values.isSet(DocumentSectionProperty.PAGE_SIDE)) {
            // Model PageSide converted to the api PageSide by constant name.
            mPageSide = PageSide.valueOf(values.getValue(DocumentSectionProperty.PAGE_SIDE).name());
        }
        if (values.isSet(DocumentSectionProperty.MEDIUM_MAP)) {
            mMediumMap = values.getValue(DocumentSectionProperty.MEDIUM_MAP);
        }
    }

    @Override
    public InputStream getOriginalContent() throws OperationFailedException {
        // Asks the provider for a stream on every call; null when no original content was given.
        if (mOriginalContentProvider != null) {
            return mOriginalContentProvider.createInputStream();
        } else {
            return null;
        }
    }

    @Override
    public void setNewContent(AttachmentContentProvider contentProvider) {
        mNewContent = contentProvider;
    }

    @Override
    public InputStream getNewContent() throws OperationFailedException {
        return (mNewContent == null) ? null : mNewContent.createInputStream();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String templateName) {
        mName = templateName;
    }

    @Override
    public String getServiceProviderId() {
        return mServiceProviderId;
    }

    @Override
    public boolean isPrintHeader() {
        // Only the empty string suppresses the header; both null (default) and an explicit name
        // count as printing.
        if (mHeaderName != null && mHeaderName.length() <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public void setPrintHeader(boolean value) {
        // Turning printing on turns "" back into null so the default header applies again, and
        // leaves an explicit name unchanged; turning it off stores "".
        if (value) {
            if ("".equals(mHeaderName)) {
                mHeaderName = null;
            }
        } else {
            mHeaderName = "";
        }
    }

    @Override
    public boolean isPrintFooter() {
        if (mFooterName != null && mFooterName.length() <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public void setPrintFooter(boolean value) {
        // Same rule as setPrintHeader: true clears only the "" marker, false stores it.
        if (value) {
            if ("".equals(mFooterName)) {
                mFooterName = null;
            }
        } else {
            mFooterName = "";
        }
    }

    @Override
    public boolean isUseAttachmentPageSize() {
        return mUseAttachmentPageSize;
    }

    @Override
    public void setUseAttachmentPageSize(boolean value) {
        mUseAttachmentPageSize = value;
    }

    @Override
    public Object getCustomProperty(String key) {
        return mCustomProperties.get(key);
    }

    @Override
    public void setCustomProperty(String key, Object value) {
        mCustomProperties.put(key, value);
    }

    @Override
    public Integer getLeftOffset() {
        return mLeft;
    }

    @Override
    public void setLeftOffset(Integer value) {
        mLeft = value;
    }

    @Override
    public Integer getTopOffset() {
        return mTop;
    }

    @Override
    public void setTopOffset(Integer top) {
        mTop = top;
    }

    @Override
    public Integer getPageWidth() {
        return mPageWidth;
    }

    @Override
    public void setPageWidth(Integer width) {
        mPageWidth = width;
    }

    @Override
    public Integer getPageHeight() {
        return mPageHeight;
    }

    @Override
    public void setPageHeight(Integer height) {
        mPageHeight = height;
    }

    /**
     * Returns the live map, not a copy.
     */
    HashMap<String, Object> getCustomProperties() {
        return mCustomProperties;
    }

    @Override
    public de.dorrevia.mtext.api.editor.attachment.PageRange[] getPageRanges() {
        // Each model interval is a Point whose x is the first page and y the last; each becomes
        // one api PageRange.
        Point[] rangeIntervals = mPages.getRangeIntervals();
        de.dorrevia.mtext.api.editor.attachment.PageRange[] result = new de.dorrevia.mtext.api.editor.attachment.PageRange[rangeIntervals.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new de.dorrevia.mtext.api.editor.attachment.PageRange(rangeIntervals[i].getX(),
                    rangeIntervals[i].getY());
        }
        return result;
    }

    @Override
    public void setPageRanges(de.dorrevia.mtext.api.editor.attachment.PageRange[] pageRanges) {
        // Starts from the range Integer.MAX_VALUE to Integer.MAX_VALUE instead of the default 1 to
        // Integer.MAX_VALUE, then adds each given range through addPageRange; a null array throws
        // NullPointerException in the loop.
        mPages = new PageRange(Integer.MAX_VALUE, Integer.MAX_VALUE);
        for (de.dorrevia.mtext.api.editor.attachment.PageRange pageRange : pageRanges) {
            addPageRange(pageRange);
        }
    }

    @Override
    public void removePage(int pageNumber) {
        // remove returns the updated range, which replaces mPages; every add and remove call here
        // passes Integer.MAX_VALUE as the second argument.
        mPages = mPages.remove(pageNumber, Integer.MAX_VALUE);

    }

    @Override
    public boolean isPageIncluded(int pageNumber) {
        return mPages.isValid(pageNumber);
    }

    @Override
    public void resetPageRanges() {
        mPages = new PageRange(1, Integer.MAX_VALUE);
    }

    @Override
    public void addPage(int pageNumber) {
        mPages = mPages.add(pageNumber, Integer.MAX_VALUE);
    }

    @Override
    public void addPageRange(de.dorrevia.mtext.api.editor.attachment.PageRange pageRange) {
        // Converts the api range to a model range before merging it in.
        PageRange range = new PageRange(pageRange.getFrom(), pageRange.getTo());
        mPages = mPages.add(range, Integer.MAX_VALUE);
    }

    @Override
    public void removePageRange(de.dorrevia.mtext.api.editor.attachment.PageRange pageRange) {
        PageRange range = new PageRange(pageRange.getFrom(), pageRange.getTo());
        mPages = mPages.remove(range, Integer.MAX_VALUE);
    }

    /**
     * Exposes the live model range that apply writes as ATTACHMENT_PAGE_RANGE.
     */
    public PageRange getPageRange() {
        return mPages;
    }

    @Override
    public void setDuplexMode(DuplexMode value) {
        mDuplexMode = value;
    }

    @Override
    public DuplexMode getDuplexMode() {
        return mDuplexMode;
    }

    @Override
    public Integer getPageNumberStart() {
        return mPageNumberStart;
    }

    @Override
    public void setPageNumberStart(Integer value) {
        mPageNumberStart = value;
    }

    @Override
    public String getFooter() {
        return mFooterName;
    }

    @Override
    public void setFooter(String value) {
        // "none" is stored as "", the marker for no footer; null is kept as null, meaning the
        // default footer.
        if ("none".equals(value)) {
            value = "";
        }
        mFooterName = value;
    }

    boolean isExplicitFooterSet() {
        // Explicit only for a non-empty name; null (default) and "" (none) both return false.
        if (mFooterName != null && mFooterName.length() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String getHeader() {
        return mHeaderName;
    }

    @Override
    public void setHeader(String value) {
        // Same normalisation as setFooter: "none" becomes "", the no-header marker.
        if ("none".equals(value)) {
            value = "";
        }
        mHeaderName = value;
    }

    boolean isExplicitHeaderSet() {
        if (mHeaderName != null && mHeaderName.length() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public Boolean getFooterOnLastPage() {
        return mFooterOnLastPage;
    }

    @Override
    public void setFooterOnLastPage(Boolean value) {
        mFooterOnLastPage = value;
    }

    @Override
    public Boolean getBreakAfter() {
        // PAGE_BREAK and PAGE_BREAK_FORCED both read as true, any other break type as false, and
        // an unset value as null.
        if (mBreakAfter != null) {
            if (BreakType.PAGE_BREAK.equals(mBreakAfter) || BreakType.PAGE_BREAK_FORCED.equals(mBreakAfter)) {
                return true;
            } else {
                return false;
            }
        } else {
            return null;
        }
    }

    @Override
    public Layout[] getLayouts() {
        if (mLayout == null) {
            return new Layout[0];
        }
        ArrayList<Layout> result = new ArrayList<Layout>();
        // Each model occurrence type is converted to LayoutOccurrence by name; types whose layout
        // name is null are skipped, so the array may be shorter than the list of types.
        for (SectionLayoutOccurenceType type : mLayout.getTypes()) {
            LayoutOccurrence occurrence = LayoutOccurrence.valueOf(type.name());
            String name = mLayout.getLayoutName(type);
            if (name != null) {
                result.add(new Layout(occurrence, mLayout.getLayoutName(type)));
            }
        }
        return result.toArray(new Layout[result.size()]);
    }

    @Override
    public Layout[] getEmptyBackPageLayouts() {
        if (mEmptyBackPageLayout == null) {
            return new Layout[0];
        }
        ArrayList<Layout> result = new ArrayList<Layout>();
        for (SectionLayoutOccurenceType type : mEmptyBackPageLayout.getTypes()) {
            LayoutOccurrence occurrence = LayoutOccurrence.valueOf(type.name());
            String name = mEmptyBackPageLayout.getLayoutName(type);
            if (name != null) {
                result.add(new Layout(occurrence, mEmptyBackPageLayout.getLayoutName(type)));
            }
        }
        return result.toArray(new Layout[result.size()]);
    }

    @Override
    public void setLayouts(Layout[] layouts) {
        // Null is rejected; an empty array clears the layouts; otherwise the layouts are rebuilt
        // from scratch rather than merged with the old ones.
        if (layouts == null) {
            throw new NullPointerException("The layouts parameter in setLayouts() must not be null");
        }
        if (layouts.length == 0) {
            mLayout = null;
            return;
        }
        mLayout = new SectionLayoutProperty();
        for (Layout layout : layouts) {
            addLayout(layout);
        }
    }

    private void addLayout(Layout layout) {
        // Creates the holder lazily so the public addLayout works when no layouts were defined
        // yet.
        if (mLayout == null) {
            mLayout = new SectionLayoutProperty();
        }
        SectionLayoutOccurenceType occurrence = SectionLayoutOccurenceType.valueOf(layout.getOccurrence().name());
        mLayout.putLayoutDefintion(occurrence, layout.getLayoutName());
    }

    @Override
    public void addLayout(LayoutOccurrence occurrence, String layout) {
        // Wraps the pair in a Layout and delegates to the private overload.
        addLayout(new Layout(occurrence, layout));
    }

    @Override
    public void removeLayout(LayoutOccurrence occurrence) {
        if (occurrence == null) {
            throw new NullPointerException("The occurrence parameter in removeLayout() must not be null.");
        }
        // The api occurrence is converted to the model type by name before removal.
        mLayout.removeLayoutDefinition(SectionLayoutOccurenceType.valueOf(occurrence.name()));
    }

    @Override
    public void setEmptyBackPageLayouts(Layout[] layouts) {
        if (layouts == null) {
            throw new NullPointerException("The layouts parameter in setEmptyBackPageLayouts() must not be null");
        }
        if (layouts.length == 0) {
            mEmptyBackPageLayout = null;
            return;
        }
        // Built with the true flag, as addEmptyBackPageLayout also does, while mLayout uses the
        // no-argument constructor.
        mEmptyBackPageLayout = new SectionLayoutProperty(true);
        for (Layout layout : layouts) {
            addEmptyBackPageLayout(layout);
        }
    }

    private void addEmptyBackPageLayout(Layout layout) {
        if (mEmptyBackPageLayout == null) {
            mEmptyBackPageLayout = new SectionLayoutProperty(true);
        }
        SectionLayoutOccurenceType occurrence = SectionLayoutOccurenceType.valueOf(layout.getOccurrence().name());
        mEmptyBackPageLayout.putLayoutDefintion(occurrence, layout.getLayoutName());
    }

    @Override
    public void addEmptyBackPageLayout(LayoutOccurrence occurrence, String layout) {
        // EVEN and ODD are rejected with IllegalArgumentException before anything is stored.
        if (LayoutOccurrence.EVEN.equals(occurrence) || LayoutOccurrence.ODD.equals(occurrence)) {
            throw new IllegalArgumentException("Layout occurrence " + occurrence
                    + " must not be used for empty back page layout.");
        }
        addEmptyBackPageLayout(new Layout(occurrence, layout));
    }

    @Override
    public void removeEmptyBackPageLayout(LayoutOccurrence occurrence) {
        if (occurrence == null) {
            throw new NullPointerException("The occurrence parameter in removeEmptyBackPageLayout() must not be null.");
        }
        mEmptyBackPageLayout.removeLayoutDefinition(SectionLayoutOccurenceType.valueOf(occurrence.name()));
    }

    @Override
    public void setBreakAfter(Boolean value) {
        // Null clears the setting, true stores PAGE_BREAK and false stores NONE; a
        // PAGE_BREAK_FORCED read from the section is therefore replaced by PAGE_BREAK once this is
        // called with true.
        if (value == null) {
            mBreakAfter = null;
        } else if (value) {
            mBreakAfter = BreakType.PAGE_BREAK;
        } else {
            mBreakAfter = BreakType.NONE;
        }
    }

    @Override
    public de.dorrevia.mtext.api.editor.attachment.Watermark getWatermark() {
        if (mWatermark == null) {
            return null;
        }
        // The layer defaults to BACKGROUND when the model watermark has none; otherwise it is
        // converted by constant name.
        WatermarkLayer layer = WatermarkLayer.BACKGROUND;
        if (mWatermark.getLayer() != null) {
            layer = WatermarkLayer.valueOf(mWatermark.getLayer().name());
        }
        // Left and top are converted from twips to millimetres.
        return new de.dorrevia.mtext.api.editor.attachment.Watermark(mWatermark.getModelName(),
                Constants.twipsToUnit(mWatermark.getLeft(), Constants.MTextUnit.MM),
                Constants.twipsToUnit(mWatermark.getTop(), Constants.MTextUnit.MM), layer);
    }

    @Override
    public void setWatermark(de.dorrevia.mtext.api.editor.attachment.Watermark value) {
        if (value == null) {
            mWatermark = null;
        } else {
            // The layer must not be null, because its name is read; positions go from millimetres
            // to whole twips through mmToTwipsI.
            WatermarkLayerType layer = WatermarkLayerType.valueOf(value.getLayer().name());
            mWatermark = new de.dorrevia.mtext.editor.model.Watermark(value.getModelName(), Constants
                    .mmToTwipsI(value.getPositionX()), Constants.mmToTwipsI(value.getPositionY()), layer);
        }
    }

    @Override
    public String getPaperSource() {
        return mPaperSource;
    }

    @Override
    public void setPaperSource(String value) {
        mPaperSource = value;
    }

    @Override
    public String getOutputTray() {
        return mOutputTray;
    }

    @Override
    public void setOutputTray(String value) {
        mOutputTray = value;
    }

    @Override
    public PageSide getPageSide() {
        return mPageSide;
    }

    @Override
    public void setPageSide(PageSide value) {
        mPageSide = value;
    }

    @Override
    public String getMediumMap() {
        return mMediumMap;
    }

    @Override
    public void setMediumMap(String value) {
        mMediumMap = value;
    }

    void dispose() {
        // Releases each provider that is present; either may be null.
        if (mOriginalContentProvider != null) {
            mOriginalContentProvider.dispose();
        }
        if (mNewContent != null) {
            mNewContent.dispose();
        }
    }

    /**
     * Writes this state into toSet and toRemove; current holds the section's existing values and
     * may be null, and cont supplies the default header and footer. Page range and the page size
     * flag are always written, the rest through applyProperty or removeProperty.
     */
    void apply(PropertyValues toSet, PropertyValues toRemove, PropertyValues current, HeaderFooterContainer cont) {
        toSet.setValue(DocumentSectionProperty.ATTACHMENT_PAGE_RANGE, getPageRange());
        toSet.setValue(DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES, isUseAttachmentPageSize());
        applyProperty(DocumentSectionProperty.ATTACHMENT_LEFT, toSet, current, getLeftOffset());
        applyProperty(DocumentSectionProperty.ATTACHMENT_TOP, toSet, current, getTopOffset());
        applyProperty(DocumentSectionProperty.ATTACHMENT_WIDTH, toSet, current, getPageWidth());
        applyProperty(DocumentSectionProperty.ATTACHMENT_HEIGHT, toSet, current, getPageHeight());
        applyProperty(DocumentSectionProperty.DUPLEX_MODE, toSet, current, getDuplexMode() == null ? null
                : de.dorrevia.mtext.editor.model.DuplexMode.valueOf(getDuplexMode().name()));
        applyProperty(DocumentSectionProperty.PAGE_NUMBER_START, toSet, current, getPageNumberStart());
        applyProperty(DocumentSectionProperty.FOOTER_ON_LAST_PAGE, toSet, current, getFooterOnLastPage());

        // An explicit name is written as a PageHeader; a null name takes the container's header;
        // the empty-string marker writes PageHeader.NONE.
        if (isExplicitHeaderSet()) {
            applyProperty(DocumentSectionProperty.HEADER, toSet, current, new PageHeader(getHeader()));
        } else if (isPrintHeader()) {
            toSet.setValue(DocumentSectionProperty.HEADER, cont.getHeader());
        } else {
            toSet.setValue(DocumentSectionProperty.HEADER, PageHeader.NONE);
        }

        if (isExplicitFooterSet()) {
            applyProperty(DocumentSectionProperty.FOOTER, toSet, current, new PageFooter(getFooter()));
        } else if (isPrintFooter()) {
            toSet.setValue(DocumentSectionProperty.FOOTER, cont.getFooter());
        } else {
            toSet.setValue(DocumentSectionProperty.FOOTER, PageFooter.NONE);
        }

        applyProperty(DocumentSectionProperty.LAYOUT, toSet, current, mLayout);
        applyProperty(DocumentSectionProperty.EMPTY_BACK_PAGE_LAYOUT, toSet, current, mEmptyBackPageLayout);

        // No watermark means removal, but only when current holds one. A watermark with an empty
        // model name goes through applyProperty with null, so toSet receives null only if current
        // holds a watermark.
        if (mWatermark == null) {
            removeProperty(DocumentSectionProperty.WATERMARK, toRemove, current);
        } else if (mWatermark.getModelName().length() > 0) {
            applyProperty(DocumentSectionProperty.WATERMARK, toSet, current, mWatermark);
        } else {
            applyProperty(DocumentSectionProperty.WATERMARK, toSet, current, null);
        }
        applyProperty(DocumentSectionProperty.PAPER_SOURCE, toSet, current, mPaperSource);
        applyProperty(DocumentSectionProperty.OUTPUT_TRAY, toSet, current, mOutputTray);
        applyProperty(DocumentSectionProperty.PAGE_SIDE, toSet, current, (mPageSide == null) ? null
                : de.dorrevia.mtext.editor.model.PageSide.valueOf(mPageSide.name()));
        applyProperty(DocumentSectionProperty.MEDIUM_MAP, toSet, current, mMediumMap);
        applyProperty(DocumentSectionProperty.BREAK_AFTER, toSet, current, mBreakAfter);
    }

    /**
     * Marks the property for removal by putting null into toRemove, and only when current exists
     * and has it set.
     */
    private <T> void removeProperty(DocumentSectionProperty<T> property, PropertyValues toRemove, PropertyValues current) {
        if (current != null && current.isSet(property)) {
            toRemove.setValue(property, null);
        }
    }

    /**
     * A non-null value is always written; a null value is written only when current holds the
     * property. Example: mLeft null and current has ATTACHMENT_LEFT gives toSet a null entry,
     * while current lacking it leaves toSet untouched.
     */
    private <T> void applyProperty(DocumentSectionProperty<T> property, PropertyValues apply, PropertyValues current,
            T value) {
        if (value != null || current != null && current.isSet(property)) {
            apply.setValue(property, value);
        }
    }
}
