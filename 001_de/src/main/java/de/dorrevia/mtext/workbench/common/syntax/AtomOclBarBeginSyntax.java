package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Syntax object which represents a ".OCL BAR BEGIN" tag line.
 * <br />
 * This is a leaf class which is not further customizable. Do not derive any subclasses. 
 */
public final class AtomOclBarBeginSyntax extends AtomMTextSyntax {
    private String mId;
    private ElementRoleType mRole;
    private String mDescription;
    private UnitValue mBottom;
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
	
	/**
	 * Constructor
	 */
	public AtomOclBarBeginSyntax(ISyntaxElement parent, ISourceSnippet snippet, 
			String id,
			ElementRoleType role,
            String description,
            UnitValue bottom,
            ImageProperty.Wrap wrap,
            Anchor.Horizontal anchorX,
            Anchor.Vertical anchorY,
            BreakType breakBefore,
            BreakType breakAfter,
            Boolean keepWithNext,
            Boolean keepWithPrevious,
            UnitValue minSpace,
            Integer prevWidows,
            SpaceResolution spaceAfterResolution,
            SpaceResolution spaceBeforeResolution) {
		// The tag string joins the class name with the result of uniqueTagIdent(). The command is
		// OCL, which the BAR CODE and CLRINV lines share.
		super(parent, snippet, MTextCommand.OCL, "AtomOclBarBeginSyntax" + uniqueTagIdent());
		// Every value, null included, is stored as given; the constructor makes no checks.
		mId = id;
        mRole = role;
        mDescription = description;
        mBottom = bottom;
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

        // The begin line is placed at SNIPPET_BOTTOM with sort order 0, while the BAR CODE and
        // CLRINV lines use BEFORE_TAG with sort order 1. Keep these apart when changing placement.
        setInsertAt(InsertionPoint.SNIPPET_BOTTOM);
		setSortOrder(0);
	}
	

	/**
	 * Generates a <code>String</code> object containing the syntax line
	 * which is represented by this syntax object. 
	 */
	String generateLine() {
		// An empty object yields null rather than an empty string, so callers of generateLine must
		// handle null.
		if (isEmpty()) {
			return null;
		}
        
		StringBuffer result = new StringBuffer();
        
		// Every generated line starts with this fixed prefix, and all properties follow it on the
		// same line.
		result.append(".OCL BAR BEGIN");
        
        // Id is written raw after a single space, e.g. id "b1" gives ".OCL BAR BEGIN Id=b1".
        // Unlike description it does not pass through formatImgApposString, so it is emitted
        // exactly as stored.
        result.append(isSet(mId) ? (" Id=" + mId) : "");
        
        // Role and description are written only when isSet accepts them, and they use the
        // four-argument appendProperty with false. They always follow Id and come before every
        // other key.
        if (isSet(mRole)) {
            appendProperty(result, "Role", mRole, false);
        }

        if (isSet(mDescription)) {
            appendProperty(result, "description", formatImgApposString(mDescription), false);
        }
        
        // The remaining keys go to the three-argument appendProperty with no guard here, so any
        // handling of null is left to that method. Their output order (AnchorX, AnchorY, Bottom,
        // Wrap, then the paragraph keys) differs from the field order. Key spelling and capitals
        // are copied into the line exactly as written.
        appendProperty(result, "AnchorX", mAnchorX);
        appendProperty(result, "AnchorY", mAnchorY);
        appendProperty(result, "Bottom", mBottom);
        appendProperty(result, "Wrap", mWrap);
        appendProperty(result, "breakBefore", mBreakBefore);
        appendProperty(result, "breakAfter", mBreakAfter);
        appendProperty(result, "keepWithNext", mKeepWithNext);
        appendProperty(result, "keepWithPrevious", mKeepWithPrevious);
        appendProperty(result, "minSpace", mMinSpace);
        appendProperty(result, "prevWidows", mPrevWidows);
        appendProperty(result, "spaceAfterResolution", mSpaceAfterResolution);
        appendProperty(result, "spaceBeforeResolution", mSpaceBeforeResolution);
        
		return result.toString();
	}
	

