/*
 * Models one AtomGRF image command as an editable syntax element and renders it as a source line
 * of the form ".IMAGE Url=MGRAF …". Left/Top and Width/Height are converted to centimetres, and
 * anchor, role, id, description, wrap and layer are appended after them. Position and size are
 * stored as raw numbers in the inherited mPosition and mSize Points, and their meaning depends on
 * mPositionUnit and mSizeUnit; -1 marks an unset width or height. The property setters share one
 * sequence: a null-aware change test, the field update, modified(), updateSnippet(true), then a
 * property-change event, so an unchanged value triggers nothing. The property sheet sees the
 * eleven names only when the snippet's first line is an .IMAGE line, and mergeChanges switches
 * both elements into a merging mode that exposes a different name list.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Syntax for a MGRAF command of the AtomGRF engine.
 */
public class AtomGrfMGrafSyntax extends AbstractGrfOutputSyntax {
    /**
     * The three arrays are parallel: index i of each describes the same property, e.g. index 6 is
     * "role" with no category and type ElementRoleType. Adding a property means extending all
     * three arrays as well as getPropertyValue and setPropertyValue.
     */
    private static final String[] PROPERTY_NAMES = new String[]{
            "left", "top", "width", "height", "anchorX", "anchorY", "role", "id", "description", "wrap", "layer"};
    private static final String[] PROPERTY_CATEGORIES = new String[]{"position", "position", "position", "position", "position", "position"
            , null, null, null, null, "position"};
    private static final Class[] PROPERTY_CLASSES = new Class[]{UnitValue.class, UnitValue.class, UnitValue.class
            , UnitValue.class, Anchor.Horizontal.class, Anchor.Vertical.class, ElementRoleType.class, String.class
            , String.class, ImageProperty.Wrap.class, ImageLayer.class};

    private Anchor.Horizontal mAnchorX;
    private Anchor.Vertical mAnchorY;

    private ElementRoleType mRole;
    private String mId;
    private String mDescription;
    private ImageProperty.Wrap mWrap;
    private ImageLayer mLayer;

    /**
     * When false, generateLine returns null, so the element can exist for visualization while
     * contributing no source line.
     */
    private boolean generateSourceLine = true;

    /**
     * Decides how the numbers in mPosition are read: MGRAF maps to UnitValue.MGRAF_UNIT, and any
     * other value, including null, maps to UnitValue.INTERNAL (see findPositionUnit).
     */
    protected ImageProperty.SizeUnit mPositionUnit;

    /** true while changes are being merged into or from this element */
    private boolean mMerging;

    /**
     * Defaults are a position at the origin, not relative, no size, size unit or rotation, the
     * MGRAF position unit, absolute anchors and no role, id, description, wrap or layer; a source
     * line is generated.
     */
    public AtomGrfMGrafSyntax(ISyntaxElement parent, ISourceSnippet snippet)
    {
        this(parent, snippet, new Point(0, 0), false, null, null, null
                , ImageProperty.SizeUnit.MGRAF, Anchor.Horizontal.ABSOLUTE, Anchor.Vertical.ABSOLUTE
                , null, null, null, null, null);
    }

    /**
     * Create new image syntax with the given settings.
     * @param parent         parent element
     * @param snippet        snippet this element is added to.
     * @param sourceLine     true if a source line shall be generated for this element, false if this element
     *                       is used for visualization only
     */
    public AtomGrfMGrafSyntax(ISyntaxElement parent, ISourceSnippet snippet, boolean sourceLine)
    {
        this(parent, snippet, new Point(0, 0), false, null, null, null
                , ImageProperty.SizeUnit.MGRAF, Anchor.Horizontal.ABSOLUTE, Anchor.Vertical.ABSOLUTE
                , null, null, null, null, null);
        // Assigned after delegation because this(...) must come first; by this point the field
        // initializer has already set it to true.
        generateSourceLine = sourceLine;
    }

    public AtomGrfMGrafSyntax(ISyntaxElement parent
            , ISourceSnippet snippet
            , Point position
            , boolean positionRelative
            , Point size
            , ImageProperty.SizeUnit sizeUnit
            , Integer rotation
            , ImageProperty.SizeUnit positionUnit
            , Anchor.Horizontal anchorX, Anchor.Vertical anchorY
            , ElementRoleType role, String id, String description
            , ImageProperty.Wrap wrap
            , ImageLayer layer)
    {
        super(parent, snippet, MGrafCommand.MGRAF, position, positionRelative, size, sizeUnit, rotation);
        mPositionUnit = positionUnit;
        mAnchorX = anchorX;
        mAnchorY = anchorY;
        mRole = role;
        mId = id;
        mDescription = description;
        mWrap = wrap;
        mLayer = layer;

        setSortOrder(1000);
    }

