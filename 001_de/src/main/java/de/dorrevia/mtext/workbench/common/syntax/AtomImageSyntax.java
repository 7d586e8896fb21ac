/*
 * Models one image command in the editable syntax tree. It holds 25 nullable image and layout
 * attributes, lets callers read and change them, and renders them back into a single ".IMAGE"
 * line. Each typed setter compares the new value with the stored one, and only on a real change
 * does it store the value, mark the element modified, refresh its source snippet and fire a
 * property-change event. The generic getPropertyValue and setPropertyValue route a name string to
 * the matching typed accessor. The three parallel static arrays at the bottom tie each property
 * name to its class and category by position.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * A leaf image element built on AtomMTextSyntax. isGlobalValue reports false for it, and its
 * textual form comes from generateLine.
 */
public final class AtomImageSyntax extends AtomMTextSyntax {
    /**
     * All attribute fields use reference types such as Boolean, Integer or enums, so null is a
     * real state that the change checks compare like any other value. There are 25 fields, one for
     * each PROPERTY_NAMES entry.
     */
    private String mUrl;
    private Boolean mBorder;
    private Integer mRotation;
    private Boolean mHidden;
    private UnitValue mLeft;
    private UnitValue mTop;
    private UnitValue mWidth;
    private UnitValue mHeight;
    private UnitValue mBottom;
    private ImageLayer mLayer;
    private ImageProperty.Wrap mWrap;
    private Anchor.Horizontal mAnchorX;
    private Anchor.Vertical mAnchorY;
    private BreakType mBreakBefore;
    private BreakType mBreakAfter;
    private Boolean mKeepWithNext;
    private Boolean mKeepWithPrevious;
    private UnitValue mMinSpace;
    private Integer mPrevWidows;
    private SpaceResolution mSpaceAfterResolution;
    private SpaceResolution mSpaceBeforeResolution;
    private ElementRoleType mRole;
    private String mId;
    private String mDescription;
    private String mLink;
    
    /**
     * Stores every argument as given, with no validation. It calls neither modified() nor
     * updateSnippet, and it fires no events, so building an element does not count as an edit.
     */
    public AtomImageSyntax(ISyntaxElement parent, ISourceSnippet snippet, String url, Boolean border, Integer rotation, Boolean hidden, UnitValue left, UnitValue top, UnitValue width, UnitValue height, UnitValue bottom, ImageLayer layer, ImageProperty.Wrap wrap, Anchor.Horizontal anchorX, Anchor.Vertical anchorY, BreakType breakBefore, BreakType breakAfter, Boolean keepWithNext, Boolean keepWithPrevious, UnitValue minSpace, Integer prevWidows, SpaceResolution spaceAfterResolution, SpaceResolution spaceBeforeResolution, ElementRoleType role, String id, String description, String link) {
        // Fixes the command to MTextCommand.IMAGE and builds a tag from the class name plus
        // uniqueTagIdent(), so two image elements with identical attributes still carry different
        // tags.
        super(parent, snippet, MTextCommand.IMAGE, "AtomImageSyntax" + uniqueTagIdent());
        mUrl = url;
        mBorder = border;
        mRotation = rotation;
        mHidden = hidden;
        mLeft = left;
        mTop = top;
        mWidth = width;
        mHeight = height;
        mBottom = bottom;
        mLayer = layer;
        mWrap = wrap;
        mAnchorX = anchorX;
        mAnchorY = anchorY;
        mBreakBefore = breakBefore;
        mBreakAfter = breakAfter;
        mKeepWithNext = keepWithNext;
        mKeepWithPrevious = keepWithPrevious;
        mMinSpace = minSpace;
        mPrevWidows = prevWidows;
        mSpaceAfterResolution = spaceAfterResolution;
        mSpaceBeforeResolution = spaceBeforeResolution;
        mRole = role;
        mId = id;
        mDescription = description;
        mLink = link;
    }