	/**
	 * @return Returns the id.
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Checks if the given id is different from the internally stored id.
	 * @param id id 
	 * @return Returns <code>true</code> if both ids are different otherwise <code>false</code>.
	 */
	public boolean isIdChanged(String id) {
        // Null-aware comparison: null against null counts as unchanged, and null against any
        // string counts as changed. Two non-null ids are compared by equals, so equal text held in
        // distinct String objects counts as unchanged.
        if ((mId == null && id != null) || (mId != null && !mId.equals(id))) {
            return true;
        }
        else {
			return false;
		}
	}
	
	/**
	 * Sets the given id if it is different from the internally stored id.
	 * @param id The id to set.
	 */
	public void setId(String id) {
		// Nothing happens when the value is equal, so repeated calls neither mark the object
		// modified nor fire events. Otherwise the field is assigned first, then modified() and
		// updateSnippet(true) run, and the event fires last, so listeners see the new value. The
		// event name "id" matches the key in getPropertyValue and PROPERTY_NAMES. Every setter
		// below follows this same order and naming.
		if (isIdChanged(id)) {
			mId = id;
			modified();
			updateSnippet(true);
            firePropertyChangeEvent(this, this, "id");
		}
	}
    

    /**
     * @return Returns the role.
     */
    public ElementRoleType getRole() {
        return mRole;
    }

    /**
     * Checks if the given role is different from the internally stored role.
     * @param role role 
     * @return Returns <code>true</code> if both roles are different otherwise <code>false</code>.
     */
    public boolean isRoleChanged(ElementRoleType role) {
        if ((mRole == null && role != null) || (mRole != null && !mRole.equals(role))) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Sets the given role if it is different from the internally stored role.
     * @param role The role to set.
     */
    public void setRole(ElementRoleType role) {
        if (isRoleChanged(role)) {
            mRole = role;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "role");
        }
    }


    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Checks if the given description is different from the internally stored description.
     * @param description description 
     * @return Returns <code>true</code> if both descriptions are different otherwise <code>false</code>.
     */
    public boolean isDescriptionChanged(String description) {
        if ((mDescription == null && description != null) || (mDescription != null && !mDescription.equals(description))) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Sets the given description if it is different from the internally stored description.
     * @param description The description to set.
     */
    public void setDescription(String description) {
        if (isDescriptionChanged(description)) {
            mDescription = description;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "description");
        }
    }


    /**
     * @return Returns the bottom.
     */
    public UnitValue getBottom() {
        return mBottom;
    }

    /**
     * Checks if the given bottom is different from the internally stored bottom.
     * @param bottom bottom 
     * @return Returns <code>true</code> if both bottoms are different otherwise <code>false</code>.
     */
    public boolean isBottomChanged(UnitValue bottom) {
        // Whether two bottoms count as equal depends on UnitValue.equals; the same holds for
        // minSpace.
        if ((mBottom == null && bottom != null) || (mBottom != null && !mBottom.equals(bottom))) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Sets the given bottom if it is different from the internally stored bottom.
     * @param bottom The bottom to set.
     */
    public void setBottom(UnitValue bottom) {
        if (isBottomChanged(bottom)) {
            mBottom = bottom;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "bottom");
        }
    }


    /**
     * @return Returns the wrap.
     */
    public ImageProperty.Wrap getWrap() {
        return mWrap;
    }

    /**
     * Checks if the given wrap is different from the internally stored wrap.
     * @param wrap wrap 
     * @return Returns <code>true</code> if both wraps are different otherwise <code>false</code>.
     */
    public boolean isWrapChanged(ImageProperty.Wrap wrap) {
        if ((mWrap == null && wrap != null) || (mWrap != null && !mWrap.equals(wrap))) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Sets the given wrap if it is different from the internally stored wrap.
     * @param wrap The wrap to set.
     */
    public void setWrap(ImageProperty.Wrap wrap) {
        if (isWrapChanged(wrap)) {
            mWrap = wrap;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "wrap");
        }
    }