    @Override
    public String getFileName()
    {
        // The constant is also the Url value that generateLine writes.
        return "MGRAF";
    }

    @Override
    boolean isGlobalValue() {
        return false;
    }

    @Override
    String generateLine() {
        if ( generateSourceLine == false )
            return null;

        // .IMAGE Url=<File> [Left=<Left> Top=<Top>] [Width=<Width>] [Height=<Height>] followed by the optional properties
        StringBuffer result = new StringBuffer(".IMAGE ");

        String fileName = getFileName();
        result.append("Url=" + fileName);

        // Left and Top are written together, and only when the position is off the origin: (0,0)
        // omits both, while (3,0) writes Left and Top. The stored numbers are read in the position
        // unit and converted to centimetres.
        if ( mPosition != null && (mPosition.getX() != 0 || mPosition.getY() != 0) ) {
            result.append(SPACE);
            UnitValue.Unit posUnits = findPositionUnit();
            UnitValue left = new UnitValue(mPosition.getX(), posUnits);
            UnitValue top = new UnitValue(mPosition.getY(), posUnits);
            result.append("Left=" + left.toString(UnitValue.CM) + " Top=" + top.toString(UnitValue.CM));
        }

        if ( mSize != null ) {
            UnitValue.Unit sizeUnits = findSizeUnit();

            // -1 marks an unset dimension, so Width and Height are each written only when set;
            // both are read in the size unit and converted to centimetres.
            if ( mSize.getX() != -1 ) {
                UnitValue width = new UnitValue(mSize.getX(), sizeUnits);
                result.append(SPACE);
                result.append("Width=" + width.toString(UnitValue.CM));
            }
            if ( mSize.getY() != -1 ) {
                UnitValue height = new UnitValue(mSize.getY(), sizeUnits);
                result.append(SPACE);
                result.append("Height=" + height.toString(UnitValue.CM));
            }
        }

        // The keys go to the inherited appendProperty exactly as spelled here, with Wrap and Layer
        // capitalised unlike the property names.
        appendProperty(result, "anchorX", mAnchorX);
        appendProperty(result, "anchorY", mAnchorY);
        appendProperty(result, "role", mRole);
        appendProperty(result, "id", mId);
        appendProperty(result, "description", mDescription);
        appendProperty(result, "Wrap", mWrap);
        appendProperty(result, "Layer", mLayer);

        return result.toString();
    }

    public ImageProperty.SizeUnit getPositionUnit()
    {
        return mPositionUnit;
    }

    /**
     * Only the unit changes: mPosition is not converted and no event fires. A stored x of 2 read
     * as MGRAF units therefore reads as 2 INTERNAL units after switching away from MGRAF.
     */
    public void setPositionUnit(ImageProperty.SizeUnit positionUnit)
    {
        mPositionUnit = positionUnit;
    }

    public String[] getPropertyNames()
    {
        // During mergeChanges the list ignores the snippet text: it holds the base class names
        // followed by the seven settings kept in this class, with left, top, width and height not
        // added here.
        if ( mMerging ) {
            String[] propertyNames = super.getPropertyNames();
            List<String> result = new ArrayList<String>();
            for ( String prop : propertyNames ) {
                result.add(prop);
            }
            result.add("anchorX");
            result.add("anchorY");
            result.add("id");
            result.add("role");
            result.add("description");
            result.add("wrap");
            result.add("layer");
            return result.toArray(new String[result.size()]);
        }
        else
        {
            // Outside merging, the property sheet gets either all eleven names or none, depending
            // on canShowProperties.
            if ( canShowProperties() == false ) {
                return new String[0];
            }
            else {
                // The static array itself is returned, and it is shared by every instance.
                return PROPERTY_NAMES;
            }
        }
    }


    public String[] getPropertyCategories()
    {
        if ( canShowProperties() == false ) {
            return new String[0];
        }
        else {
            return PROPERTY_CATEGORIES;
        }
    }

    public Class[] getPropertyClasses()
    {
        if ( canShowProperties() == false ) {
            return new Class[0];
        }
        else {
            return PROPERTY_CLASSES;
        }
    }