    /**
     * Builds the textual command by appending each attribute as a keyed property after the
     * ".IMAGE" keyword. Returns null instead of a line when isEmpty() is true.
     */
    String generateLine() {
        // Checked before any text is built, so an empty element produces null rather than a bare
        // ".IMAGE" keyword.
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".IMAGE");
        // The output order is fixed here and differs from PROPERTY_NAMES: position and size come
        // before Rotation, Border and Hidden. The keys are also written in their own spelling,
        // such as "Url" versus "url", so renaming an entry in PROPERTY_NAMES does not change the
        // generated text.
        appendProperty(result, "Url", mUrl);
        appendProperty(result, "Left", mLeft);
        appendProperty(result, "Top", mTop);
        appendProperty(result, "AnchorX", mAnchorX);
        appendProperty(result, "AnchorY", mAnchorY);
        appendProperty(result, "Width", mWidth);
        appendProperty(result, "Height", mHeight);
        appendProperty(result, "Rotation", mRotation);
        appendProperty(result, "Border", mBorder);
        appendProperty(result, "Hidden", mHidden);
        appendProperty(result, "Bottom", mBottom);
        appendProperty(result, "Layer", mLayer);
        appendProperty(result, "Wrap", mWrap);
        // From this key on, the keys are written in lower camel case, unlike the capitalised keys
        // above.
        appendProperty(result, "breakBefore", mBreakBefore);
        appendProperty(result, "breakAfter", mBreakAfter);
        appendProperty(result, "keepWithNext", mKeepWithNext);
        appendProperty(result, "keepWithPrevious", mKeepWithPrevious);
        appendProperty(result, "minSpace", mMinSpace);
        appendProperty(result, "prevWidows", mPrevWidows);
        appendProperty(result, "spaceAfterResolution", mSpaceAfterResolution);
        appendProperty(result, "spaceBeforeResolution", mSpaceBeforeResolution);
        appendProperty(result, "role", mRole);
        appendProperty(result, "id", mId);
        // The description is the only attribute that gets an explicit isSet guard. It passes
        // through formatImgApposString and the four-argument appendProperty overload with false,
        // while the other attributes go through the three-argument form.
        if (isSet(mDescription)) {
            appendProperty(result, "description", formatImgApposString(mDescription), false);
        }
        // link is appended last, after description, so it always ends the generated line whenever
        // appendProperty writes it.
        appendProperty(result, "link", mLink);
        return result.toString();
    }

    public String getUrl() {
        return mUrl;
    }
    
    /**
     * A null-aware inequality test. It is true when exactly one side is null, or when both are
     * non-null and equals() says they differ. For example, stored "a.png" against "a.png" gives
     * false, null against null gives false, and "a.png" against null gives true.
     */
    public boolean isUrlChanged(String url) {
        if (mUrl == null && url != null || mUrl != null && !mUrl.equals(url)) {
            return true;
        }
        return false;
    }
    
    /**
     * The shared setter pattern. On a real change it assigns the field first, then calls
     * modified(), then updateSnippet(true), then fires the event, so those later calls already see
     * the new value. Setting the current value again does nothing at all.
     */
    public void setUrl(String url) {
        if (isUrlChanged(url)) {
            mUrl = url;
            modified();
            updateSnippet(true);
            // The event name is taken from PROPERTY_NAMES by index. Index 0 must stay "url", or
            // listeners receive the wrong name.
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[0]);
        }
    }

    public Boolean getBorder() {
        return mBorder;
    }

    /**
     * Uses equals rather than ==, so a Boolean.TRUE stored against another Boolean object holding
     * true does not count as a change. A null stored value against false does count, because null
     * is treated as its own state.
     */
    public boolean isBorderChanged(Boolean border) {
        if (mBorder == null && border != null || mBorder != null && !mBorder.equals(border)) {
            return true;
        }
        return false;
    }

    public void setBorder(Boolean border) {
        if (isBorderChanged(border)) {
            mBorder = border;
            modified();
            updateSnippet(true);
            // Index 1 of PROPERTY_NAMES, "border".
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[1]);
        }
    }

    public Integer getRotation() {
        return mRotation;
    }

    /**
     * Integer values are compared with equals, so a stored 90 against a separately boxed 90 gives
     * false even when the two objects are not identical. Stored 90 against 180, or against null,
     * gives true.
     */
    public boolean isRotationChanged(Integer rotation) {
        if (mRotation == null && rotation != null || mRotation != null && !mRotation.equals(rotation)) {
            return true;
        }
        return false;
    }

    public void setRotation(Integer rotation) {
        if (isRotationChanged(rotation)) {
            mRotation = rotation;
            modified();
            updateSnippet(true);
            // Index 2, "rotation".
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[2]);
        }
    }

    public Boolean getHidden() {
        return mHidden;
    }

    /**
     * Same null-aware test as isBorderChanged, applied to the hidden flag.
     */
    public boolean isHiddenChanged(Boolean hidden) {
        if (mHidden == null && hidden != null || mHidden != null && !mHidden.equals(hidden)) {
            return true;
        }
        return false;
    }

    public void setHidden(Boolean hidden) {
        if (isHiddenChanged(hidden)) {
            mHidden = hidden;
            modified();
            updateSnippet(true);
            // Index 3, "hidden".
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[3]);
        }
    }

    public UnitValue getLeft() {
        return mLeft;
    }

    /**
     * Delegates to UnitValue.equals when both sides are non-null. Whether two UnitValue objects
     * count as equal is therefore decided entirely by that class.
     */
    public boolean isLeftChanged(UnitValue left) {
        if (mLeft == null && left != null || mLeft != null && !mLeft.equals(left)) {
            return true;
        }
        return false;
    }

    public void setLeft(UnitValue left) {
        if (isLeftChanged(left)) {
            mLeft = left;
            modified();
            updateSnippet(true);
            // Index 4, "left", which falls in the "position" category.
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[4]);
        }
    }

    public UnitValue getTop() {
        return mTop;
    }

    /**
     * Same null-aware UnitValue comparison as isLeftChanged, applied to the top offset.
     */
    public boolean isTopChanged(UnitValue top) {
        if (mTop == null && top != null || mTop != null && !mTop.equals(top)) {
            return true;
        }
        return false;
    }

    public void setTop(UnitValue top) {
        if (isTopChanged(top)) {
            mTop = top;
            modified();
            updateSnippet(true);
            // Index 5, "top".
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[5]);
        }
    }

    public UnitValue getWidth() {
        return mWidth;
    }

    /**
     * Returns true when the width moves between null and non-null, or when UnitValue.equals
     * reports a difference.
     */
    public boolean isWidthChanged(UnitValue width) {
        if (mWidth == null && width != null || mWidth != null && !mWidth.equals(width)) {
            return true;
        }
        return false;
    }

    public void setWidth(UnitValue width) {
        if (isWidthChanged(width)) {
            mWidth = width;
            modified();
            updateSnippet(true);
            // Index 6, "width".
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[6]);
        }
    }

    public UnitValue getHeight() {
        return mHeight;
    }

    /**
     * Same comparison as isWidthChanged, for the height.
     */
    public boolean isHeightChanged(UnitValue height) {
        if (mHeight == null && height != null || mHeight != null && !mHeight.equals(height)) {
            return true;
        }
        return false;
    }

    public void setHeight(UnitValue height) {
        if (isHeightChanged(height)) {
            mHeight = height;
            modified();
            updateSnippet(true);
            // Index 7, "height".
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[7]);
        }
    }

    public UnitValue getBottom() {
        return mBottom;
    }

    /**
     * Same null-aware UnitValue test, for the bottom value.
     */
    public boolean isBottomChanged(UnitValue bottom) {
        if (mBottom == null && bottom != null || mBottom != null && !mBottom.equals(bottom)) {
            return true;
        }
        return false;
    }

    public void setBottom(UnitValue bottom) {
        if (isBottomChanged(bottom)) {
            mBottom = bottom;
            modified();
            updateSnippet(true);
            // Index 8, "bottom", the last UnitValue in the run of positional fields.
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[8]);
        }
    }

    public ImageLayer getLayer() {
        return mLayer;
    }

    /**
     * Compares layers through ImageLayer.equals, with null handled before any call on the stored
     * value.
     */
    public boolean isLayerChanged(ImageLayer layer) {
        if (mLayer == null && layer != null || mLayer != null && !mLayer.equals(layer)) {
            return true;
        }
        return false;
    }

    public void setLayer(ImageLayer layer) {
        if (isLayerChanged(layer)) {
            mLayer = layer;
            modified();
            updateSnippet(true);
            // Index 9, "layer". Its category is "position" even though it is not a length.
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[9]);
        }
    }

    public ImageProperty.Wrap getWrap() {
        return mWrap;
    }

    /**
     * Null-aware comparison of the wrap mode.
     */
    public boolean isWrapChanged(ImageProperty.Wrap wrap) {
        if (mWrap == null && wrap != null || mWrap != null && !mWrap.equals(wrap)) {
            return true;
        }
        return false;
    }

    public void setWrap(ImageProperty.Wrap wrap) {
        if (isWrapChanged(wrap)) {
            mWrap = wrap;
            modified();
            updateSnippet(true);
            // Index 10, "wrap", one of the entries whose category is null.
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[10]);
        }
    }

    public Anchor.Horizontal getAnchorX() {
        return mAnchorX;
    }

    /**
     * Null-aware comparison of the horizontal anchor.
     */
    public boolean isAnchorXChanged(Anchor.Horizontal anchorX) {
        if (mAnchorX == null && anchorX != null || mAnchorX != null && !mAnchorX.equals(anchorX)) {
            return true;
        }
        return false;
    }

    public void setAnchorX(Anchor.Horizontal anchorX) {
        if (isAnchorXChanged(anchorX)) {
            mAnchorX = anchorX;
            modified();
            updateSnippet(true);
            // Index 11, "anchorX". generateLine writes it right after Top, not in index order.
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[11]);
        }
    }

    public Anchor.Vertical getAnchorY() {
        return mAnchorY;
    }

    /**
     * Null-aware comparison of the vertical anchor.
     */
    public boolean isAnchorYChanged(Anchor.Vertical anchorY) {
        if (mAnchorY == null && anchorY != null || mAnchorY != null && !mAnchorY.equals(anchorY)) {
            return true;
        }
        return false;
    }

    public void setAnchorY(Anchor.Vertical anchorY) {
        if (isAnchorYChanged(anchorY)) {
            mAnchorY = anchorY;
            modified();
            updateSnippet(true);
            // Index 12, "anchorY", the last "position" entry.
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[12]);
        }
    }

    public BreakType getBreakBefore() {
        return mBreakBefore;
    }

    /**
     * Null-aware comparison of the break placed before the image.
     */
    public boolean isBreakBeforeChanged(BreakType breakBefore) {
        if (mBreakBefore == null && breakBefore != null || mBreakBefore != null && !mBreakBefore.equals(breakBefore)) {
            return true;
        }
        return false;
    }

    public void setBreakBefore(BreakType breakBefore) {
        if (isBreakBeforeChanged(breakBefore)) {
            mBreakBefore = breakBefore;
            modified();
            updateSnippet(true);
            // Index 13, "breakBefore", the first of the eight "paragraph" entries.
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[13]);
        }
    }

    public BreakType getBreakAfter() {
        return mBreakAfter;
    }

    /**
     * Same test for the break placed after the image.
     */
    public boolean isBreakAfterChanged(BreakType breakAfter) {
        if (mBreakAfter == null && breakAfter != null || mBreakAfter != null && !mBreakAfter.equals(breakAfter)) {
            return true;
        }
        return false;
    }

    public void setBreakAfter(BreakType breakAfter) {
        if (isBreakAfterChanged(breakAfter)) {
            mBreakAfter = breakAfter;
            modified();
            updateSnippet(true);
            // Index 14, "breakAfter".
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[14]);
        }
    }

    public Boolean getKeepWithNext() {
        return mKeepWithNext;
    }

    /**
     * A stored null against Boolean.FALSE returns true, so clearing a flag to null and setting it
     * to false are distinct edits.
     */
    public boolean isKeepWithNextChanged(Boolean keepWithNext) {
        if (mKeepWithNext == null && keepWithNext != null || mKeepWithNext != null && !mKeepWithNext.equals(keepWithNext)) {
            return true;
        }
        return false;
    }

    public void setKeepWithNext(Boolean keepWithNext) {
        if (isKeepWithNextChanged(keepWithNext)) {
            mKeepWithNext = keepWithNext;
            modified();
            updateSnippet(true);
            // Index 15, "keepWithNext".
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[15]);
        }
    }

    public Boolean getKeepWithPrevious() {
        return mKeepWithPrevious;
    }

    /**
     * Same null-aware Boolean test as isKeepWithNextChanged.
     */
    public boolean isKeepWithPreviousChanged(Boolean keepWithPrevious) {
        if (mKeepWithPrevious == null && keepWithPrevious != null || mKeepWithPrevious != null && !mKeepWithPrevious.equals(keepWithPrevious)) {
            return true;
        }
        return false;
    }

    public void setKeepWithPrevious(Boolean keepWithPrevious) {
        if (isKeepWithPreviousChanged(keepWithPrevious)) {
            mKeepWithPrevious = keepWithPrevious;
            modified();
            updateSnippet(true);
            // Index 16, "keepWithPrevious".
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[16]);
        }
    }

    public UnitValue getMinSpace() {
        return mMinSpace;
    }

    /**
     * Null-aware UnitValue comparison for the minimum space.
     */
    public boolean isMinSpaceChanged(UnitValue minSpace) {
        if (mMinSpace == null && minSpace != null || mMinSpace != null && !mMinSpace.equals(minSpace)) {
            return true;
        }
        return false;
    }

    public void setMinSpace(UnitValue minSpace) {
        if (isMinSpaceChanged(minSpace)) {
            mMinSpace = minSpace;
            modified();
            updateSnippet(true);
            // Index 17, "minSpace". Its class entry is UnitValue.class.
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[17]);
        }
    }

    public Integer getPrevWidows() {
        return mPrevWidows;
    }

    /**
     * Integer comparison through equals. A stored 2 against 3 gives true, and 2 against another
     * boxed 2 gives false.
     */
    public boolean isPrevWidowsChanged(Integer prevWidows) {
        if (mPrevWidows == null && prevWidows != null || mPrevWidows != null && !mPrevWidows.equals(prevWidows)) {
            return true;
        }
        return false;
    }

    public void setPrevWidows(Integer prevWidows) {
        if (isPrevWidowsChanged(prevWidows)) {
            mPrevWidows = prevWidows;
            modified();
            updateSnippet(true);
            // Index 18, "prevWidows", whose class entry is Integer.class.
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[18]);
        }
    }

    public SpaceResolution getSpaceAfterResolution() {
        return mSpaceAfterResolution;
    }

    /**
     * Null-aware comparison of the space-after resolution.
     */
    public boolean isSpaceAfterResolutionChanged(SpaceResolution spaceAfterResolution) {
        if (mSpaceAfterResolution == null && spaceAfterResolution != null || mSpaceAfterResolution != null && !mSpaceAfterResolution.equals(spaceAfterResolution)) {
            return true;
        }
        return false;
    }

    public void setSpaceAfterResolution(SpaceResolution spaceAfterResolution) {
        if (isSpaceAfterResolutionChanged(spaceAfterResolution)) {
            mSpaceAfterResolution = spaceAfterResolution;
            modified();
            updateSnippet(true);
            // Index 19, "spaceAfterResolution".
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[19]);
        }
    }

    public SpaceResolution getSpaceBeforeResolution() {
        return mSpaceBeforeResolution;
    }

    /**
     * Null-aware comparison of the space-before resolution.
     */
    public boolean isSpaceBeforeResolutionChanged(SpaceResolution spaceBeforeResolution) {
        if (mSpaceBeforeResolution == null && spaceBeforeResolution != null || mSpaceBeforeResolution != null && !mSpaceBeforeResolution.equals(spaceBeforeResolution)) {
            return true;
        }
        return false;
    }

    public void setSpaceBeforeResolution(SpaceResolution spaceBeforeResolution) {
        if (isSpaceBeforeResolutionChanged(spaceBeforeResolution)) {
            mSpaceBeforeResolution = spaceBeforeResolution;
            modified();
            updateSnippet(true);
            // Index 20, "spaceBeforeResolution", the last "paragraph" entry.
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[20]);
        }
    }

    public ElementRoleType getRole() {
        return mRole;
    }

    /**
     * Null-aware comparison of the element role.
     */
    public boolean isRoleChanged(ElementRoleType role) {
        if (mRole == null && role != null || mRole != null && !mRole.equals(role)) {
            return true;
        }
        return false;
    }

    public void setRole(ElementRoleType role) {
        if (isRoleChanged(role)) {
            mRole = role;
            modified();
            updateSnippet(true);
            // Index 21. The event carries the exact string stored at that position in
            // PROPERTY_NAMES.
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[21]);
        }
    }

    public String getId() {
        return mId;
    }

    /**
     * String comparison through equals, which is case-sensitive, so "Img" against "img" counts as
     * a change.
     */
    public boolean isIdChanged(String id) {
        if (mId == null && id != null || mId != null && !mId.equals(id)) {
            return true;
        }
        return false;
    }

    public void setId(String id) {
        if (isIdChanged(id)) {
            mId = id;
            modified();
            updateSnippet(true);
            // Index 22, "id".
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[22]);
        }
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Compares the raw text. Formatting is applied only when generateLine writes it, so two
     * descriptions that differ only in characters the formatter would alter still count as a
     * change here.
     */
    public boolean isDescriptionChanged(String description) {
        if (mDescription == null && description != null || mDescription != null && !mDescription.equals(description)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the description unformatted, and getDescription returns that raw value.
     */
    public void setDescription(String description) {
        if (isDescriptionChanged(description)) {
            mDescription = description;
            modified();
            updateSnippet(true);
            // Index 23, "description".
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[23]);
        }
    }

    public String getLink() {
        return mLink;
    }

    /**
     * Null-aware string comparison of the link target.
     */
    public boolean isLinkChanged(String link) {
        if (mLink == null && link != null || mLink != null && !mLink.equals(link)) {
            return true;
        }
        return false;
    }

    public void setLink(String link) {
        if (isLinkChanged(link)) {
            mLink = link;
            modified();
            updateSnippet(true);
            // Index 24, "link", the final entry of all three parallel arrays.
            firePropertyChangeEvent(this, this, PROPERTY_NAMES[24]);
        }
    }

    /**
     * Fixed to false for every image element, whatever its attribute values.
     */
    boolean isGlobalValue() {
        return false;
    }

    /**
     * Looks up a property by exact, case-sensitive string match against PROPERTY_NAMES and returns
     * the matching getter's value wrapped by toObject. The if-else chain stops at the first match.
     */
    public Object getPropertyValue(String propertyName) {
        if (PROPERTY_NAMES[0].equals(propertyName)) {
            return toObject(getUrl());
        } else if (PROPERTY_NAMES[1].equals(propertyName)) {
            return toObject(getBorder());
        } else if (PROPERTY_NAMES[2].equals(propertyName)) {
            return toObject(getRotation());
        } else if (PROPERTY_NAMES[3].equals(propertyName)) {
            return toObject(getHidden());
        } else if (PROPERTY_NAMES[4].equals(propertyName)) {
            return toObject(getLeft());
        } else if (PROPERTY_NAMES[5].equals(propertyName)) {
            return toObject(getTop());
        } else if (PROPERTY_NAMES[6].equals(propertyName)) {
            return toObject(getWidth());
        } else if (PROPERTY_NAMES[7].equals(propertyName)) {
            return toObject(getHeight());
        } else if (PROPERTY_NAMES[8].equals(propertyName)) {
            return toObject(getBottom());
        } else if (PROPERTY_NAMES[9].equals(propertyName)) {
            return toObject(getLayer());
        } else if (PROPERTY_NAMES[10].equals(propertyName)) {
            return toObject(getWrap());
        } else if (PROPERTY_NAMES[11].equals(propertyName)) {
            return toObject(getAnchorX());
        } else if (PROPERTY_NAMES[12].equals(propertyName)) {
            return toObject(getAnchorY());
        } else if (PROPERTY_NAMES[13].equals(propertyName)) {
            return toObject(getBreakBefore());
        } else if (PROPERTY_NAMES[14].equals(propertyName)) {
            return toObject(getBreakAfter());
        } else if (PROPERTY_NAMES[15].equals(propertyName)) {
            return toObject(getKeepWithNext());
        } else if (PROPERTY_NAMES[16].equals(propertyName)) {
            return toObject(getKeepWithPrevious());
        } else if (PROPERTY_NAMES[17].equals(propertyName)) {
            return toObject(getMinSpace());
        } else if (PROPERTY_NAMES[18].equals(propertyName)) {
            return toObject(getPrevWidows());
        } else if (PROPERTY_NAMES[19].equals(propertyName)) {
            return toObject(getSpaceAfterResolution());
        } else if (PROPERTY_NAMES[20].equals(propertyName)) {
            return toObject(getSpaceBeforeResolution());
        } else if (PROPERTY_NAMES[21].equals(propertyName)) {
            return toObject(getRole());
        } else if (PROPERTY_NAMES[22].equals(propertyName)) {
            return toObject(getId());
        } else if (PROPERTY_NAMES[23].equals(propertyName)) {
            return toObject(getDescription());
        } else if (PROPERTY_NAMES[24].equals(propertyName)) {
            return toObject(getLink());
        }
        // Reached when the name matches no entry, including a null name, because the calls are
        // PROPERTY_NAMES[i].equals(name) and equals(null) is false.
        return null;
    }

    /**
     * Routes to the typed setter for the named property, so the change check, modified(), snippet
     * update and event all happen exactly as with a direct call. The tests are separate ifs rather
     * than else-ifs, but the 25 names are distinct, so at most one setter runs.
     */
    public void setPropertyValue(String propertyName, Object value) {
        if (PROPERTY_NAMES[0].equals(propertyName)) {
            // A value of the wrong type throws ClassCastException here before anything changes,
            // while a null value passes the cast and clears the attribute. PROPERTY_CLASSES lists
            // the type each index expects.
            setUrl((String) value);
        }
        if (PROPERTY_NAMES[1].equals(propertyName)) {
            setBorder((Boolean) value);
        }
        if (PROPERTY_NAMES[2].equals(propertyName)) {
            setRotation((Integer) value);
        }
        if (PROPERTY_NAMES[3].equals(propertyName)) {
            setHidden((Boolean) value);
        }
        if (PROPERTY_NAMES[4].equals(propertyName)) {
            setLeft((UnitValue) value);
        }
        if (PROPERTY_NAMES[5].equals(propertyName)) {
            setTop((UnitValue) value);
        }
        if (PROPERTY_NAMES[6].equals(propertyName)) {
            setWidth((UnitValue) value);
        }
        if (PROPERTY_NAMES[7].equals(propertyName)) {
            setHeight((UnitValue) value);
        }
        if (PROPERTY_NAMES[8].equals(propertyName)) {
            setBottom((UnitValue) value);
        }
        if (PROPERTY_NAMES[9].equals(propertyName)) {
            setLayer((ImageLayer) value);
        }
        if (PROPERTY_NAMES[10].equals(propertyName)) {
            setWrap((ImageProperty.Wrap) value);
        }
        if (PROPERTY_NAMES[11].equals(propertyName)) {
            setAnchorX((Anchor.Horizontal) value);
        }
        if (PROPERTY_NAMES[12].equals(propertyName)) {
            setAnchorY((Anchor.Vertical) value);
        }
        if (PROPERTY_NAMES[13].equals(propertyName)) {
            setBreakBefore((BreakType) value);
        }
        if (PROPERTY_NAMES[14].equals(propertyName)) {
            setBreakAfter((BreakType) value);
        }
        if (PROPERTY_NAMES[15].equals(propertyName)) {
            setKeepWithNext((Boolean) value);
        }
        if (PROPERTY_NAMES[16].equals(propertyName)) {
            setKeepWithPrevious((Boolean) value);
        }
        if (PROPERTY_NAMES[17].equals(propertyName)) {
            setMinSpace((UnitValue) value);
        }
        if (PROPERTY_NAMES[18].equals(propertyName)) {
            setPrevWidows((Integer) value);
        }
        if (PROPERTY_NAMES[19].equals(propertyName)) {
            setSpaceAfterResolution((SpaceResolution) value);
        }
        if (PROPERTY_NAMES[20].equals(propertyName)) {
            setSpaceBeforeResolution((SpaceResolution) value);
        }
        if (PROPERTY_NAMES[21].equals(propertyName)) {
            setRole((ElementRoleType) value);
        }
        if (PROPERTY_NAMES[22].equals(propertyName)) {
            setId((String) value);
        }
        if (PROPERTY_NAMES[23].equals(propertyName)) {
            setDescription((String) value);
        }
        if (PROPERTY_NAMES[24].equals(propertyName)) {
            setLink((String) value);
        }
    }

    /**
     * Property names in index order. The setters' event names, both lookup chains and the two
     * arrays below all depend on this order, so inserting or moving an entry shifts every index.
     */
    private static final String[] PROPERTY_NAMES = new String[] { "url", "border", "rotation", "hidden", "left", "top", "width", "height", "bottom", "layer", "wrap", "anchorX", "anchorY", "breakBefore", "breakAfter", "keepWithNext", "keepWithPrevious", "minSpace", "prevWidows", "spaceAfterResolution", "spaceBeforeResolution", "Role", "id", "description", "link" };
    /**
     * Category per property, aligned with PROPERTY_NAMES by position. Left to layer and the two
     * anchors are "position", breakBefore to spaceBeforeResolution are "paragraph", and the rest
     * are null.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[] { null, null, null, null, "position", "position", "position", "position", "position", "position", null, "position", "position", "paragraph", "paragraph", "paragraph", "paragraph", "paragraph", "paragraph", "paragraph", "paragraph", null, null, null, null };
    /**
     * Expected value class per property, aligned by position. For example, index 2 "rotation" maps
     * to Integer.class, which matches the cast in setPropertyValue.
     */
    private static final Class[] PROPERTY_CLASSES = new Class[] { String.class, Boolean.class, Integer.class, Boolean.class, UnitValue.class, UnitValue.class, UnitValue.class, UnitValue.class, UnitValue.class, ImageLayer.class, ImageProperty.Wrap.class, Anchor.Horizontal.class, Anchor.Vertical.class, BreakType.class, BreakType.class, Boolean.class, Boolean.class, UnitValue.class, Integer.class, SpaceResolution.class, SpaceResolution.class, ElementRoleType.class, String.class, String.class, String.class };

    /**
     * Returns the shared static array itself rather than a copy, so every instance and every
     * caller sees the same array object.
     */
    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }
    
    /**
     * Also the shared static array, parallel to getPropertyNames by index.
     */
    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }

    /**
     * The shared category array, where a null entry means the property has no category.
     */
    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }
}