    /**
     * @return Returns the anchorX.
     */
    public Anchor.Horizontal getAnchorX() {
        return mAnchorX;
    }

    /**
     * Checks if the given anchorX is different from the internally stored anchorX.
     * @param anchorX anchorX 
     * @return Returns <code>true</code> if both anchorXs are different otherwise <code>false</code>.
     */
    public boolean isAnchorXChanged(Anchor.Horizontal anchorX) {
        if ((mAnchorX == null && anchorX != null) || (mAnchorX != null && !mAnchorX.equals(anchorX))) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Sets the given anchorX if it is different from the internally stored anchorX.
     * @param anchorX The anchorX to set.
     */
    public void setAnchorX(Anchor.Horizontal anchorX) {
        if (isAnchorXChanged(anchorX)) {
            mAnchorX = anchorX;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "anchorX");
        }
    }


    /**
     * @return Returns the anchorY.
     */
    public Anchor.Vertical getAnchorY() {
        return mAnchorY;
    }

    /**
     * Checks if the given anchorY is different from the internally stored anchorY.
     * @param anchorY anchorY 
     * @return Returns <code>true</code> if both anchorYs are different otherwise <code>false</code>.
     */
    public boolean isAnchorYChanged(Anchor.Vertical anchorY) {
        if ((mAnchorY == null && anchorY != null) || (mAnchorY != null && !mAnchorY.equals(anchorY))) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Sets the given anchorY if it is different from the internally stored anchorY.
     * @param anchorY The anchorY to set.
     */
    public void setAnchorY(Anchor.Vertical anchorY) {
        if (isAnchorYChanged(anchorY)) {
            mAnchorY = anchorY;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "anchorY");
        }
    }


    /**
     * @return Returns the breakBefore.
     */
    public BreakType getBreakBefore() {
        return mBreakBefore;
    }

    /**
     * Checks if the given breakBefore is different from the internally stored breakBefore.
     * @param breakBefore breakBefore 
     * @return Returns <code>true</code> if both breakBefores are different otherwise <code>false</code>.
     */
    public boolean isBreakBeforeChanged(BreakType breakBefore) {
        if ((mBreakBefore == null && breakBefore != null) || (mBreakBefore != null && !mBreakBefore.equals(breakBefore))) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Sets the given breakBefore if it is different from the internally stored breakBefore.
     * @param breakBefore The breakBefore to set.
     */
    public void setBreakBefore(BreakType breakBefore) {
        if (isBreakBeforeChanged(breakBefore)) {
            mBreakBefore = breakBefore;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "breakBefore");
        }
    }


    /**
     * @return Returns the breakAfter.
     */
    public BreakType getBreakAfter() {
        return mBreakAfter;
    }

    /**
     * Checks if the given breakAfter is different from the internally stored breakAfter.
     * @param breakAfter breakAfter 
     * @return Returns <code>true</code> if both breakAfters are different otherwise <code>false</code>.
     */
    public boolean isBreakAfterChanged(BreakType breakAfter) {
        if ((mBreakAfter == null && breakAfter != null) || (mBreakAfter != null && !mBreakAfter.equals(breakAfter))) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Sets the given breakAfter if it is different from the internally stored breakAfter.
     * @param breakAfter The breakAfter to set.
     */
    public void setBreakAfter(BreakType breakAfter) {
        if (isBreakAfterChanged(breakAfter)) {
            mBreakAfter = breakAfter;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "breakAfter");
        }
    }


    /**
     * @return Returns the keepWithNext.
     */
    public Boolean getKeepWithNext() {
        return mKeepWithNext;
    }