    public Object getPropertyValue(String propertyName)
    {
        // Names are matched case-sensitively; any other name, such as a base class property, falls
        // through to super.getPropertyValue.
        if ("left".equals(propertyName)) {
            return toObject(getLeft());
        }
        if ("top".equals(propertyName)) {
            return toObject(getTop());
        }
        if ("width".equals(propertyName)) {
            return toObject(getWidth());
        }
        if ("height".equals(propertyName)) {
            return toObject(getHeight());
        }
        if ("anchorX".equals(propertyName)) {
            return toObject(getAnchorX());
        }
        if ("anchorY".equals(propertyName)) {
            return toObject(getAnchorY());
        }
        if ("role".equals(propertyName)) {
            return toObject(getRole());
        }
        if ("id".equals(propertyName)) {
            return toObject(getId());
        }
        if ("description".equals(propertyName)) {
            return toObject(getDescription());
        }
        if ("wrap".equals(propertyName)) {
            return toObject(getWrap());
        }
        if ("layer".equals(propertyName)) {
            return toObject(getLayer());
        }
        return super.getPropertyValue(propertyName);
    }

    public void setPropertyValue(String propertyName, Object value)
    {
        if ( "left".equals(propertyName)) {
            setLeft((UnitValue)value);
        }
        else if ( "top".equals(propertyName)) {
            setTop((UnitValue)value);
        }
        else if ( "width".equals(propertyName)) {
            setWidth((UnitValue)value);
        }
        else if ( "height".equals(propertyName)) {
            setHeight((UnitValue)value);
        }
        else if ( "anchorX".equals(propertyName)) {
            setAnchorX((Anchor.Horizontal) value);
        }
        else if ( "anchorY".equals(propertyName)) {
            setAnchorY((Anchor.Vertical) value);
        }
        else if ( "role".equals(propertyName)) {
            setRole((ElementRoleType) value);
        }
        else if ( "id".equals(propertyName)) {
            setId((String) value);
        }
        else if ( "description".equals(propertyName)) {
            setDescription((String) value);
        }
        else if ( "wrap".equals(propertyName)) {
            setWrap((ImageProperty.Wrap) value);
        }
        else if ( "layer".equals(propertyName)) {
            setLayer((ImageLayer) value);
        }

        // Reached for every name, so the base class also receives names already handled above.
        super.setPropertyValue(propertyName, value);
    }

    public Anchor.Horizontal getAnchorX()
    {
        return mAnchorX;
    }

    protected boolean isAnchorXChanged(Anchor.Horizontal anchorX)
    {
        // Null-aware inequality: null to a value, or a value to null or to a different value,
        // counts as a change, while null to null does not. The other is…Changed checks for plain
        // fields follow the same pattern.
        if ( (mAnchorX == null && anchorX != null) || (mAnchorX != null && mAnchorX.equals(anchorX) == false) )
            return true;

        return false;
    }

