/*
 * Models one section of an editor document: an ordered run of child parts (paragraphs, tables,
 * inner sections) together with a store of section properties. Almost every getter resolves
 * through getPropertyValue, which takes the section's own value, then asks the section layout
 * chosen for the current page through the document's page number provider, and finally uses the
 * property default. Page and column geometry combines those resolved values with per-pass override
 * fields, each holding -1 while unset. Structural edits (inserting a following section, joining,
 * page breaks, column changes) record steps with the document's undo manager around their
 * mutations. A listener on the property store fires part-change events while the document is not
 * loading and drops the cached attachment URL. Attachment support walks the pages of an attached
 * image through the document's bitmap resolver, first storing long data URLs as embedded document
 * objects.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.prop.Property;
import de.dorrevia.mtext.editor.model.prop.PropertyCategory;
import de.dorrevia.mtext.editor.model.prop.PropertyChangeListener;
import de.dorrevia.mtext.editor.model.prop.PropertyValue;
import de.dorrevia.mtext.editor.model.prop.PropertyValueContext;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.escapers.URIEscaper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Point;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.util.ImageUtil;
import org.apache.xmlgraphics.util.uri.DataURIResolver;

public class DocumentSection extends AbstractDocumentSection
        implements Element, DocumentSectionElement {
    /**
     * Keys that joinWith carries over as one group when the joined section brings attachment page
     * images but this section already has visible content. Each key is copied from the other
     * section or removed here, so the placement always matches the pages that moved.
     */
    private static final DocumentSectionProperty[] COPY_ATTACHMENT_PROPERTES = {
            DocumentSectionProperty.ATTACHMENT_URL,
            DocumentSectionProperty.ATTACHMENT_PAGE_RANGE,
            DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES,
            DocumentSectionProperty.ATTACHMENT_LEFT,
            DocumentSectionProperty.ATTACHMENT_TOP,
            DocumentSectionProperty.ATTACHMENT_WIDTH,
            DocumentSectionProperty.ATTACHMENT_HEIGHT,
            DocumentSectionProperty.ATTACHMENT_PAGE_RANGE};
    /**
     * Parent section, also passed to the superclass; insertDocumentSection gives new sibling
     * sections this same parent and asks it to place them.
     */
    private DocumentSection mParentSection;
    /**
     * True when some child paragraph ends in a column break; checkManualColumnBreak can only lower
     * it, and newUndoDeleteOperation records it for column undo.
     */
    private boolean mManualColumnBreak = false;
    /**
     * -1 means no override; any other value is returned by getLeftInset ahead of the property,
     * except for text frames, which always report 0.
     */
    private int mCurrentLeftMarginOverride = -1;
    /**
     * -1 means no override; when set, getPageHeight returns it without subtracting insets or
     * footer.
     */
    private int mCurrentLogicalPageHeightOverride = -1;

    /**
     * Single live store for all section properties; getProperties hands out this same object, so
     * writes through it also trigger the change listener.
     */
    private final PropertyValues mProperties = new PropertyValues();
    /**
     * Read and written only through isExplicit and setExplicit; no logic shown here consults it.
     */
    private boolean mExplicit;
    /**
     * -1 means unset; getPhysicalPageWidth returns any other value in place of the page-size
     * width.
     */
    private int mCurrentPhysicalPageWidthOverride = -1;
    /**
     * -1 means unset; getPhysicalPageHeight returns any other value in place of the page-size
     * height.
     */
    private int mCurrentPhysicalPageHeightOverride = -1;
    /**
     * Stored and returned as is; no computation shown here reads it.
     */
    private Point mFirstPageSizeOverride;
    private boolean mOptionalEditable;
    /**
     * Cache for embedDataAttachment; null forces a recompute, and the property listener resets it
     * whenever ATTACHMENT_URL changes.
     */
    private String mEmbeddedDataAttachmentUrl;

    /**
     * Builds a section under the given parent, assigns the font to the section's own element, then
     * hooks the property listener.
     */
    public DocumentSection(Document document, DocumentSection parent,
            FontData font) {
        super(document, parent);
        mParentSection = parent;
        updateElementFont(font);
        initPropertyListeners();
    }

    /**
     * Registered at the AFTER stage, so the handler runs once the new value is already stored and
     * listeners notified by firePartChanged read it.
     */
    private void initPropertyListeners() {
        mProperties.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public <T> void propertyChanged(Property<T> prop, PropertyValue<T> newValue) {
                // No part-change events are fired while the document reports that it is loading.
                if (!getDocument().isLoading()) {
                    firePartChanged();
                }
                // A new attachment URL invalidates the embedded-URL cache so the next page walk
                // re-embeds or re-reads the link.
                if (prop == DocumentSectionProperty.ATTACHMENT_URL) {
                    mEmbeddedDataAttachmentUrl = null;
                }
            }
        }, PropertyValues.PropertyChangeStage.AFTER);
        // Gives the store the document's context provider for the values it keeps.
        mProperties.setContextProvider(mDocument.getPropertyValueContextProvider());
    }

    @Override
    public ElementType getType() {
        return ElementType.DOCUMENT_SECTION;
    }

    /**
     * Inserts a child section at the given child index; its start offset is the end offset of the
     * preceding child, or this section's start for index 0. Example: insertAt 2 with child 1
     * ending at 40 gives offset 40. The insertion always fires an event.
     */
    void addSection(int insertAt, AbstractDocumentSection section)
            throws IndexOutOfBoundsException {
            int offset;
            if (insertAt > 0) {
                offset = ((AbstractDocumentPart) getChild(insertAt - 1))
                        .getEndOffset();
            } else {
                offset = getStartOffset();
            }
            addSectionChild(insertAt, offset, section, true);
    }

    /**
     * Usable page height, chosen in order: an explicit override as is; a logical height (own or
     * from layout) capped by the physical room; otherwise the physical room itself. Example:
     * physical 800, bottom inset 50, top 60, footer 40 gives room 650, so a logical height of 700
     * yields 650 and 600 yields 600.
     */
    public int getPageHeight() {
        if (isLogicalPageHeightOverrideSet()) {
            return getLogicalPageHeight();
        } else if (isLogicalPageHeightPropertySet(true)) {
            // In this branch an unset bottom inset counts as 0, whereas the last branch uses
            // getBottomInset with its derived default.
            int bottomInset = 0;
            Integer bottomInsetProperty = getBottomInsetProperty();
            if (bottomInsetProperty != null) bottomInset = bottomInsetProperty;
            int maxRealPageHeight = getPhysicalPageHeight() - bottomInset
                    - getTopInset() - getFooterHeight();
            if (getLogicalPageHeight() < maxRealPageHeight) {
                return getLogicalPageHeight();
            } else {
                return maxRealPageHeight;
            }
        } else {
            return getPhysicalPageHeight() - getBottomInset() - getTopInset()
                    - getFooterHeight();
        }
    }

    /**
     * Landscape swaps the page-size dimensions: a 600 by 800 size in landscape gives height 600. A
     * non -1 override wins over both.
     */
    public int getPhysicalPageHeight() {
        if (mCurrentPhysicalPageHeightOverride != -1) {
            return mCurrentPhysicalPageHeightOverride;
        }
        return isLandscape() ? getPageSize().getWidth() : getPageSize()
                .getHeight();
    }

    /**
     * Same swap as the height; the override is applied after the page-size lookup and replaces its
     * result.
     */
    public int getPhysicalPageWidth() {
        DocumentSection section = this;
        int result = section.isLandscape() ? section.getPageSize().getHeight()
                                        : section.getPageSize().getWidth();
        		if(mCurrentPhysicalPageWidthOverride!=-1) {
        			result=mCurrentPhysicalPageWidthOverride;
        		}
        		return result;
    }

    /**
     * True whenever the resolved frame position is non-null, which includes positions supplied by
     * a layout or a default.
     */
    public boolean isTextFrame() {
        if (getTextFramePosition() != null) {
            return true;
        }
        return false;
    }

    /**
     * Creates the next sibling section right after this one and returns it. The undo step is
     * recorded before any change; position only feeds that step. The new section receives a copy
     * of all properties, and the visitor handler, if present, is told this section has ended.
     */
    @Override
    DocumentSection insertDocumentSection(int position, boolean undoable)
            throws DocumentOperationException {
        if (undoable) {
            getDocument().getUndoManager().addUndo(
                    new UndoInsertBreak(false, position,
                            BreakType.SECTION_BREAK, false, null,
                            1));
        }
        // The new section shares this section's parent section and takes the font of this
        // section's element letter.
        DocumentSection section = new DocumentSection(mDocument, mParentSection,
                ((Letter) mElement).getFont());
        // With no parent part the section is top level, so the document's section list receives
        // it; otherwise it goes into the parent section directly after this one.
        if (mParent == null) {
            int idx = mDocument.getChildIndex(this) + 1;
            mDocument.addSection(idx, section);
        } else {
            int idx = mParent.getChildIndex(this) + 1;
            mParentSection.addSection(idx, section);
        }
        // Copying runs after insertion; with undoable set, setProperties adds its own undo step on
        // top of the break step.
        copyProperties(undoable, section);
        IncrementalVisitorHandler visitorHandler = mDocument.getVisitorHandler();
        if (visitorHandler != null) {
            visitorHandler.endSection(this);
        }
        return section;
    }

    private void copyProperties(boolean undoable, DocumentSection section) {
        // getCopy gives the new section its own store, so later edits to either section do not
        // leak into the other.
        section.setProperties(mProperties.getCopy(), undoable);
    }

    /**
     * Builds a header instance owned by this section with the section element's font; no undo step
     * is recorded here.
     */
    @Override
    PageHeaderInstance insertPageHeaderInstance(int position)
            throws DocumentOperationException {
        PageHeaderInstance result = new PageHeaderInstance(mDocument, this,
                                ((Letter) mElement).getFont(), position);
        return result;
    }

    /**
     * Footer counterpart of insertPageHeaderInstance, with the same owner and font.
     */
    @Override
    PageFooterInstance insertPageFooterInstance(int position)
            throws DocumentOperationException {
        PageFooterInstance result = new PageFooterInstance(mDocument, this,
                                ((Letter) mElement).getFont(), position);
        return result;
    }

    /**
     * Also passes the resolved watermark, which may come from the section layout rather than the
     * section itself.
     */
    @Override
    WatermarkInstance insertWatermarkInstance(int position)
            throws DocumentOperationException {
        WatermarkInstance result = new WatermarkInstance(mDocument, this,
                                ((Letter) mElement).getFont(), position, getWatermark());
        return result;
        }

    /**
     * Ignores the requested position and the split and model flags: the table is always appended
     * after the last child, and the reported offset is 0.
     */
    @Override
    InsertTableResult insertTable(int position, FontData font,
            boolean fireEvent, boolean splitAtParagraphEnd, boolean isInModel)
            throws DocumentOperationException {
        return new InsertTableResult(0, addTable(getChildCount(), font,
                fireEvent));
    }

    /**
     * Same start offset rule as addSection, but the table is registered one offset earlier.
     * Example: child 1 ending at 40 with insertAt 2 passes 39.
     */
    @Override
    Table addTable(int insertAt, FontData font, boolean fireEvent)
            throws DocumentOperationException {
        int position;
        if (insertAt > 0) {
            position = ((AbstractDocumentPart) getChild(insertAt - 1))
                    .getEndOffset();
        } else {
            position = getStartOffset();
        }
        Table table = new Table(mDocument, this, font);
        addSectionChild(insertAt, position - 1, table, fireEvent);
        return table;
    }

    /**
     * Moves every child of another section to the end of this one and returns 1; any other part
     * type returns 0 without change. The other section's delete undo is recorded first, anchored
     * at this section's last offset. Properties then follow one of two rules, and the property
     * change gets its own undo step.
     */
    @Override
    int joinWith(AbstractDocumentPart part, int deleteCount, boolean undoable) {
        if (part instanceof AbstractDocumentSection) {
            AbstractDocumentSection other = (AbstractDocumentSection) part;
            int len = getChildCount();
            int otherLen = other.getChildCount();
            // Measured before the children move in, since the moved children would otherwise
            // always make this section look non-empty.
            boolean hasContent = hasVisibleContent();
            UndoManager um = null;
            if (undoable) {
                um = mDocument.getUndoManager();
                int ofs = getEndOffset() - 1;
                um.addUndo(part.newUndoDeleteOperation(ofs));
            }
            boolean moveAttachment = false;
            for (int i = 0; i < otherLen; i++) {
                Element child = other.getChild(i);
                if (child instanceof Image && ((Image) child)
                        .isAttachmentPageImage()) {
                    moveAttachment = true;
                }
                // Children keep their order and are appended after the len existing ones.
                internalAdd(len + i, child);
            }
            if (other instanceof DocumentSection) {
                DocumentSectionProperty[] copyProperties = null;
                if (moveAttachment) {
                    // An attachment URL set from the model is not moved
                    moveAttachment = !((DocumentSection) other)
                            .isPropertySetFromModel("AttachmentURL");
                }
                // An empty receiving section takes over every property of the other; a non-empty
                // one takes only the attachment group, and only when attachment pages moved.
                if (!hasContent) {
                    copyProperties = DocumentSectionProperty.listAllProperties();
                } else if (moveAttachment) {
                    copyProperties = COPY_ATTACHMENT_PROPERTES;
                }
                if (copyProperties != null) {
                    PropertyValues original = null;
                    if (um != null) {
                        // Snapshot taken before the copy loop so undo can restore the exact
                        // previous state.
                        original = getProperties().clone();
                    }
                    for (DocumentSectionProperty property : copyProperties) {
                        // Keys unset on the other section are removed here as well, so each copied
                        // key ends up matching the other section.
                        if (((DocumentSection) other).mProperties.isSet(property)) {
                            Object propertyValue = ((DocumentSection) other).getPropertyValue(property);
                            setProperty(property, propertyValue);
                        } else if (mProperties.isSet(property)) {
                            mProperties.remove(property);
                        }
                    }
                    if (um != null) {
                        um.addUndo(new UndoSetSectionProperties(false, this,
                                original, getProperties()));
                    }
                }
            }
            // One event covers both the moved children and the property changes.
            firePartChanged();
            return 1;
        }
        return 0;
    }

    @Override
    boolean canJoinWith(AbstractDocumentPart part) {
        return (part instanceof AbstractDocumentSection);
    }

    /**
     * Builds the steps that recreate this section if its deletion is undone: restore its
     * properties, restore the column setup when there was more than one column, and re-insert
     * either a section break (top level) or an inner section at its old child index.
     */
    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        UndoGroup group = new UndoGroup();
        // The group refers to the live store rather than a clone.
        PropertyValues undoProperties = mProperties;
        group.add(new UndoSetSectionProperties(true, this, null, undoProperties));
        int columnCount = getColumnCount();
        if (columnCount > 1) {
            group.add(new UndoSetColumnCount(this, mManualColumnBreak, false));
        }
        if (mParent == null) {
            group.add(new UndoInsertBreak(true, position,
                    BreakType.SECTION_BREAK, false, null,
                    1));
        } else {
            group.add(new UndoInsertInnerSection(true, position,
                    (AbstractDocumentSection) mParent,
                    mParent.getChildIndex(this), getElementFont(), mProperties));
        }
        return group;
    }

    /**
     * Debug text in the form "<s length c=columns>", then each child's text, then "</s>". Example:
     * a 12-character single-column section prints "<s 12 c=1>...</s>".
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append('<');
        result.append("s");
        result.append(' ');
        result.append(getLength());
        result.append(" c=");
        result.append(getColumnCount());
        result.append('>');
        for (int i = 0; i < getChildCount(); i++) {
            result.append(getChild(i).toString());
        }
        result.append("</");
        result.append("s");
        result.append('>');
        return result.toString();
    }

    /**
     * Width between the given insets. A text frame inside a section reads its frame width: a
     * negative width stretches to the parent's right edge, a positive one is used minus the
     * insets, and 0 gives the full page width only when the parent is top level or sits in a page
     * header instance. Every other case takes the parent's inner width, or the page width at top
     * level, minus the insets; a non-null parent must then be a DocumentSection.
     */
    private int getSectionWidth(int leftInset, int rightInset) {
        de.dorrevia.mtext.editor.device.Point textFramePosition = getTextFramePosition();
        AbstractDocumentPart parent = getParent();
        if (parent instanceof DocumentSection && textFramePosition != null) {
            Integer frameWidth = getTextFrameWidth();
            if (frameWidth != null) {
                // Example: relative anchor, parent inner width 500, frame x 100, insets 10 and 10
                // gives 500 - 100 - 20 = 380.
                if (frameWidth < 0) {
                    Anchor anchor = getTextFrameAnchor();
                    int width;
                    DocumentSection parentSection = ((DocumentSection) parent);
                    if (anchor != null && anchor.getHorizontal().isRelative()) {
                        width = parentSection.getInnerWidth();
                    } else {
                        // A non-relative anchor measures from the page origin, so the parent's
                        // right edge is its outer left plus outer width.
                        width = parentSection.getOuterWidth()
                                + parentSection.getOuterLeft();
                    }
                    int left = textFramePosition.getX();
                    return width - left - leftInset - rightInset;
                } else if (frameWidth > 0) {
                    return frameWidth - leftInset - rightInset;
                } else if (parent.getParent() == null
                        || (parent
                                .getParent() instanceof AbstractPageHeaderInstance)) {
                    // Insets are not subtracted on this path.
                    return getPhysicalPageWidth();
                }
            }
        }
        int width = (parent == null) ? getPhysicalPageWidth() : ((DocumentSection) parent).getInnerWidth();
        return width - leftInset - rightInset;
    }

    /**
     * Frames inside a section are placed by their own x; a relative horizontal anchor adds the
     * parent's inner left. Example: x 30, parent inner left 70 gives 100. All other sections defer
     * to the superclass.
     */
    @Override
    public int getOuterLeft() {
        de.dorrevia.mtext.editor.device.Point textFramePosition = getTextFramePosition();
        if (getParent() instanceof DocumentSection && textFramePosition != null) {
            int x = textFramePosition.getX();
            Anchor anchor = getTextFrameAnchor();
            if (anchor != null && anchor.getHorizontal().isRelative()) {
                x += ((DocumentSection) getParent()).getInnerLeft();
            }
            return x;
        }
        return super.getOuterLeft();
    }

    /**
     * Inverse of getOuterLeft: takes an absolute left, turns it back into an anchor-relative x,
     * and keeps the frame's y. Needs a frame position to exist, which callers check with
     * isTextFrame.
     */
    private void setTextFrameLeft(int value) {
        de.dorrevia.mtext.editor.device.Point position = getTextFramePosition();
        Anchor anchor = getTextFrameAnchor();
        if (anchor != null && anchor.getHorizontal().isRelative()) {
            value -= ((DocumentSection) getParent()).getInnerLeft();
        }
        setTextFramePosition(new de.dorrevia.mtext.editor.device.Point(value, position.getY()));
        firePartChanged();
    }

    @Override
    public int getInnerWidth() {
        return getSectionWidth(getLeftInset(), getRightInset());
    }

    @Override
    public int getOuterWidth() {
        return getSectionWidth(0, 0);
    }

    /**
     * Solves for the right inset that leaves the requested inner width. Example: page 600, left
     * inset 50, value 400 gives right inset 150.
     */
    @Override
    void setInnerWidth(int value) {
        setRightInsetProperty(getPhysicalPageWidth() - value
                - getLeftInset());
    }

    /**
     * Same solving step for the columns' right margin, with both section insets taken off.
     * Example: page 600, insets 50 and 30, value 400 gives margin 120.
     */
    void setInnerColumnsWidth(int value) {
        setColumnsRightMargin(
                getPhysicalPageWidth() - value - getLeftInset() - getRightInset());
    }

    /**
     * For a non-last column, moves the next column's left so this column gets the requested width:
     * its offset from the left inset, plus value, plus gap. Example: inner left 60, left inset 50,
     * value 200, gap 20 gives next left 230. A last column changes the section's right inset
     * (single column) or the columns' right margin.
     */
    @Override
    void setInnerColumnWidth(int column, int value) {
        if (column < getColumnCount() - 1) {
            setInnerColumnLeft(column + 1, getInnerColumnLeft(column)
                    - getLeftInset() + value + getColumnGap());
        } else {
            if (column == 0) {
                setInnerWidth(value);
            } else {
                setInnerColumnsWidth(
                        value + getInnerColumnLeft(column) - getLeftInset());
            }
        }
    }

    @Override
    void createDefaultChild(FontData font) {
            addParagraph(0, font, true);
    }

    @Override
    public int getOuterColumnLeft(int index) {
        // Single-column sections use the section's outer left; multi-column ones use the column's
        // inner left.
        return getColumnCount() == 1 ? getOuterLeft() : getInnerColumnLeft(index);
    }

    @Override
    public int getLeftColumnInset(int index) {
        // With several columns the outer column left equals the inner one, so the result is 0; a
        // single column reports the section's left inset.
        return getColumnCount() == 1 ? getLeftInset() : getInnerColumnLeft(index) - getOuterColumnLeft(index);
    }

    /**
     * Evenly spaced offset of a column from the section's inner left. Example: inner width 620,
     * right margin 20, 3 columns, gap 30: (600 - 60) / 3 = 180, so index 2 sits at 2 * 210 = 420.
     * Explicit lefts act as an anchor: with lefts [0, 200], index 2 spreads the 400 left after 200
     * over the 2 remaining columns, (400 - 30) / 2 = 185, giving 215 + 200 = 415.
     */
    private int getDefaultColumnLeftInset(int index) {
        int columnCount = getColumnCount();
        int columnGap = getColumnGap();
        double innerWidth = getInnerWidth() - getColumnsRightMargin();
        int mul = index;
        int left = 0;
        int[] innerColumnLefts = getColumnLefts();
        // Only the last explicit entry matters; the columns after it are spread evenly from it.
        if (innerColumnLefts != null && index > 0 && innerColumnLefts.length > 0) {
            int i = innerColumnLefts.length - 1;
            columnCount -= i;
            innerWidth -= innerColumnLefts[i];
            mul -= i;
            left = innerColumnLefts[i];
        }
        innerWidth -= (columnCount - 1) * columnGap;
        double columnWidth = innerWidth / columnCount;
        // The 0.5 before the int cast rounds to nearest for non-negative values.
        return (int) (mul * (columnWidth + columnGap) + 0.5 + left);
    }

    @Override
    public int getInnerColumnLeft(int index) {
        int columnCount = getColumnCount();
        if (index < 0 || index >= columnCount) {
            throw new ArrayIndexOutOfBoundsException(
                    "Invalid column index " + index);
        }
        if (columnCount == 1) {
            return getInnerLeft();
        }
        int colLeftInset = isColumnLeftsSet(index) ? getColumnLefts()[index] : getDefaultColumnLeftInset(index);
        return getInnerLeft() + colLeftInset;
    }

    @Override
    public int getInnerColumnWidth(int index) {
        int columnCount = getColumnCount();
        if (index < 0 || index >= columnCount) {
            throw new ArrayIndexOutOfBoundsException(
                    "Invalid column index " + index);
        }
        int innerWidth = getInnerWidth();
        int columnsRightMargin = getColumnsRightMargin();
        if (columnCount == 1)
            return innerWidth - columnsRightMargin;
        int[] innerColumnLefts = getColumnLefts();
        int columnGap = getColumnGap();
        boolean indentsSet;
        // A non-last column is bounded by the next column's left, so that entry decides whether
        // the explicit path applies.
        if (index < columnCount - 1)
            indentsSet = isColumnLeftsSet(index + 1);
        else
            indentsSet = isColumnLeftsSet(index);
        if (!indentsSet) {
            double effGap = 0.0;
            if (index == columnCount - 1)
                effGap += columnsRightMargin;
            if (innerColumnLefts != null) {
                // Keeps only the last stored left and the columns from it onward, matching
                // getDefaultColumnLeftInset.
                columnCount -= innerColumnLefts.length - 1;
                innerWidth -= innerColumnLefts[innerColumnLefts.length - 1];
            }
            innerWidth -= (columnGap) * (columnCount - 1);
            return (int) (innerWidth / columnCount + 0.5 - effGap);
        } else {
            if (index < columnCount - 1) {
                return innerColumnLefts[index + 1] - innerColumnLefts[index]
                        - columnGap;
            }
            // The last explicit column runs to the inner width minus the right margin.
            return innerWidth - innerColumnLefts[index] - columnsRightMargin;
        }
    }

    @Override
    public int getColumnCount() {
        if (isColumnCountPropertySet()) {
            return getColumnCountProperty();
        } else if (isColumnLeftsSet(0)) {
            return getColumnLefts().length;
        } else {
            return 1;
        }
    }

    public Integer getColumnGap() {
        return getPropertyValue(DocumentSectionProperty.COLUMN_GAP);
    }

    public void setColumnGap(Integer value) {
        mProperties.setValue(DocumentSectionProperty.COLUMN_GAP, value);
    }

    public boolean isColumnGapSet() {
        return mProperties.isSet(DocumentSectionProperty.COLUMN_GAP);
    }

    public int[] getColumnLefts() {
        return getPropertyValue(DocumentSectionProperty.COLUMN_LEFTS);
    }

    public void setColumnLefts(int[] value) {
        mProperties.setValue(DocumentSectionProperty.COLUMN_LEFTS, value);
    }

    public boolean isColumnLeftsSet() {
        return mProperties.isSet(DocumentSectionProperty.COLUMN_LEFTS);
    }

    public boolean isColumnLeftsSet(int index) {
        // True only when the stored array has an entry at index; example: a two-entry array
        // answers true for 1 and false for 2.
        if (mProperties.isSet(DocumentSectionProperty.COLUMN_LEFTS)) {
            int[] lefts = mProperties.getValue(DocumentSectionProperty.COLUMN_LEFTS);
            if (lefts != null) {
                if (lefts.length > index) {
                    return true;
                }
            }
        }
        return false;
    }

    public Integer getLeftMarginOverride() {
        return getPropertyValue(DocumentSectionProperty.LEFT_MARGIN_OVERRIDE);
    }

    public void setLeftMarginOverride(Integer value) {
        mProperties.setValue(DocumentSectionProperty.LEFT_MARGIN_OVERRIDE, value);
    }

    public boolean isLeftMarginOverrideSet() {
        return mProperties.isSet(DocumentSectionProperty.LEFT_MARGIN_OVERRIDE);
    }

    public Integer getColumnsRightMargin() {
        return getPropertyValue(DocumentSectionProperty.COLUMNS_RIGHT_MARGIN);
    }

    public void setColumnsRightMargin(Integer value) {
        mProperties.setValue(DocumentSectionProperty.COLUMNS_RIGHT_MARGIN, value);
    }

    public boolean isColumnsRightMarginSet() {
        return mProperties.isSet(DocumentSectionProperty.COLUMNS_RIGHT_MARGIN);
    }

    public Integer getHeaderHeight() {
        return getPropertyValue(DocumentSectionProperty.HEADER_HEIGHT);
    }

    /**
     * Central resolution step: the section's own value first; when it is null, or the current page
     * is an empty back page, a layout-capable property is asked of the active layout, and a
     * remaining null gives the property default. On an empty back page the layout answer replaces
     * even a set own value. LAYOUT is excluded because getLayoutProperty calls getLayout, which
     * would recurse through here.
     */
    private <T> T getPropertyValue(DocumentSectionProperty<T> property) {
        T result = mProperties.getValue(property, false);
        PageNumberProvider pageNumberProvider = mDocument.getPageNumberProvider();
        if (result == null || (pageNumberProvider != null && pageNumberProvider.isCurrentPageEmptyBackPage())) {
            if (property.isAllowedInLayout() && !DocumentSectionProperty.LAYOUT.equals(property)) {
                result = getLayoutProperty(property);
            }
        }
        return result == null ? property.getDefaultValue() : result;
    }

    /**
     * Without a page number provider no layout answer is possible. Empty back pages read the empty
     * back page layout; other pages read the regular layout, passing page position and number so
     * the layout can vary per page.
     */
    private <T> T getLayoutProperty(DocumentSectionProperty<T> property) {
        PageNumberProvider pageNumberProvider = mDocument.getPageNumberProvider();
        if (pageNumberProvider != null) {
            SectionLayoutProperty layout = pageNumberProvider.isCurrentPageEmptyBackPage() ? getEmptyBackPageLayout() : getLayout();
            if (layout != null) {
                return layout.getLayoutPropertyValue(mDocument.getSectionLayoutManager(),
                        property, pageNumberProvider.getPagePosition(), pageNumberProvider.getPageNumber());
            }
        }
        return null;
    }

    /**
     * Uses the regular layout only, even on empty back pages, unlike getLayoutProperty.
     */
    private <T> boolean isLayoutPropertySet(DocumentSectionProperty<T> property) {
        PageNumberProvider pageNumberProvider = mDocument.getPageNumberProvider();
        if (pageNumberProvider != null) {
            SectionLayoutProperty layout = getLayout();
            if (layout != null) {
                return layout.isLayoutPropertySet(mDocument.getSectionLayoutManager(),
                        property, pageNumberProvider.getPagePosition(), pageNumberProvider.getPageNumber());
            }
        }
        return false;
    }

    public void setHeaderHeight(Integer value) {
        mProperties.setValue(DocumentSectionProperty.HEADER_HEIGHT, value);
    }

    public boolean isHeaderHeightSet() {
        return mProperties.isSet(DocumentSectionProperty.HEADER_HEIGHT);
    }

    /**
     * Own value first; with checkLayout also true when the current layout supplies one. The other
     * isXxxSet(boolean) methods below follow the same rule.
     */
    public boolean isHeaderHeightSet(boolean checkLayout) {
        boolean result = isHeaderHeightSet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.HEADER_HEIGHT);
        }
        return result;
    }

    public Integer getFooterHeight() {
        return getPropertyValue(DocumentSectionProperty.FOOTER_HEIGHT);
    }

    public void setFooterHeight(Integer value) {
        mProperties.setValue(DocumentSectionProperty.FOOTER_HEIGHT, value);
    }

    public boolean isFooterHeightSet() {
        return mProperties.isSet(DocumentSectionProperty.FOOTER_HEIGHT);
    }

    public boolean isFooterHeightSet(boolean checkLayout) {
        boolean result = isFooterHeightSet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.FOOTER_HEIGHT);
        }
        return result;
    }

    public Integer getDefaultTabStop() {
        return getPropertyValue(DocumentSectionProperty.DEFAULT_TABSTOP);
    }

    public void setDefaultTabStop(Integer value) {
        mProperties.setValue(DocumentSectionProperty.DEFAULT_TABSTOP, value);
    }

    public boolean isDefaultTabStopSet() {
        return mProperties.isSet(DocumentSectionProperty.DEFAULT_TABSTOP);
    }

    public Integer getPageNumberStart() {
        return getPropertyValue(DocumentSectionProperty.PAGE_NUMBER_START);
    }

    public void setPageNumberStart(Integer value) {
        mProperties.setValue(DocumentSectionProperty.PAGE_NUMBER_START, value);
    }

    public boolean isPageNumberStartSet() {
        return mProperties.isSet(DocumentSectionProperty.PAGE_NUMBER_START);
    }

    public OutputControlValidity getOutputControlValidity() {
        return getPropertyValue(DocumentSectionProperty.OUTPUT_CONTROL_VALIDITY);
    }

    public void setOutputControlValidity(OutputControlValidity value) {
        mProperties.setValue(DocumentSectionProperty.OUTPUT_CONTROL_VALIDITY, value);
    }

    public boolean isOutputControlValiditySet() {
        return mProperties.isSet(DocumentSectionProperty.OUTPUT_CONTROL_VALIDITY);
    }

    public Boolean getFooterOnLastPage() {
        return getPropertyValue(DocumentSectionProperty.FOOTER_ON_LAST_PAGE);
    }

    public void setFooterOnLastPage(Boolean value) {
        mProperties.setValue(DocumentSectionProperty.FOOTER_ON_LAST_PAGE, value);
    }

    public boolean isFooterOnLastPageSet() {
        return mProperties.isSet(DocumentSectionProperty.FOOTER_ON_LAST_PAGE);
    }

    public boolean isFooterOnLastPageSet(boolean checkLayout) {
        boolean result = isFooterOnLastPageSet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.FOOTER_ON_LAST_PAGE);
        }
        return result;
    }

    public Boolean getKeep() {
        return getPropertyValue(DocumentSectionProperty.KEEP);
    }

    public void setKeep(Boolean value) {
        mProperties.setValue(DocumentSectionProperty.KEEP, value);
    }

    public boolean isKeepSet() {
        return mProperties.isSet(DocumentSectionProperty.KEEP);
    }

    public Integer getMinSpace() {
        return getPropertyValue(DocumentSectionProperty.MIN_SPACE);
    }

    public void setMinSpace(Integer value) {
        mProperties.setValue(DocumentSectionProperty.MIN_SPACE, value);
    }

    public boolean isMinSpaceSet() {
        return mProperties.isSet(DocumentSectionProperty.MIN_SPACE);
    }

    public SectionLayoutProperty getLayout() {
        return getPropertyValue(DocumentSectionProperty.LAYOUT);
    }

    public void setLayout(SectionLayoutProperty value) {
        mProperties.setValue(DocumentSectionProperty.LAYOUT, value);
    }

    public boolean isLayoutSet() {
        return mProperties.isSet(DocumentSectionProperty.LAYOUT);
    }

    public boolean isLayoutSet(boolean checkLayout) {
        boolean result = isLayoutSet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.LAYOUT);
        }
        return result;
    }

    public Integer getTextFrameHeight() {
        return getPropertyValue(DocumentSectionProperty.TEXTFRAME_HEIGHT);
    }

    public void setTextFrameHeight(Integer value) {
        mProperties.setValue(DocumentSectionProperty.TEXTFRAME_HEIGHT, value);
    }

    public boolean isTextFrameHeightSet() {
        return mProperties.isSet(DocumentSectionProperty.TEXTFRAME_HEIGHT);
    }

    public VerticalAlignment getTextFrameVerticalAlignment() {
        return getPropertyValue(DocumentSectionProperty.TEXTFRAME_VERTICAL_ALIGNMENT);
    }

    public void setTextFrameVerticalAlignment(VerticalAlignment value) {
        mProperties.setValue(DocumentSectionProperty.TEXTFRAME_VERTICAL_ALIGNMENT, value);
    }

    public boolean isTextFrameVerticalAlignmentSet() {
        return mProperties.isSet(DocumentSectionProperty.TEXTFRAME_VERTICAL_ALIGNMENT);
    }

    public String getParStyle() {
        return getPropertyValue(DocumentSectionProperty.PARAGRAPH_STYLE);
    }

    public void setParStyle(String value) {
        mProperties.setValue(DocumentSectionProperty.PARAGRAPH_STYLE, value);
    }

    public boolean isParStyleSet() {
        return mProperties.isSet(DocumentSectionProperty.PARAGRAPH_STYLE);
    }

    public String getAttachmentURL() {
        return getPropertyValue(DocumentSectionProperty.ATTACHMENT_URL);
    }

    public void setAttachmentURL(String value) {
        mProperties.setValue(DocumentSectionProperty.ATTACHMENT_URL, value);
    }

    public boolean isAttachmentURLSet() {
        return mProperties.isSet(DocumentSectionProperty.ATTACHMENT_URL);
    }

    public PageRange getAttachmentPageRange() {
        return getPropertyValue(DocumentSectionProperty.ATTACHMENT_PAGE_RANGE);
    }

    public void setAttachmentPageRange(PageRange value) {
        mProperties.setValue(DocumentSectionProperty.ATTACHMENT_PAGE_RANGE, value);
    }

    public boolean isAttachmentPageRangeSet() {
        return mProperties.isSet(DocumentSectionProperty.ATTACHMENT_PAGE_RANGE);
    }

    public Boolean getUseAttachmentPageSizes() {
        return getPropertyValue(DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES);
    }

    public void setUseAttachmentPageSizes(Boolean value) {
        mProperties.setValue(DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES, value);
    }

    public boolean isUseAttachmentPageSizesSet() {
        return mProperties.isSet(DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES);
    }

    public Boolean getOptional() {
        return getPropertyValue(DocumentSectionProperty.OPTIONAL);
    }

    public void setOptional(Boolean value) {
        mProperties.setValue(DocumentSectionProperty.OPTIONAL, value);
    }

    public boolean isOptionalSet() {
        return mProperties.isSet(DocumentSectionProperty.OPTIONAL);
    }

    public String getId() {
        return getPropertyValue(DocumentSectionProperty.ID);
    }

    public void setId(String value) {
        mProperties.setValue(DocumentSectionProperty.ID, value);
    }

    public boolean isIdSet() {
        return mProperties.isSet(DocumentSectionProperty.ID);
    }

    public String getOptionalGroupId() {
        return getPropertyValue(DocumentSectionProperty.OPTIONAL_GROUP_ID);
    }

    public void setOptionalGroupId(String value) {
        mProperties.setValue(DocumentSectionProperty.OPTIONAL_GROUP_ID, value);
    }

    public boolean isOptionalGroupIdSet() {
        return mProperties.isSet(DocumentSectionProperty.OPTIONAL_GROUP_ID);
    }

    public ElementRoleType getRole() {
        return getPropertyValue(DocumentSectionProperty.ROLE);
    }

    public void setRole(ElementRoleType value) {
        mProperties.setValue(DocumentSectionProperty.ROLE, value);
    }

    public boolean isRoleSet() {
        return mProperties.isSet(DocumentSectionProperty.ROLE);
    }

    public NoteSeparator getFootnoteSeparator() {
        return getPropertyValue(DocumentSectionProperty.FOOTNOTE_SEPARATOR);
    }

    public void setFootnoteSeparator(NoteSeparator value) {
        mProperties.setValue(DocumentSectionProperty.FOOTNOTE_SEPARATOR, value);
    }

    public boolean isFootnoteSeparatorSet() {
        return mProperties.isSet(DocumentSectionProperty.FOOTNOTE_SEPARATOR);
    }

    public boolean isFootnoteSeparatorSet(boolean checkLayout) {
        boolean result = isFootnoteSeparatorSet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.FOOTNOTE_SEPARATOR);
        }
        return result;
    }

    public NoteSeparator getEndnoteSeparator() {
        return getPropertyValue(DocumentSectionProperty.ENDNOTE_SEPARATOR);
    }

    public void setEndnoteSeparator(NoteSeparator value) {
        mProperties.setValue(DocumentSectionProperty.ENDNOTE_SEPARATOR, value);
    }

    public boolean isEndnoteSeparatorSet() {
        return mProperties.isSet(DocumentSectionProperty.ENDNOTE_SEPARATOR);
    }

    public boolean isEndnoteSeparatorSet(boolean checkLayout) {
        boolean result = isEndnoteSeparatorSet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.ENDNOTE_SEPARATOR);
        }
        return result;
    }

    public Boolean getProduceEndnotes() {
        return getPropertyValue(DocumentSectionProperty.PRODUCE_ENDNOTES);
    }

    public void setProduceEndnotes(Boolean value) {
        mProperties.setValue(DocumentSectionProperty.PRODUCE_ENDNOTES, value);
    }

    public boolean isProduceEndnotesSet() {
        return mProperties.isSet(DocumentSectionProperty.PRODUCE_ENDNOTES);
    }

    public Border getFrameTop() {
        return getPropertyValue(DocumentSectionProperty.FRAME_TOP);
    }

    public void setFrameTop(Border value) {
        mProperties.setValue(DocumentSectionProperty.FRAME_TOP, value);
    }

    public boolean isFrameTopSet() {
        return mProperties.isSet(DocumentSectionProperty.FRAME_TOP);
    }

    public Border getFrameBottom() {
        return getPropertyValue(DocumentSectionProperty.FRAME_BOTTOM);
    }

    public void setFrameBottom(Border value) {
        mProperties.setValue(DocumentSectionProperty.FRAME_BOTTOM, value);
    }

    public boolean isFrameBottomSet() {
        return mProperties.isSet(DocumentSectionProperty.FRAME_BOTTOM);
    }

    public Border getFrameLeft() {
        return getPropertyValue(DocumentSectionProperty.FRAME_LEFT);
    }

    public void setFrameLeft(Border value) {
        mProperties.setValue(DocumentSectionProperty.FRAME_LEFT, value);
    }

    public boolean isFrameLeftSet() {
        return mProperties.isSet(DocumentSectionProperty.FRAME_LEFT);
    }

    public Border getFrameRight() {
        return getPropertyValue(DocumentSectionProperty.FRAME_RIGHT);
    }

    public void setFrameRight(Border value) {
        mProperties.setValue(DocumentSectionProperty.FRAME_RIGHT, value);
    }

    public boolean isFrameRightSet() {
        return mProperties.isSet(DocumentSectionProperty.FRAME_RIGHT);
    }

    public SectionLayoutProperty getEmptyBackPageLayout() {
        return getPropertyValue(DocumentSectionProperty.EMPTY_BACK_PAGE_LAYOUT);
    }

    public void setEmptyBackPageLayout(SectionLayoutProperty value) {
        mProperties.setValue(DocumentSectionProperty.EMPTY_BACK_PAGE_LAYOUT, value);
    }

    public boolean isEmptyBackPageLayoutSet() {
        return mProperties.isSet(DocumentSectionProperty.EMPTY_BACK_PAGE_LAYOUT);
    }

    public OverflowType getHorizontalOverflow() {
        return getPropertyValue(DocumentSectionProperty.TEXTFRAME_HORIZONTAL_OVERFLOW);
    }

    public void setHorizontalOverflow(OverflowType value) {
        mProperties.setValue(DocumentSectionProperty.TEXTFRAME_HORIZONTAL_OVERFLOW, value);
    }

    public boolean isHorizontalOverflowSet() {
        return mProperties.isSet(DocumentSectionProperty.TEXTFRAME_HORIZONTAL_OVERFLOW);
    }

    public OverflowType getVerticalOverflow() {
        return getPropertyValue(DocumentSectionProperty.TEXTFRAME_VERTICAL_OVERFLOW);
    }

    public void setVerticalOverflow(OverflowType value) {
        mProperties.setValue(DocumentSectionProperty.TEXTFRAME_VERTICAL_OVERFLOW, value);
    }

    public boolean isVerticalOverflowSet() {
        return mProperties.isSet(DocumentSectionProperty.TEXTFRAME_VERTICAL_OVERFLOW);
    }

    public Integer getAttachmentLeft() {
        return getPropertyValue(DocumentSectionProperty.ATTACHMENT_LEFT);
    }

    public void setAttachmentLeft(Integer value) {
        mProperties.setValue(DocumentSectionProperty.ATTACHMENT_LEFT, value);
    }

    public boolean isAttachmentLeftSet() {
        return mProperties.isSet(DocumentSectionProperty.ATTACHMENT_LEFT);
    }

    public Integer getAttachmentTop() {
        return getPropertyValue(DocumentSectionProperty.ATTACHMENT_TOP);
    }

    public void setAttachmentTop(Integer value) {
        mProperties.setValue(DocumentSectionProperty.ATTACHMENT_TOP, value);
    }

    public boolean isAttachmentTopSet() {
        return mProperties.isSet(DocumentSectionProperty.ATTACHMENT_TOP);
    }

    public Integer getAttachmentWidth() {
        return getPropertyValue(DocumentSectionProperty.ATTACHMENT_WIDTH);
    }

    public void setAttachmentWidth(Integer value) {
        mProperties.setValue(DocumentSectionProperty.ATTACHMENT_WIDTH, value);
    }

    public boolean isAttachmentWidthSet() {
        return mProperties.isSet(DocumentSectionProperty.ATTACHMENT_WIDTH);
    }

    public Integer getAttachmentHeight() {
        return getPropertyValue(DocumentSectionProperty.ATTACHMENT_HEIGHT);
    }

    public void setAttachmentHeight(Integer value) {
        mProperties.setValue(DocumentSectionProperty.ATTACHMENT_HEIGHT, value);
    }

    public boolean isAttachmentHeightSet() {
        return mProperties.isSet(DocumentSectionProperty.ATTACHMENT_HEIGHT);
    }

    public Color getFrameBackgroundColor() {
        return getPropertyValue(DocumentSectionProperty.FRAME_BACKGROUND_COLOR);
    }

    public void setFrameBackgroundColor(Color value) {
        mProperties.setValue(DocumentSectionProperty.FRAME_BACKGROUND_COLOR, value);
    }

    public boolean isFrameBackgroundColorSet() {
        return mProperties.isSet(DocumentSectionProperty.FRAME_BACKGROUND_COLOR);
    }

    public Integer getFootnoteNumberStart() {
        return getPropertyValue(DocumentSectionProperty.FOOTNOTE_NUMBER_START);
    }

    public void setFootnoteNumberStart(Integer value) {
        mProperties.setValue(DocumentSectionProperty.FOOTNOTE_NUMBER_START, value);
    }

    public boolean isFootnoteNumberStartSet() {
        return mProperties.isSet(DocumentSectionProperty.FOOTNOTE_NUMBER_START);
    }

    public boolean isOptional() {
        // Null or false both mean not optional.
        return Boolean.TRUE.equals(getOptional());
    }

    @Override
    ParagraphStyle getParagraphStyle() {
        String style = getParStyle();
        if (style != null) {
            return getDocument().getStyle(style);
        } else {
            return null;
        }
    }

    @Override
    public int getLeftInset() {
        if (getTextFramePosition() != null) {
            return 0;
        }
        if (mCurrentLeftMarginOverride != -1)
            return mCurrentLeftMarginOverride;
        Integer result = getLeftInsetProperty();
        if (result == null && mParent == null)
            result = mDocument.getDefaultLeftInset();
        return (result == null) ? 0 : result;
    }

    public void setLeftInset(int value) {
    	setLeftInsetProperty(value);
    }

    @Override
    public int getRightInset() {
        return getRightInsetProperty();
    }

    public int getTopInset() {
        // Property first; top-level sections fall back to the document default and nested ones to
        // 0.
        Integer result = getTopInsetProperty();
        if (result == null && mParent == null)
            result = mDocument.getDefaultTopInset();
        return (result == null) ? 0 : result;
    }

    /**
     * Stores the count and, only for several columns, a copy of the first columnCount given lefts;
     * the source needs at least that many entries or arraycopy throws. With one column and
     * undoable set, each paragraph ending in a column break loses its last character.
     */
    void setColumnCount(int columnCount, int[] columnInnerLefts,
            boolean undoable) {
        setColumnCountProperty(columnCount);
        int[] innerColumnLefts;
        if (columnCount > 1 && columnInnerLefts != null) {
            innerColumnLefts = new int[columnCount];
            System.arraycopy(columnInnerLefts, 0, innerColumnLefts, 0,
                    columnCount);
        } else
            innerColumnLefts = null;
        setColumnLefts(innerColumnLefts);
        int cnt = getChildCount();
        if (columnCount == 1) {
            if (undoable) {
                for (int i = 0; i < cnt; i++) {
                    Element e = getChild(i);
                    if (e instanceof Paragraph) {
                        Paragraph para = (Paragraph) e;
                        if (BreakType.COLUMN_BREAK.equals(para.getBreakAfter())) {
                            // Deleting can merge this paragraph with the next; the index steps
                            // back then so the merged paragraph is checked again, and cnt is
                            // refreshed to the new child count.
                            mDocument.delete(false, para.getEndOffset() - 1, 1,
                                    undoable);
                            if (getChildCount() < cnt)
                                i--;
                            cnt = getChildCount();
                        }
                    }
                }
            }
        }
        firePartChanged();
    }

    @Override
    BreakType getBreakType() {
        return BreakType.SECTION_BREAK;
    }

    /**
     * Set the given property of the section.
     */
    public <T> void setProperty(Property<T> key, T value) {
        // Writes go through the store so the change listener fires.
        mProperties.setValue(key, value);
    }

    /**
     * Set the properties of the section, optionally recording an undo step.
     */
    void setProperties(PropertyValues properties, boolean undoable) {
        // The undo step is created before setFrom overwrites the current values.
        if (undoable) {
            UndoManager um = getDocument().getUndoManager();
            UndoSetSectionProperties undo = new UndoSetSectionProperties(false,
                    this, mProperties, properties);
            um.addUndo(undo);
        }
        mProperties.setFrom(properties);
    }

    /**
     * When the incoming values set a layout, layout-governed properties are cleared first so the
     * new layout supplies them; keys set in cannotClearProperties (may be null) survive. The
     * incoming values are merged afterwards, so values they carry win.
     */
    void setPropertyValues(PropertyValues propertyValues,
            final PropertyValues cannotClearProperties) {
        if (propertyValues.isSet(DocumentSectionProperty.LAYOUT)) {
            clearPropertiesAfterLayoutSet(cannotClearProperties);
        }
        mProperties.setValuesFrom(propertyValues);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void clearPropertiesAfterLayoutSet(
            final PropertyValues cannotClearProperties) {
        mProperties.each(new PropertyValues.PropertyValueAction() {
            @Override
            public void run(PropertyValue value) {
                Property property = value.getProperty();
                // The empty back page layout is cleared as well, although it is not itself checked
                // as layout-capable here.
                if (property instanceof DocumentSectionProperty &&
                        (((DocumentSectionProperty) property).isAllowedInLayout() ||
                                DocumentSectionProperty.EMPTY_BACK_PAGE_LAYOUT.equals(property)) &&
                        (cannotClearProperties == null || !cannotClearProperties.isSet(property))) {
                    mProperties.set(property, (PropertyValue) null);
                }
            }
        });
    }

    void resetProperties(PropertyValues properties, boolean undoable) {
        PropertyValues original = null;
        if (undoable) {
            // Clone taken before resetAll so the undo step holds the old state and the reset store
            // as the new one.
            original = mProperties.clone();
        }
        mProperties.resetAll(properties);
        if (undoable) {
            UndoManager um = getDocument().getUndoManager();
            UndoSetSectionProperties undo = new UndoSetSectionProperties(false,
                    this, original, mProperties);
            um.addUndo(undo);
        }
    }

    /**
     * Resolves a property name by searching every property category in order; the first category
     * knowing the name decides, and an unknown name gives false.
     */
    public boolean isPropertySetFromModel(String propertyName) {
        for (PropertyCategory category : PropertyCategory.values()) {
            Property<?> property = category.getProperties().get(propertyName);
            if (property != null) {
                return isPropertySetFromModel(property);
            }
        }
        return false;
    }

    public boolean isPropertySetFromModel(Property<?> property) {
        PropertyValue<?> propertyValue = mProperties.get(property);
        // Unset keys give false; set ones report whether their context marks them as coming from
        // the model.
        return propertyValue == null ? false : propertyValue.isFromModel();
    }

    public boolean isLandscape() {
        // Unboxes the resolved value, so a layout or the default decides when the section has
        // none.
        return getLandscape();
    }

    void setLandscape(boolean value) {
        setLandscape(Boolean.valueOf(value));
    }

    void unsetLandscape() {
        // A landscape section is first switched to false, firing its own change, before the value
        // is removed.
        if (isLandscape()) {
            setLandscape(false);
        }
        setLandscape(null);
    }

    public boolean isManualColumnBreak() {
        return mManualColumnBreak;
    }

    void setManualColumnBreak(boolean manualColumnBreak) {
        mManualColumnBreak = manualColumnBreak;
    }

    /**
     * Can only clear the flag: it re-scans children when the flag is true and keeps it only if
     * some paragraph still ends in a column break.
     */
    void checkManualColumnBreak() {
        if (mManualColumnBreak) {
            mManualColumnBreak = false;
            int cnt = getChildCount();
            for (int i = 0; i < cnt; i++) {
                Element e = getChild(i);
                if (e instanceof Paragraph) {
                    Paragraph para = (Paragraph) e;
                    if (BreakType.COLUMN_BREAK.equals(para.getBreakAfter())) {
                        mManualColumnBreak = true;
                        break;
                    }
                }
            }
        }
    }

    void setPageHeader(String modelName) {
        setPageHeader(new PageHeader(modelName));
    }

    void setPageHeader(char[] lines) {
        setPageHeader(new PageHeader(lines));
    }

    /**
     * Clears the header property; the undoable argument is not read.
     */
    void removePageHeader(boolean undoable) {
        setPageHeader((PageHeader)null);
    }

    void setPageFooter(String modelName) {
        setPageFooter(new PageFooter(modelName));
    }

    void setPageFooter(char[] lines) {
        setPageFooter(new PageFooter(lines));
    }

    void removePageFooter() {
        setPageFooter((PageFooter)null);
    }

    /**
     * The superclass applies the indents to the paragraphs first. If a section left value is set
     * and no paragraph consumed it, the section moves: column -1 shifts the whole section (frame
     * left, or left inset plus amount, e.g. 50 plus 20 gives 70), and any other column moves that
     * column's left to the value's position.
     */
    @Override
    public ParagraphIndents.SectionValuesUsed setIndentsAt(int from, int to,
            ParagraphIndents indents, boolean undoable) {
        ParagraphIndents.SectionValuesUsed result = super.setIndentsAt(from, to, indents,
                undoable);
        ParagraphIndents.Value sectionLeftValue = indents.getSectionLeftValue();
        if (!result.isSectionLeftMarginUsed() && sectionLeftValue.isSet()) {
            int column = indents.getColumn();
            if (undoable) {
                ParagraphIndents oldIndents = new ParagraphIndents();
                // A text frame's section left is its absolute left, so the undo step holds the
                // current one; otherwise it holds the amount negated, which reverses the shift.
                oldIndents.setSectionLeft(column == -1 && isTextFrame() ? getOuterLeft()
                        : -indents.getSectionLeft());
                oldIndents.setColumn(column);
                UndoIndentChange undo = new UndoIndentChange(false, getStartOffset(),
                        getEndOffset() - 1, oldIndents, indents);
                UndoManager undoManager = mDocument.getUndoManager();
                undoManager.addUndo(undo);
            }
            // For text frames the section left is an absolute position; for normal sections it is
            // a relative shift added to the left inset.
            if (column == -1) {
                if (isTextFrame()) {
                    setTextFrameLeft(indents.getSectionLeft());
                } else {
                    setLeftInsetProperty(getLeftInset() + indents.getSectionLeft());
                }
            } else {
                int position = sectionLeftValue.getPosition();
                setInnerColumnLeft(column, position);
                firePartChanged();
            }
            // Marks the value as consumed so callers do not apply it again.
            result.setSectionLeftMarginUsed(true);
        }
        return result;
    }

    /**
     * When no lefts are stored, the even defaults are written out first so the other columns keep
     * their places. The new left must not drop below the previous column's left, which is checked
     * from column 2 onward; a smaller value is ignored silently. Example: lefts [0, 200, 400],
     * column 2: 150 is ignored, 250 gives [0, 200, 250].
     */
    private void setInnerColumnLeft(int column, int val) {
        int min = 0;
        int[] innerColumnLefts = getColumnLefts();
        if (innerColumnLefts == null) {
            int columnCount = getColumnCount();
            innerColumnLefts = new int[columnCount];
            for (int i = 0; i < columnCount; i++) {
                innerColumnLefts[i] = getDefaultColumnLeftInset(i);
            }
        }
        if (column > 1)
            min = innerColumnLefts[column - 1];
        if (val >= min) {
            innerColumnLefts[column] = val;
            setColumnLefts(innerColumnLefts);
        }
    }

    @Override
    void checkDefaultChild(int position, FontData font) {
        if (position == getStartOffset() && getChildCount() == 0) {
            createDefaultChild(font);
        } else if (position == getEndOffset() - 1) {
            addParagraph(getChildCount(), font, true);
        }
    }

    @Override
    public boolean isBreakAfterSetFromModel() {
        return isPropertySetFromModel(DocumentSectionProperty.BREAK_AFTER);
    }

    @Override
    public boolean isBreakBeforeSetFromModel() {
        return isPropertySetFromModel(DocumentSectionProperty.BREAK_BEFORE);
    }

    @Override
    ModelVisitorResult endVisit(ModelVisitor visitor,
            ModelVisitorResult currentResult) throws ModelVisitorException {
        return visitor.handleDocumentSectionEnd(this, currentResult);
    }

    @Override
    ModelVisitorResult startVisit(ModelVisitor visitor)
            throws ModelVisitorException {
        return visitor.handleDocumentSectionStart(this);
    }

    @Override
    boolean hasVisibleContent() {
        int childCount = getChildCount();
        if (childCount == 0) {
            return false;
        }
        for (int i = 0; i < childCount; i++) {
            Element e = getChild(i);
            if (e instanceof AbstractDocumentPart) {
                if (((AbstractDocumentPart) e).hasVisibleContent()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks at most the first visible attachment page. A metadata failure counts as visible so
     * content is not hidden; without an attachment URL the result is false.
     */
    boolean hasVisibleAttachment() {
        if (isAttachmentURLSet()) {
            try {
                // Records that a page was seen and returns false so the walk stops after the first
                // page.
                final class Visitor implements AttachmentPagesVisitor {
                    private boolean mHasVisiblePages;

                    @Override
                    public boolean visitPage(int pageIndex,
                            String attachmentURIWithPageIndex) {
                        mHasVisiblePages = true;
                        return false;
                    }
                }
                Visitor visitor = new Visitor();
                visitVisibleAttachmentPages(visitor);
                return visitor.mHasVisiblePages;
            } catch (MTextFormatException ex) {
                // Don't know if the attachment has pages to display,
                // but assume that it does to avoid hiding content
                Debug.message("Unable to get attachment metadata. Reason: "
                        + ex.getLocalizedMessage(), 3);
                return true;
            }
        }
        return false;
    }

    /**
     * Calls the visitor for each attachment page to show, stopping when it returns false. Needs an
     * attachment URL and a bitmap resolver, else does nothing. A URL that already names a page is
     * visited for that page alone; otherwise pages are counted from 1, filtered by the page range,
     * and followed while the metadata reports a next page. Read failures become an
     * MTextFormatException.
     */
    void visitVisibleAttachmentPages(AttachmentPagesVisitor visitor) {
        Document document = getDocument();
        BitmapImageResolver bitmapResolver = document.getBitmapResolver();
        if (isAttachmentURLSet() && bitmapResolver != null) {
            // Long data URLs are swapped for an embedded object URI before escaping and resolving.
            String attachmentURL = embedDataAttachment();
            PageRange pageRange = getAttachmentPageRange();
            try {
                attachmentURL = URIEscaper.toValidURIString(attachmentURL);
                Integer originalPageIndex = ImageUtil
                        .getPageIndexFromURI(attachmentURL);
                int pageIndex = 1;
                // pageIndex counts from 1 while the parsed index counts from 0; example: a URL
                // naming index 2 is reported as page 3.
                if (originalPageIndex != null) {
                    pageIndex = originalPageIndex + 1;
                }
                attachmentURL = bitmapResolver.getAbsoluteResolvedImageUri(
                        getDocument().getBase(), attachmentURL);
                BitmapImageMetadata imageMetadata = bitmapResolver
                        .getImageMetadata(attachmentURL);
                while (imageMetadata != null) {
                    // A URL that names its own page bypasses the range filter.
                    if (pageRange == null || pageRange.isValid(pageIndex)
                            || originalPageIndex != null) {
                        String imageUri = attachmentURL;
                        if (originalPageIndex == null) {
                            // Example: "a.tif" becomes "a.tif#page=2"; a URL that already has a
                            // fragment gets "&page=2" instead.
                            imageUri = addPageIndexFragment(pageIndex, imageUri);
                        }
                        if (!visitor.visitPage(pageIndex, imageUri)) {
                            break;
                        }
                    }
                    pageIndex++;
                    Boolean hasNextPage = imageMetadata.getHasNextPage();
                    // Only unpinned URLs continue; their next page's metadata is fetched with the
                    // page fragment added.
                    if (originalPageIndex == null
                            && Boolean.TRUE.equals(hasNextPage)) {
                        imageMetadata = bitmapResolver.getImageMetadata(
                                addPageIndexFragment(pageIndex, attachmentURL));
                    } else {
                        imageMetadata = null;
                    }
                }
            } catch (IOException | ProviderException ex) {
                // The first ImageException or IOException in the cause chain becomes the reported
                // cause and its message is appended to the localized text; if none is found the
                // caught exception stays the cause.
                Exception cause = ex;
                StringBuilder localizedMessage = new StringBuilder(
                        MessageFormat.format(
                                Localizator.getMessage("ATTACHMENT_NOT_FOUND"),
                                attachmentURL));
                for (Throwable c = ex; c != null; c = c.getCause()) {
                    if (c instanceof ImageException || c instanceof IOException) {
                        cause = (Exception) c;
                        localizedMessage.append("\n");
                        localizedMessage.append(c.getLocalizedMessage());
                        break;
                    }
                }

                // attachmentURL may already be escaped or resolved here, depending on where the
                // failure occurred.
                throw new MTextFormatException(
                        MTextFormattingErrorType.RESOURCE_NOT_FOUND,
                        "Error reading attachment resource metadata '"
                                + attachmentURL + "'.\n"
                                + cause.getMessage(),
                        localizedMessage, cause);
            }
        }
    }

    /**
     * Returns the URL the attachment is read from, cached until the attachment URL changes.
     * Requires the attachment URL to be non-null. Long data URLs are stored once under "data_url/"
     * named by the hex digest of their UTF-8 bytes, so identical URLs share one entry; other URLs,
     * and any failure, keep the link as is.
     */
    @SuppressFBWarnings("SECSHA1")
    private String embedDataAttachment() {
        if (mEmbeddedDataAttachmentUrl == null) {
            String attachmentUrl = getAttachmentURL();
            boolean embedded = false;
            if (attachmentUrl.startsWith("data:")) {
                // Inline data URLs longer than 500 characters are stored as
                // embedded objects of the document, named by their hash
                if (attachmentUrl.length() > 500) {
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        String hash = StringUtilities.byte2Hex(
                                md.digest(attachmentUrl.getBytes("UTF-8")));
                        String embeddedObjectName = "data_url/data_url_" + hash;
                        EmbeddedObjects embeddedObjects = getDocument()
                                .getEmbeddedObjects();
                        // An existing entry under the same name is reused without resolving the
                        // data again.
                        embedded = embeddedObjects.getEntryStream(embeddedObjectName) != null;
                        if (!embedded) {
                            Source resolved = new DataURIResolver().resolve(
                                    attachmentUrl, null);
                            // Only stream sources can be stored; any other result leaves the data
                            // URL unembedded.
                            if (resolved instanceof StreamSource) {
                                embeddedObjects.setEntry(embeddedObjectName,
                                        ((StreamSource) resolved).getInputStream());
                                embedded = true;
                            }
                        }
                        if (embedded) {
                            // The cached value becomes the normalized URI of the entry in the
                            // embedded folder.
                            mEmbeddedDataAttachmentUrl = DocumentNameUriUtil.toNormalizedURI(
                                    new DocumentName(FolderName.EMBEDDED_FOLDER_NAME,
                                            embeddedObjectName));
                        }
                    } catch (NoSuchAlgorithmException
                            | TransformerException | IOException ignore) {
                        // Ignore, use link as is
                    }
                }
            }
            if (!embedded) {
                mEmbeddedDataAttachmentUrl = attachmentUrl;
            }
        }
        return mEmbeddedDataAttachmentUrl;
    }

    /**
     * Appends "page=N" as the fragment, or as an extra fragment part after '&' when the URI
     * already contains '#'.
     */
    private String addPageIndexFragment(int pageIndex, String imageUri) {
        String pageFragment = "page="
                + pageIndex;
        if (imageUri.indexOf('#') != -1) {
            imageUri = imageUri + "&" + pageFragment;
        } else {
            imageUri = imageUri + "#" + pageFragment;
        }
        return imageUri;
    }

    void updateElementFont(FontData font) {
        // The section's own element is the form-feed letter from the document's letter cache,
        // rendered in the given font.
        updatePartElementFont(getDocument().getLetterCache(), '\f', font);
    }

    /**
     * Collects the section's output settings, each resolved through layout and defaults, plus the
     * document-level copies value, which may be null.
     */
    public OutputControl getOutputControl() {
        OutputControl outputControl = new OutputControl();
        outputControl.setCollate(getCollate());
        outputControl.setDuplexMode(getDuplexMode());
        outputControl.setNumCopies(getCopies());
        outputControl.setPaperSource(getPaperSource());
        outputControl.setOutputTray(getOutputTray());
        outputControl.setPageSide(getPageSide());
        outputControl.setDescription(getDescription());
        Integer documentCopies = (Integer) mDocument.getPropertyValue(DocumentProperty.COPIES, null);
        outputControl.setDocumentNumCopies(documentCopies);
        return outputControl;
    }

    /**
     * Removing the own values lets layout or default values apply again.
     */
    public void resetPageRelatedSettings() {
        setPageSide(null);
        setCopies(null);
    }

    /**
     * Logs "<s start length,cols=n,properties>" at the given level; unlike toString it leaves out
     * the children.
     */
    void debugDocumentContent(int errorLevel) {
        StringBuffer text = new StringBuffer();
        text.append('<');
        text.append("s");
        text.append(' ');
        text.append(getStartOffset());
        text.append(' ');
        text.append(getLength());
        text.append(",cols=");
        text.append(getColumnCount());
        if (mProperties != null) {
            text.append(',');
            text.append(mProperties);
        }
        text.append('>');
        Debug.message(text.toString(), errorLevel);
    }

    void removeWatermark() {
        setWatermark(null);
    }

    public int getLogicalPageHeight() {
        // The override wins; otherwise the resolved property is unboxed.
        if(mCurrentLogicalPageHeightOverride!=-1) {
        	return mCurrentLogicalPageHeightOverride;
        } else {
        	return getLogicalPageHeightProperty();
        }
    }

    public boolean isLogicalPageHeightOverrideSet() {
    	if(mCurrentLogicalPageHeightOverride!=-1) {
        	return true;
        }
    	return false;
    }

    public Integer getLogicalPageHeightProperty() {
        return getPropertyValue(DocumentSectionProperty.LOGICAL_PAGE_HEIGHT);
    }

    public void setLogicalPageHeightProperty(Integer value) {
        mProperties.setValue(DocumentSectionProperty.LOGICAL_PAGE_HEIGHT, value);
    }

    public boolean isLogicalPageHeightPropertySet() {
        return mProperties.isSet(DocumentSectionProperty.LOGICAL_PAGE_HEIGHT);
    }

    public boolean isLogicalPageHeightPropertySet(boolean checkLayout) {
        boolean result = isLogicalPageHeightPropertySet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.LOGICAL_PAGE_HEIGHT);
        }
        return result;
    }

    @Override
    public BreakType getBreakBefore() {
        return getPropertyValue(DocumentSectionProperty.BREAK_BEFORE);
    }

    public void setBreakBefore(BreakType value) {
        mProperties.setValue(DocumentSectionProperty.BREAK_BEFORE, value);
    }

    public boolean isBreakBeforeSet() {
        return mProperties.isSet(DocumentSectionProperty.BREAK_BEFORE);
    }

    @Override
    public BreakType getBreakAfter() {
        return getPropertyValue(DocumentSectionProperty.BREAK_AFTER);
    }

    public void setBreakAfter(BreakType value) {
        mProperties.setValue(DocumentSectionProperty.BREAK_AFTER, value);
    }

    public boolean isBreakAfterSet() {
        return mProperties.isSet(DocumentSectionProperty.BREAK_AFTER);
    }

    public Boolean getLandscape() {
        return getPropertyValue(DocumentSectionProperty.LANDSCAPE);
    }

    public void setLandscape(Boolean value) {
        mProperties.setValue(DocumentSectionProperty.LANDSCAPE, value);
    }

    public boolean isLandscapeSet() {
        return mProperties.isSet(DocumentSectionProperty.LANDSCAPE);
    }

    public boolean isLandscapeSet(boolean checkLayout) {
        boolean result = isLandscapeSet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.LANDSCAPE);
        }
        return result;
    }

    public CommandBox getBoxStart() {
        return getPropertyValue(DocumentSectionProperty.BOX_START);
    }

    public void setBoxStart(CommandBox value) {
        mProperties.setValue(DocumentSectionProperty.BOX_START, value);
    }

    public boolean isBoxStartSet() {
        return mProperties.isSet(DocumentSectionProperty.BOX_START);
    }

    public CommandBox getBoxEnd() {
        return getPropertyValue(DocumentSectionProperty.BOX_END);
    }

    public void setBoxEnd(CommandBox value) {
        mProperties.setValue(DocumentSectionProperty.BOX_END, value);
    }

    public boolean isBoxEndSet() {
        return mProperties.isSet(DocumentSectionProperty.BOX_END);
    }

    public Boolean getPageHeightPSZProperty() {
        return getPropertyValue(DocumentSectionProperty.LOGICAL_PAGE_HEIGHT_PSZ);
    }

    public void setPageHeightPSZProperty(Boolean value) {
        mProperties.setValue(DocumentSectionProperty.LOGICAL_PAGE_HEIGHT_PSZ, value);
    }

    public boolean isPageHeightPSZPropertySet() {
        return mProperties.isSet(DocumentSectionProperty.LOGICAL_PAGE_HEIGHT_PSZ);
    }

    public PageHeader getPageHeader() {
        return getPropertyValue(DocumentSectionProperty.HEADER);
    }

    public void setPageHeader(PageHeader value) {
        mProperties.setValue(DocumentSectionProperty.HEADER, value);
    }

    public boolean isPageHeaderSet() {
        return mProperties.isSet(DocumentSectionProperty.HEADER);
    }

    public boolean isPageHeaderSet(boolean checkLayout) {
        boolean result = isPageHeaderSet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.HEADER);
        }
        return result;
    }

    public PageFooter getPageFooter() {
        return getPropertyValue(DocumentSectionProperty.FOOTER);
    }

    public void setPageFooter(PageFooter value) {
        mProperties.setValue(DocumentSectionProperty.FOOTER, value);
    }

    public boolean isPageFooterSet() {
        return mProperties.isSet(DocumentSectionProperty.FOOTER);
    }

    public boolean isPageFooterSet(boolean checkLayout) {
        boolean result = isPageFooterSet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.FOOTER);
        }
        return result;
    }

    public Integer getLeftInsetProperty() {
        return getPropertyValue(DocumentSectionProperty.LEFT_INSET);
    }

    public void setLeftInsetProperty(Integer value) {
        mProperties.setValue(DocumentSectionProperty.LEFT_INSET, value);
    }

    public boolean isLeftInsetPropertySet() {
        return mProperties.isSet(DocumentSectionProperty.LEFT_INSET);
    }

    public boolean isLeftInsetPropertySet(boolean checkLayout) {
        boolean result = isLeftInsetPropertySet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.LEFT_INSET);
        }
        return result;
    }

    public Integer getRightInsetProperty() {
        return getPropertyValue(DocumentSectionProperty.RIGHT_INSET);
    }

    public void setRightInsetProperty(Integer value) {
        mProperties.setValue(DocumentSectionProperty.RIGHT_INSET, value);
    }

    public boolean isRightInsetPropertySet() {
        return mProperties.isSet(DocumentSectionProperty.RIGHT_INSET);
    }

    public boolean isRightInsetPropertySet(boolean checkLayout) {
        boolean result = isRightInsetPropertySet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.RIGHT_INSET);
        }
        return result;
    }

    public Integer getTopInsetProperty() {
        return getPropertyValue(DocumentSectionProperty.TOP_INSET);
    }

    public void setTopInsetProperty(Integer value) {
        mProperties.setValue(DocumentSectionProperty.TOP_INSET, value);
    }

    public boolean isTopInsetPropertySet() {
        return mProperties.isSet(DocumentSectionProperty.TOP_INSET);
    }

    public boolean isTopInsetPropertySet(boolean checkLayout) {
        boolean result = isTopInsetPropertySet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.TOP_INSET);
        }
        return result;
    }

    public Integer getBottomInsetProperty() {
        return getPropertyValue(DocumentSectionProperty.BOTTOM_INSET);
    }

    public void setBottomInsetProperty(Integer value) {
        mProperties.setValue(DocumentSectionProperty.BOTTOM_INSET, value);
    }

    public boolean isBottomInsetPropertySet() {
        return mProperties.isSet(DocumentSectionProperty.BOTTOM_INSET);
    }

    public boolean isBottomInsetPropertySet(boolean checkLayout) {
        boolean result = isBottomInsetPropertySet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.BOTTOM_INSET);
        }
        return result;
    }

    public int getBottomInset() {
        Integer bottomInsetProperty = getBottomInsetProperty();
        if (bottomInsetProperty != null)
            return bottomInsetProperty;
        return (int) Math
                .round(getPhysicalPageHeight()
                        * Constants.DEFAULT_BOTTOM_PAGE_MARGIN_RATE)
                - getTopInset();
    }

    public de.dorrevia.mtext.editor.device.Point getTextFramePosition() {
        return getPropertyValue(DocumentSectionProperty.TEXTFRAME_POSITION);
    }

    public void setTextFramePosition(de.dorrevia.mtext.editor.device.Point value) {
        mProperties.setValue(DocumentSectionProperty.TEXTFRAME_POSITION, value);
    }

    public boolean isTextFramePositionSet() {
        return mProperties.isSet(DocumentSectionProperty.TEXTFRAME_POSITION);
    }

    public Anchor getTextFrameAnchor() {
        return getPropertyValue(DocumentSectionProperty.TEXTFRAME_ANCHOR);
    }

    public void setTextFrameAnchor(Anchor value) {
        mProperties.setValue(DocumentSectionProperty.TEXTFRAME_ANCHOR, value);
    }

    public boolean isTextFrameAnchorSet() {
        return mProperties.isSet(DocumentSectionProperty.TEXTFRAME_ANCHOR);
    }

    public Integer getTextFrameWidth() {
        return getPropertyValue(DocumentSectionProperty.TEXTFRAME_WIDTH);
    }

    public void setTextFrameWidth(Integer value) {
        mProperties.setValue(DocumentSectionProperty.TEXTFRAME_WIDTH, value);
    }

    public boolean isTextFrameWidthSet() {
        return mProperties.isSet(DocumentSectionProperty.TEXTFRAME_WIDTH);
    }

    public DuplexMode getDuplexMode() {
        return getPropertyValue(DocumentSectionProperty.DUPLEX_MODE);
    }

    public void setDuplexMode(DuplexMode value) {
        mProperties.setValue(DocumentSectionProperty.DUPLEX_MODE, value);
    }

    public boolean isDuplexModeSet() {
        return mProperties.isSet(DocumentSectionProperty.DUPLEX_MODE);
    }

    public String getOutputTray() {
        return getPropertyValue(DocumentSectionProperty.OUTPUT_TRAY);
    }

    public void setOutputTray(String value) {
        mProperties.setValue(DocumentSectionProperty.OUTPUT_TRAY, value);
    }

    public boolean isOutputTraySet() {
        return mProperties.isSet(DocumentSectionProperty.OUTPUT_TRAY);
    }

    public boolean isOutputTraySet(boolean checkLayout) {
        boolean result = isOutputTraySet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.OUTPUT_TRAY);
        }
        return result;
    }

    public Integer getCopies() {
        return getPropertyValue(DocumentSectionProperty.COPIES);
    }

    public void setCopies(Integer value) {
        mProperties.setValue(DocumentSectionProperty.COPIES, value);
    }

    public boolean isCopiesSet() {
        return mProperties.isSet(DocumentSectionProperty.COPIES);
    }

    public Boolean getCollate() {
        return getPropertyValue(DocumentSectionProperty.COLLATE);
    }

    public void setCollate(Boolean value) {
        mProperties.setValue(DocumentSectionProperty.COLLATE, value);
    }

    public boolean isCollateSet() {
        return mProperties.isSet(DocumentSectionProperty.COLLATE);
    }

    public String getPaperSource() {
        return getPropertyValue(DocumentSectionProperty.PAPER_SOURCE);
    }

    public void setPaperSource(String value) {
        mProperties.setValue(DocumentSectionProperty.PAPER_SOURCE, value);
    }

    public boolean isPaperSourceSet() {
        return mProperties.isSet(DocumentSectionProperty.PAPER_SOURCE);
    }

    public boolean isPaperSourceSet(boolean checkLayout) {
        boolean result = isPaperSourceSet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.PAPER_SOURCE);
        }
        return result;
    }

    public PageSide getPageSide() {
        return getPropertyValue(DocumentSectionProperty.PAGE_SIDE);
    }

    public void setPageSide(PageSide value) {
        mProperties.setValue(DocumentSectionProperty.PAGE_SIDE, value);
    }

    public boolean isPageSideSet() {
        return mProperties.isSet(DocumentSectionProperty.PAGE_SIDE);
    }

    public PageSize getPageSize() {
        return getPropertyValue(DocumentSectionProperty.PAGE_SIZE);
    }

    public void setPageSize(PageSize value) {
        mProperties.setValue(DocumentSectionProperty.PAGE_SIZE, value);
    }

    public boolean isPageSizeSet() {
        return mProperties.isSet(DocumentSectionProperty.PAGE_SIZE);
    }

    public boolean isPageSizeSet(boolean checkLayout) {
        boolean result = isPageSizeSet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.PAGE_SIZE);
        }
        return result;
    }

    public String getDescription() {
        return getPropertyValue(DocumentSectionProperty.DESCRIPTION);
    }

    public void setDescription(String value) {
        mProperties.setValue(DocumentSectionProperty.DESCRIPTION, value);
    }

    public boolean isDescriptionSet() {
        return mProperties.isSet(DocumentSectionProperty.DESCRIPTION);
    }

    public String getMediumMap() {
        return getPropertyValue(DocumentSectionProperty.MEDIUM_MAP);
    }

    public void setMediumMap(String value) {
        mProperties.setValue(DocumentSectionProperty.MEDIUM_MAP, value);
    }

    public boolean isMediumMapSet() {
        return mProperties.isSet(DocumentSectionProperty.MEDIUM_MAP);
    }

    public boolean isMediumMapSet(boolean checkLayout) {
        boolean result = isMediumMapSet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.MEDIUM_MAP);
        }
        return result;
    }

    public Integer getPageLeftInset() {
        return getPropertyValue(DocumentSectionProperty.PAGE_LEFT_INSET);
    }

    public void setPageLeftInset(Integer value) {
        mProperties.setValue(DocumentSectionProperty.PAGE_LEFT_INSET, value);
    }

    public boolean isPageLeftInsetSet() {
        return mProperties.isSet(DocumentSectionProperty.PAGE_LEFT_INSET);
    }

    public Integer getPageTopInset() {
        return getPropertyValue(DocumentSectionProperty.PAGE_TOP_INSET);
    }

    public void setPageTopInset(Integer value) {
        mProperties.setValue(DocumentSectionProperty.PAGE_TOP_INSET, value);
    }

    public boolean isPageTopInsetSet() {
        return mProperties.isSet(DocumentSectionProperty.PAGE_TOP_INSET);
    }

    public Watermark getWatermark() {
        return getPropertyValue(DocumentSectionProperty.WATERMARK);
    }

    public void setWatermark(Watermark value) {
        mProperties.setValue(DocumentSectionProperty.WATERMARK, value);
    }

    public boolean isWatermarkSet() {
        return mProperties.isSet(DocumentSectionProperty.WATERMARK);
    }
    public boolean isWatermarkSet(boolean checkLayout) {
        boolean result = isWatermarkSet();
        if (!result && checkLayout) {
            result = isLayoutPropertySet(DocumentSectionProperty.WATERMARK);
        }
        return result;
    }

    public Integer getColumnCountProperty() {
        return getPropertyValue(DocumentSectionProperty.COLUMN_COUNT);
    }

    public void setColumnCountProperty(Integer value) {
        mProperties.setValue(DocumentSectionProperty.COLUMN_COUNT, value);
    }

    public boolean isColumnCountPropertySet() {
        return mProperties.isSet(DocumentSectionProperty.COLUMN_COUNT);
    }

    /**
     * The live store itself, not a copy.
     */
    public PropertyValues getProperties() {
        return mProperties;
    }

	/**
	 * Pass -1 to drop the override.
	 */
	public void setCurrentLeftMarginOverride(int currentLeftMarginOverride) {
		mCurrentLeftMarginOverride = currentLeftMarginOverride;
	}

	public boolean isExplicit() {
		return mExplicit;
	}

	public void setExplicit(boolean value) {
		mExplicit=value;
	}

	@Override
    void getIndentsAt(int from, int to, int column, ParagraphIndents indents) {
        super.getIndentsAt(from, to, column, indents);
        Integer defaultTab = getDefaultTabStop();
        indents.setDefaultTabStop(defaultTab == null
                ? Constants.DEFAULT_TAB_WIDTH : defaultTab);
    }

    /**
     * Implemented as a new following section whose break-before is the requested type; no undo
     * step is recorded here. Returns 1 once the section exists.
     */
    @Override
    int insertPageBreak(int position, boolean fromModel,
            BreakType pageBreakType) throws DocumentOperationException {
        DocumentSection section = insertDocumentSection(position, false);
        if (section != null) {
            section.setProperty(DocumentSectionProperty.BREAK_BEFORE, pageBreakType);
            if (fromModel) {
                // Marking the value's context as model-set makes isBreakBeforeSetFromModel report
                // it.
                section.getProperties().get(DocumentSectionProperty.BREAK_BEFORE).setContext(new PropertyValueContext(true));
            }
            return 1;
        } else {
            return 0;
        }
    }

	public int getCurrentLogicalPageHeightOverride() {
		return mCurrentLogicalPageHeightOverride;
	}

	/**
	 * Pass -1 to drop the override. The physical width and height setters below use the same
	 * convention.
	 */
	public void setCurrentLogicalPageHeightOverride(int currentLogicalPageHeightOverride) {
		mCurrentLogicalPageHeightOverride = currentLogicalPageHeightOverride;
	}

	public void setCurrentPhysicalPageWidthOverride(int currentPhysicalPageWidthOverride) {
		mCurrentPhysicalPageWidthOverride=currentPhysicalPageWidthOverride;
	}

	public void setCurrentPhysicalPageHeightOverride(int currentPhysicalPageHeightOverride) {
		mCurrentPhysicalPageHeightOverride=currentPhysicalPageHeightOverride;
	}
	public int getCurrentPhysicalPageWidthOverride() {
		return mCurrentPhysicalPageWidthOverride;
	}

	public int getCurrentPhysicalPageHeightOverride() {
		return mCurrentPhysicalPageHeightOverride;
	}

    public List<PageHeader> getAllPosiblePageHeaders() {
        return getAllPosibleLayoutValues(DocumentSectionProperty.HEADER);
    }

    public List<PageFooter> getAllPosiblePageFooters() {
        return getAllPosibleLayoutValues(DocumentSectionProperty.FOOTER);
    }

    public List<Watermark> getAllPossibleWatermarks() {
        return getAllPosibleLayoutValues(DocumentSectionProperty.WATERMARK);
    }

    /**
     * Lists the section's own stored value first, then the value from each named layout, in the
     * order of the occurrence types. Duplicates are kept, and layouts that cannot be found or
     * carry no value are skipped.
     */
    private <T extends IPropertyValue> List<T> getAllPosibleLayoutValues(
            DocumentSectionProperty<T> property) {
        final List<T> result = new ArrayList<>();
        // Reads the store directly, so layout and default values are not mixed into the first
        // entry.
        T sectionProperty = mProperties.getValue(property);
        if (sectionProperty != null) {
            result.add(sectionProperty);
        }
        SectionLayoutProperty layout = getLayout();
        if (layout != null) {
            for (SectionLayoutOccurenceType layoutType : SectionLayoutOccurenceType
                    .values()) {
                String layoutName = layout.getLayoutName(layoutType);
                if (layoutName != null) {
                    SectionLayout sectionLayout = getDocument()
                            .getSectionLayout(layoutName);
                    if (sectionLayout != null) {
                        T item = sectionLayout.getPropertyValue(property);
                        if (item != null) {
                            result.add(item);
                        }
                    }
                }
            }
        }
        return result;
    }

	public void setOptionalEditable(boolean value) {
		mOptionalEditable=value;
	}

	public boolean isOptionalEditable() {
		return mOptionalEditable;
	}

    public Point getFirstPageSizeOverride() {
        return mFirstPageSizeOverride;
    }

    public void setFirstPageSizeOverride(Point mFirstPageSizeOverride) {
        this.mFirstPageSizeOverride = mFirstPageSizeOverride;
    }

    /**
     * Callback for visitVisibleAttachmentPages; return true to receive the next page, false to
     * stop the walk.
     */
    static interface AttachmentPagesVisitor {
        boolean visitPage(int pageIndex, String attachmentURIWithPageIndex);
    }

}