    /**
     * Checks if the given keepWithNext is different from the internally stored keepWithNext.
     * @param keepWithNext keepWithNext 
     * @return Returns <code>true</code> if both keepWithNexts are different otherwise <code>false</code>.
     */
    public boolean isKeepWithNextChanged(Boolean keepWithNext) {
        // Boolean is compared with equals, so null, TRUE and FALSE are three distinct states, and
        // setting FALSE over null counts as a change.
        if ((mKeepWithNext == null && keepWithNext != null) || (mKeepWithNext != null && !mKeepWithNext.equals(keepWithNext))) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Sets the given keepWithNext if it is different from the internally stored keepWithNext.
     * @param keepWithNext The keepWithNext to set.
     */
    public void setKeepWithNext(Boolean keepWithNext) {
        if (isKeepWithNextChanged(keepWithNext)) {
            mKeepWithNext = keepWithNext;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "keepWithNext");
        }
    }


    /**
     * @return Returns the keepWithPrevious.
     */
    public Boolean getKeepWithPrevious() {
        return mKeepWithPrevious;
    }

    /**
     * Checks if the given keepWithPrevious is different from the internally stored keepWithPrevious.
     * @param keepWithPrevious keepWithPrevious 
     * @return Returns <code>true</code> if both keepWithPrevious are different otherwise <code>false</code>.
     */
    public boolean isKeepWithPreviousChanged(Boolean keepWithPrevious) {
        if ((mKeepWithPrevious == null && keepWithPrevious != null) || (mKeepWithPrevious != null && !mKeepWithPrevious.equals(keepWithPrevious))) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Sets the given keepWithPrevious if it is different from the internally stored keepWithPrevious.
     * @param keepWithPrevious The keepWithPrevious to set.
     */
    public void setKeepWithPrevious(Boolean keepWithPrevious) {
        if (isKeepWithPreviousChanged(keepWithPrevious)) {
            mKeepWithPrevious = keepWithPrevious;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "keepWithPrevious");
        }
    }


    /**
     * @return Returns the minSpace.
     */
    public UnitValue getMinSpace() {
        return mMinSpace;
    }

    /**
     * Checks if the given minSpace is different from the internally stored minSpace.
     * @param minSpace minSpace 
     * @return Returns <code>true</code> if both minSpaces are different otherwise <code>false</code>.
     */
    public boolean isMinSpaceChanged(UnitValue minSpace) {
        if ((mMinSpace == null && minSpace != null) || (mMinSpace != null && !mMinSpace.equals(minSpace))) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Sets the given minSpace if it is different from the internally stored minSpace.
     * @param minSpace The minSpace to set.
     */
    public void setMinSpace(UnitValue minSpace) {
        if (isMinSpaceChanged(minSpace)) {
            mMinSpace = minSpace;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "minSpace");
        }
    }


    /**
     * @return Returns the prevWidows.
     */
    public Integer getPrevWidows() {
        return mPrevWidows;
    }

    /**
     * Checks if the given prevWidows is different from the internally stored prevWidows.
     * @param prevWidows prevWidows 
     * @return Returns <code>true</code> if both prevWidowss are different otherwise <code>false</code>.
     */
    public boolean isPrevWidowsChanged(Integer prevWidows) {
        // Integer is compared with equals rather than ==, so two separate Integer objects holding
        // 1000, for example, count as unchanged.
        if ((mPrevWidows == null && prevWidows != null) || (mPrevWidows != null && !mPrevWidows.equals(prevWidows))) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Sets the given prevWidows if it is different from the internally stored prevWidows.
     * @param prevWidows The prevWidows to set.
     */
    public void setPrevWidows(Integer prevWidows) {
        if (isPrevWidowsChanged(prevWidows)) {
            mPrevWidows = prevWidows;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "prevWidows");
        }
    }


    /**
     * @return Returns the spaceAfterResolution.
     */
    public SpaceResolution getSpaceAfterResolution() {
        return mSpaceAfterResolution;
    }