    public void setAnchorX(Anchor.Horizontal anchorX)
    {
        if ( isAnchorXChanged(anchorX) ) {
            // The field is assigned before modified(), updateSnippet and the event, so any of them
            // that reads this element sees the new anchor.
            mAnchorX = anchorX;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "anchorX");
        }
    }

    public Anchor.Vertical getAnchorY()
    {
        return mAnchorY;
    }

    protected boolean isAnchorYChanged(Anchor.Vertical anchorY)
    {
        if ( (mAnchorY == null && anchorY != null) || (mAnchorY != null && mAnchorY.equals(anchorY) == false) )
            return true;

        return false;
    }

    public void setAnchorY(Anchor.Vertical anchorY)
    {
        if ( isAnchorYChanged(anchorY) ) {
            mAnchorY = anchorY;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "anchorY");
        }
    }

    public UnitValue getWidth()
    {
        // Returns null when there is no explicit size (mSize null or unit FIX) or the width is -1;
        // otherwise returns the raw x in the current size unit.
        if ( mSize == null || ImageProperty.SizeUnit.FIX.equals(mSizeUnit) || mSize.getX() == -1 )
            return null;

        return new UnitValue(mSize.getX(), findSizeUnit());
    }

    protected boolean isWidthChanged(UnitValue width)
    {
        // If no width is currently set, any non-null width is a change. If a width is set, null
        // removes it, and a value counts as changed when it differs after conversion into the
        // current size unit.
        if ( ImageProperty.SizeUnit.FIX.equals(mSizeUnit) || mSize == null || mSize.getX() == -1 ) {
            if ( width != null )
                return true;
        }
        else {
            if ( width == null ) {
                if ( mSize != null && mSize.getX() != -1 ) {
                    return true;
                }
            }
            else {
                if ( mSize.getX() != width.getValue(findSizeUnit()) ) {
                    return true;
                }
            }
        }

        return false;
    }

    private UnitValue.Unit findPositionUnit()
    {
        // Any unit other than MGRAF, including FIX or null, is read as UnitValue.INTERNAL.
        return ImageProperty.SizeUnit.MGRAF.equals(mPositionUnit) ? UnitValue.MGRAF_UNIT : UnitValue.INTERNAL;
    }

    private UnitValue.Unit findSizeUnit()
    {
        return ImageProperty.SizeUnit.MGRAF.equals(mSizeUnit) ? UnitValue.MGRAF_UNIT : UnitValue.INTERNAL;
    }

    public void setWidth(UnitValue width)
    {
        if ( isWidthChanged(width) ) {

            // In FIX mode isWidthChanged is false for null, so width is non-null here. The size
            // switches to INTERNAL units with an unset height: width W becomes (W in INTERNAL,
            // -1).
            if ( ImageProperty.SizeUnit.FIX.equals(mSizeUnit) ) {
                mSize = new Point(width.getValue(UnitValue.INTERNAL), -1.0);
                mSizeUnit = ImageProperty.SizeUnit.INTERNAL;
            }
            else {
                // Clearing the width while the height is also unset drops the size entirely and
                // returns to FIX. Otherwise the other dimension is kept, e.g. (5,3) with a null
                // width becomes (-1,3).
                if ( width == null && (mSize == null || mSize.getY() == -1) ) {
                    mSize = null;
                    mSizeUnit = ImageProperty.SizeUnit.FIX;
                }
                else {
                    // A missing mSize yields -1 for the height, so a first width W gives (W, -1).
                    mSize = new Point(width == null ? -1.0 : width.getValue(findSizeUnit()), mSize == null ? -1 : mSize.getY());
                }
            }

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "width");
        }
    }

    public UnitValue getHeight()
    {
        if ( mSize == null || ImageProperty.SizeUnit.FIX.equals(mSizeUnit) || mSize.getY() == -1 )
            return null;

        return new UnitValue(mSize.getY(), findSizeUnit());
    }

    protected boolean isHeightChanged(UnitValue height)
    {
        // Mirrors isWidthChanged, using the y coordinate.
        if ( ImageProperty.SizeUnit.FIX.equals(mSizeUnit) || mSize == null || mSize.getY() == -1 ) {
            if ( height != null )
                return true;
        }
        else {
            if ( height == null ) {
                if ( mSize != null && mSize.getY() != -1 ) {
                    return true;
                }
            }
            else {
                if ( mSize.getY() != height.getValue(findSizeUnit()) ) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setHeight(UnitValue height)
    {
        if ( isHeightChanged(height) ) {

            // As in setWidth, height is non-null here, and the size becomes (-1, H in INTERNAL).
            if ( ImageProperty.SizeUnit.FIX.equals(mSizeUnit) ) {
                mSize = new Point(-1.0, height.getValue(UnitValue.INTERNAL));
                mSizeUnit = ImageProperty.SizeUnit.INTERNAL;
            }
            else {
                // (-1,4) with a null height clears the size back to FIX, while (5,4) becomes
                // (5,-1).
                if ( height == null && (mSize == null || mSize.getX() == -1) ) {
                    mSize = null;
                    mSizeUnit = ImageProperty.SizeUnit.FIX;
                }
                else {
                    mSize = new Point(mSize == null ? -1 : mSize.getX(), height == null ? -1.0 : height.getValue(findSizeUnit()));
                }
            }

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "height");
        }
    }

    public ElementRoleType getRole()
    {
        return mRole;
    }

    protected boolean isRoleChanged(ElementRoleType role)
    {
        if ( (mRole == null && role != null) || (mRole != null && mRole.equals(role) == false) )
            return true;

        return false;
    }

    public void setRole(ElementRoleType role)
    {
        if ( isRoleChanged(role) ) {
            mRole = role;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "role");
        }
    }

    public String getId()
    {
        return mId;
    }

    public boolean isIdChanged(String id)
    {
        if ( (mId == null && id != null) || (mId != null && mId.equals(id) == false) )
            return true;

        return false;
    }

    public void setId(String id)
    {
        if ( isIdChanged(id) ) {
            mId = id;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "id");
        }
    }

    public UnitValue getTop()
    {
        // The raw y is wrapped in the current position unit, so its meaning follows mPositionUnit.
        return new UnitValue(mPosition.getY(), findPositionUnit());
    }

    public boolean isTopChanged(UnitValue top)
    {
        if ( top == null ) {
            if ( mPosition != null )
                return true;
        }
        else {
            if ( mPosition == null || mPosition.getY() != top.getValue(findPositionUnit())) {
                return true;
            }
        }

        return false;
    }

    public void setTop(UnitValue top)
    {
        // A null top is ignored, so this setter cannot clear the position. The x coordinate is
        // kept, and listeners receive the name "mPosition" rather than "top".
        if ( top != null && isTopChanged(top) ) {

            mPosition = new Point(mPosition.getX(), top.getValue(findPositionUnit()));
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "mPosition");
        }
    }

    public UnitValue getLeft()
    {
        return new UnitValue(mPosition.getX(), findPositionUnit());
    }

    public boolean isLeftChanged(UnitValue left)
    {
        if ( left == null ) {
            if ( mPosition != null )
                return true;
        }
        else {
            UnitValue.Unit posUnits = findPositionUnit();

            // The comparison happens in the position unit, so a left given in another unit is
            // converted before being compared with the stored x.
            if ( mPosition == null || mPosition.getX() != left.getValue(posUnits)) {
                return true;
            }
        }

        return false;
    }

    public void setLeft(UnitValue left)
    {
        if ( left != null && isLeftChanged(left) ) {
            // Keeps y; as with setTop, the event name is "mPosition".
            mPosition = new Point(left.getValue(findPositionUnit()), mPosition.getY());
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "mPosition");
        }
    }

    private boolean canShowProperties()
    {
        ISourceSnippet snippet = getSnippet();
        // A null snippet or a null first line means no properties. The text is uppercased first,
        // so ".image" also qualifies.
        ISourceCodeLine line = snippet == null ? null : snippet.get(0);
        if ( line != null && line.getText().toUpperCase().startsWith(".IMAGE") )
            return true;
        else
            return false;
    }

    public void mergeChanges(ISyntaxElement source) {

        // The flag is set on both elements before super.mergeChanges, so getPropertyNames on
        // either returns the merge list. The finally block clears both flags even if merging
        // throws; a source of another type is left untouched.
        mMerging = true;
        if ( source instanceof AtomGrfMGrafSyntax )
            ((AtomGrfMGrafSyntax)source).setMerging(true);
        try {
            super.mergeChanges(source);
        }
        finally {
            mMerging = false;
            if ( source instanceof AtomGrfMGrafSyntax )
                ((AtomGrfMGrafSyntax)source).setMerging(false);
        }
    }

    public void setMerging(boolean merging)
    {
        mMerging = merging;
    }

    public void setPositionRelative(boolean positionRelative) {
        // Anchors are set directly, with no change events. true gives RELATIVE on both axes, and
        // false clears them to null rather than ABSOLUTE, before the base class handles the flag.
        if ( positionRelative == true ) {
            mAnchorX = Anchor.Horizontal.RELATIVE;
            mAnchorY = Anchor.Vertical.RELATIVE;
        }
        else {
            mAnchorX = null;
            mAnchorY = null;
        }
        super.setPositionRelative(positionRelative);
    }

    public String getDescription()
    {
        return mDescription;
    }

    private boolean isDescriptionChanged(String newDescription)
    {
        if ( (mDescription == null && newDescription != null) || (mDescription != null && !mDescription.equals(newDescription)) ) {
            return true;
        }
        return false;
    }

    /**
     * Updates the description for this image element.
     */
    public void setDescription(String description)
    {
        // Uses the same null-aware test and change-then-notify order as the other setters.
        if ( isDescriptionChanged(description) ) {
            mDescription = description;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "description");
        }
    }

    public ImageProperty.Wrap getWrap() {
        return mWrap;
    }

    public boolean isWrapChanged(ImageProperty.Wrap wrap) {
        if ( (mWrap == null && wrap != null) || (mWrap != null && mWrap.equals(wrap) == false) )
            return true;

        return false;
    }

    public void setWrap(ImageProperty.Wrap wrap) {
        if ( isWrapChanged(wrap) ) {
            mWrap = wrap;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "wrap");
        }
    }

    public ImageLayer getLayer() {
        return mLayer;
    }

    public boolean isLayerChanged(ImageLayer layer) {
        if ( (mLayer == null && layer != null) || (mLayer != null && mLayer.equals(layer) == false) )
            return true;

        return false;
    }

    public void setLayer(ImageLayer layer) {
        // The event carries the lowercase name "layer", while generateLine writes the key "Layer".
        if ( isLayerChanged(layer) ) {
            mLayer = layer;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "layer");
        }
    }
}