    /**
     * Checks if the given spaceAfterResolution is different from the internally stored spaceAfterResolution.
     * @param spaceAfterResolution spaceAfterResolution 
     * @return Returns <code>true</code> if both spaceAfterResolutions are different otherwise <code>false</code>.
     */
    public boolean isSpaceAfterResolutionChanged(SpaceResolution spaceAfterResolution) {
        if ((mSpaceAfterResolution == null && spaceAfterResolution != null) || (mSpaceAfterResolution != null && !mSpaceAfterResolution.equals(spaceAfterResolution))) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Sets the given spaceAfterResolution if it is different from the internally stored spaceAfterResolution.
     * @param spaceAfterResolution The spaceAfterResolution to set.
     */
    public void setSpaceAfterResolution(SpaceResolution spaceAfterResolution) {
        if (isSpaceAfterResolutionChanged(spaceAfterResolution)) {
            mSpaceAfterResolution = spaceAfterResolution;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "spaceAfterResolution");
        }
    }


    /**
     * @return Returns the spaceBeforeResolution.
     */
    public SpaceResolution getSpaceBeforeResolution() {
        return mSpaceBeforeResolution;
    }

    /**
     * Checks if the given spaceBeforeResolution is different from the internally stored spaceBeforeResolution.
     * @param spaceBeforeResolution spaceBeforeResolution 
     * @return Returns <code>true</code> if both spaceBeforeResolutions are different otherwise <code>false</code>.
     */
    public boolean isSpaceBeforeResolutionChanged(SpaceResolution spaceBeforeResolution) {
        if ((mSpaceBeforeResolution == null && spaceBeforeResolution != null) || (mSpaceBeforeResolution != null && !mSpaceBeforeResolution.equals(spaceBeforeResolution))) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Sets the given spaceBeforeResolution if it is different from the internally stored spaceBeforeResolution.
     * @param spaceBeforeResolution The spaceBeforeResolution to set.
     */
    public void setSpaceBeforeResolution(SpaceResolution spaceBeforeResolution) {
        if (isSpaceBeforeResolutionChanged(spaceBeforeResolution)) {
            mSpaceBeforeResolution = spaceBeforeResolution;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "spaceBeforeResolution");
        }
    }



	/**
	 * This syntax object is not a global value.
	 */
    boolean isGlobalValue() {
    	// Fixed at false; nothing in this class makes the begin line global.
    	return false;
    }

    
    /**
     * Keys here must match PROPERTY_NAMES and the event names fired by the setters. Each value
     * goes through toObject, and an unknown name returns null.
     */
    public Object getPropertyValue(String propertyName) {
        
        if ("id".equals(propertyName)) {
            return toObject(getId());
        }
        if ("role".equals(propertyName)) {
            return toObject(getRole());
        }

        if ("description".equals(propertyName)) {
            return toObject(getDescription());
        }
        if ("bottom".equals(propertyName)) {
            return toObject(getBottom());
        }
        if ("wrap".equals(propertyName)) {
            return toObject(getWrap());
        }
        if ("anchorX".equals(propertyName)) {
            return toObject(getAnchorX());
        }
        if ("anchorY".equals(propertyName)) {
            return toObject(getAnchorY());
        }
        if ("breakBefore".equals(propertyName)) {
            return toObject(getBreakBefore());
        }
        if ("breakAfter".equals(propertyName)) {
            return toObject(getBreakAfter());
        }
        if ("keepWithNext".equals(propertyName)) {
            return toObject(getKeepWithNext());
        }
        if ("keepWithPrevious".equals(propertyName)) {
            return toObject(getKeepWithPrevious());
        }
        if ("minSpace".equals(propertyName)) {
            return toObject(getMinSpace());
        }
        if ("prevWidows".equals(propertyName)) {
            return toObject(getPrevWidows());
        }
        if ("spaceAfterResolution".equals(propertyName)) {
            return toObject(getSpaceAfterResolution());
        }
        if ("spaceBeforeResolution".equals(propertyName)) {
            return toObject(getSpaceBeforeResolution());
        }
        return null;
    }
    
    /**
     * Every test runs because there is no else, but the names are distinct, so at most one setter
     * is called. An unknown name is ignored without error. The value is cast to the type listed in
     * PROPERTY_CLASSES, so a value of another type throws ClassCastException, while null passes
     * every cast and reaches the setter.
     */
    public void setPropertyValue(String propertyName, Object value) {
        if ("id".equals(propertyName)) {
            setId((String)value);
        }
        if ("role".equals(propertyName)) {
            setRole((ElementRoleType)value);
        }
        if ("description".equals(propertyName)) {
            setDescription((String)value);
        }
        if ("bottom".equals(propertyName)) {
            setBottom((UnitValue)value);
        }
        if ("wrap".equals(propertyName)) {
            setWrap((ImageProperty.Wrap)value);
        }
        if ("anchorX".equals(propertyName)) {
            setAnchorX((Anchor.Horizontal)value);
        }
        if ("anchorY".equals(propertyName)) {
            setAnchorY((Anchor.Vertical)value);
        }
        if ("breakBefore".equals(propertyName)) {
            setBreakBefore((BreakType)value);
        }
        if ("breakAfter".equals(propertyName)) {
            setBreakAfter((BreakType)value);
        }
        if ("keepWithNext".equals(propertyName)) {
            setKeepWithNext((Boolean)value);
        }
        if ("keepWithPrevious".equals(propertyName)) {
            setKeepWithPrevious((Boolean)value);
        }
        if ("minSpace".equals(propertyName)) {
            setMinSpace((UnitValue)value);
        }
        if ("prevWidows".equals(propertyName)) {
            setPrevWidows((Integer)value);
        }
        if ("spaceAfterResolution".equals(propertyName)) {
            setSpaceAfterResolution((SpaceResolution)value);
        }
        if ("spaceBeforeResolution".equals(propertyName)) {
            setSpaceBeforeResolution((SpaceResolution)value);
        }
    }
    
    
    /**
     * PROPERTY_NAMES, PROPERTY_CATEGORIES and PROPERTY_CLASSES are parallel arrays: entry i of
     * each describes the same property, and all three hold 15 entries. Adding or reordering a
     * property means editing all three together with getPropertyValue and setPropertyValue. The
     * trailing comma is legal in a Java array initializer and adds no element.
     */
    private static final String[] PROPERTY_NAMES = { 
        "id", "role", "description", "bottom", "wrap", "anchorX", "anchorY", "breakBefore", "breakAfter", "keepWithNext", "keepWithPrevious", "minSpace","prevWidows", "spaceAfterResolution","spaceBeforeResolution",
    };
    
    /**
     * Bottom, anchorX and anchorY fall under position, and breakBefore through
     * spaceBeforeResolution fall under paragraph. Id, role, description and wrap have no category
     * (null).
     */
    private static final String[] PROPERTY_CATEGORIES = { 
						null,
						null,
						null,
						"position",
						null,
						"position",
						"position",
						"paragraph",
						"paragraph",
						"paragraph",
						"paragraph",
						"paragraph",
						"paragraph",
						"paragraph",
						"paragraph",
						 
    };
    /**
     * Each class must match the cast in setPropertyValue at the same index. keepWithNext,
     * keepWithPrevious and prevWidows use wrapper types, so their fields can hold null.
     */
    private static final Class[] PROPERTY_CLASSES = {
        String.class,
        ElementRoleType.class,
        String.class,
        UnitValue.class,
        ImageProperty.Wrap.class,
        Anchor.Horizontal.class,
        Anchor.Vertical.class,
        BreakType.class,
        BreakType.class,
        Boolean.class,
        Boolean.class,
        UnitValue.class,
        Integer.class,
        SpaceResolution.class,
        SpaceResolution.class,
    };
    
    /**
     * The static array itself is returned, not a copy, so every instance shares it. A caller that
     * writes into it changes the result for all instances; the same holds for the two getters
     * below.
     */
    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }
    
    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }
    
    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }
}
