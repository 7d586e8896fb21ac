package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

import java.util.HashMap;

/**
 * A specialized generic property map for image properties. The value types are checked by {@link #put}.
 */
public class ImagePropertyMap {
	/**
	 * The internal properties.
	 */
	private final HashMap mProperties;
	
	/**
	 * @return an object value from the properties or null if not defined
	 */
	public Object get(ImageProperty pProperty) {
		// Returns null both for a property that was never set and for one stored as null through a
		// typed setter, so callers cannot tell these apart.
		return this.mProperties.get(pProperty);
	}

	/**
	 * Put an object value to the properties or remove the property value when the new value is null. This method verifies the value type. 
	 */
	public void put(ImageProperty pProperty, Object pValue) {
		// A null value removes the key entirely, so this path never leaves a null mapping and
		// toHashMap will not list the property.
		if (pValue == null) {
			this.mProperties.remove(pProperty);
		} else {
			Class clazz = pProperty.getPropertyClass();
			// isAssignableFrom accepts the declared class and any subclass of it. Any other class
			// is rejected before the map is touched, so a previous value stays in place.
			if(!clazz.isAssignableFrom(pValue.getClass())) {
				throw new ClassCastException("Invalid value class: " + String.valueOf(pValue.getClass()) + " for property " + pProperty);
			}
			this.mProperties.put(pProperty, pValue);
		}
	}
	
	/**
	 * Construct a new map for the given already created properties.
	 */
	public ImagePropertyMap(HashMap pPropertyMap) {
		// The given map is stored as is, not copied. Later changes through the caller's reference
		// show up here, and the other way round. Its entries bypass the type check of put, so a
		// value of the wrong class only fails when a typed getter casts it.
		this.mProperties = pPropertyMap;
	}

	/**
	 * Constructor. Create empty property map.
	 */
	public ImagePropertyMap() {
		// Starts empty, so every isXxxSet method returns false.
		this(new HashMap());  
	}

	/**Returns the position of the image in twips.	*/
	public Point getPosition() {
		// A value that reached the map through the constructor map with another class makes this
		// cast throw ClassCastException. The position is in twips, which matches isTwipsProperty.
		return (Point) this.get(ImageProperty.POSITION);
	}
	
	/**Set value for property 'position'.  
	 @see #getPosition*/
	public void setPosition(Point pPosition) {
		// Writes straight into the map without the check in put; the parameter type already limits
		// the value to Point. Unlike put, a null argument leaves the key mapped to null. get and
		// isPositionSet still report it as unset, but toHashMap and toString show the key. All
		// typed setters below follow this rule.
		this.mProperties.put(ImageProperty.POSITION, pPosition);
	}
	
	/**Tests if value is set for property 'position'.
	 * @see #getPosition*/
	public boolean isPositionSet() {
		// True only for a non-null value; the same holds for every isXxxSet method below.
		if(this.get(ImageProperty.POSITION) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Returns the position of the image in columns and lines.	*/
	public Point getPositionCL() {
		// Counted in columns and lines, not twips, so isTwipsProperty returns false for this
		// property.
		return (Point) this.get(ImageProperty.POSITION_CL);
	}
	
	/**Set value for property 'positionCL'.  
	 @see #getPositionCL*/
	public void setPositionCL(Point pPositionCL) {
		this.mProperties.put(ImageProperty.POSITION_CL, pPositionCL);
	}
	
	/**Tests if value is set for property 'positionCL'.
	 * @see #getPositionCL*/
	public boolean isPositionCLSet() {
		if(this.get(ImageProperty.POSITION_CL) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Returns the size of the image in twips.	*/
	public Point getSize() {
		return (Point) this.get(ImageProperty.SIZE);
	}
	
	/**Set value for property 'size'.  
	 @see #getSize*/
	public void setSize(Point pSize) {
		this.mProperties.put(ImageProperty.SIZE, pSize);
	}
	
	/**Tests if value is set for property 'size'.
	 * @see #getSize*/
	public boolean isSizeSet() {
		if(this.get(ImageProperty.SIZE) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Returns the size of the image in columns and lines.	*/
	public Point getSizeCL() {
		return (Point) this.get(ImageProperty.SIZE_CL);
	}
	
	/**Set value for property 'sizeCL'.  
	 @see #getSizeCL*/
	public void setSizeCL(Point pSizeCL) {
		this.mProperties.put(ImageProperty.SIZE_CL, pSizeCL);
	}
	
	/**Tests if value is set for property 'sizeCL'.
	 * @see #getSizeCL*/
	public boolean isSizeCLSet() {
		if(this.get(ImageProperty.SIZE_CL) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Return flag whether the x position is relative.	*/
	public Boolean getPositionRelativeX() {
		// Returns null when unset. Unboxing that into a primitive boolean throws
		// NullPointerException, so test isPositionRelativeXSet first or supply a default. The same
		// applies to every Boolean and Integer getter below.
		return (Boolean) this.get(ImageProperty.POSITION_RELATIVE_X);
	}
	
	/**Set value for property 'positionRelativeX'.  
	 @see #getPositionRelativeX*/
	public void setPositionRelativeX(Boolean pPositionRelativeX) {
		this.mProperties.put(ImageProperty.POSITION_RELATIVE_X, pPositionRelativeX);
	}
	
	/**Tests if value is set for property 'positionRelativeX'.
	 * @see #getPositionRelativeX*/
	public boolean isPositionRelativeXSet() {
		if(this.get(ImageProperty.POSITION_RELATIVE_X) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Return the vertical anchor of the image.	*/
	public Anchor.Vertical getVerticalAnchor() {
		// verifyPropertyConversion checks that a factory exists for Anchor.Vertical.
		return (Anchor.Vertical) this.get(ImageProperty.VERTICAL_ANCHOR);
	}
	
	/**Set value for property 'verticalAnchor'.  
	 @see #getVerticalAnchor*/
	public void setVerticalAnchor(Anchor.Vertical pVerticalAnchor) {
		this.mProperties.put(ImageProperty.VERTICAL_ANCHOR, pVerticalAnchor);
	}
	
	/**Tests if value is set for property 'verticalAnchor'.
	 * @see #getVerticalAnchor*/
	public boolean isVerticalAnchorSet() {
		if(this.get(ImageProperty.VERTICAL_ANCHOR) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Return flag whether the size of the image is fixed.	*/
	public Boolean getSizeFix() {
		return (Boolean) this.get(ImageProperty.SIZE_FIX);
	}
	
	/**Set value for property 'sizeFix'.  
	 @see #getSizeFix*/
	public void setSizeFix(Boolean pSizeFix) {
		this.mProperties.put(ImageProperty.SIZE_FIX, pSizeFix);
	}
	
	/**Tests if value is set for property 'sizeFix'.
	 * @see #getSizeFix*/
	public boolean isSizeFixSet() {
		if(this.get(ImageProperty.SIZE_FIX) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Return flag whether the image is surrounded by a border.	*/
	public Boolean getBordered() {
		return (Boolean) this.get(ImageProperty.BORDERED);
	}
	
	/**Set value for property 'bordered'.  
	 @see #getBordered*/
	public void setBordered(Boolean pBordered) {
		this.mProperties.put(ImageProperty.BORDERED, pBordered);
	}
	
	/**Tests if value is set for property 'bordered'.
	 * @see #getBordered*/
	public boolean isBorderedSet() {
		if(this.get(ImageProperty.BORDERED) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Return the rotation of the image.	*/
	public Integer getRotation() {
		// Rotation, bottom, minimum space and prev widows all use Integer, so one factory check in
		// verifyPropertyConversion covers all four.
		return (Integer) this.get(ImageProperty.ROTATION);
	}
	
	/**Set value for property 'rotation'.  
	 @see #getRotation*/
	public void setRotation(Integer pRotation) {
		this.mProperties.put(ImageProperty.ROTATION, pRotation);
	}
	
	/**Tests if value is set for property 'rotation'.
	 * @see #getRotation*/
	public boolean isRotationSet() {
		if(this.get(ImageProperty.ROTATION) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Return the unit of the image size.	*/
	public ImageProperty.SizeUnit getSizeUnit() {
		// Size unit and position unit both hold ImageProperty.SizeUnit values, each under its own
		// key.
		return (ImageProperty.SizeUnit) this.get(ImageProperty.SIZE_UNIT);
	}
	
	/**Set value for property 'sizeUnit'.  
	 @see #getSizeUnit*/
	public void setSizeUnit(ImageProperty.SizeUnit pSizeUnit) {
		this.mProperties.put(ImageProperty.SIZE_UNIT, pSizeUnit);
	}
	
	/**Tests if value is set for property 'sizeUnit'.
	 * @see #getSizeUnit*/
	public boolean isSizeUnitSet() {
		if(this.get(ImageProperty.SIZE_UNIT) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Return flag whether the image is hidden.	*/
	public Boolean getHidden() {
		return (Boolean) this.get(ImageProperty.HIDDEN);
	}
	
	/**Set value for property 'hidden'.  
	 @see #getHidden*/
	public void setHidden(Boolean pHidden) {
		this.mProperties.put(ImageProperty.HIDDEN, pHidden);
	}
	
	/**Tests if value is set for property 'hidden'.
	 * @see #getHidden*/
	public boolean isHiddenSet() {
		if(this.get(ImageProperty.HIDDEN) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Value for the wrapping attribute of the image.	*/
	public ImageProperty.Wrap getWrap() {
		return (ImageProperty.Wrap) this.get(ImageProperty.WRAP);
	}
	
	/**Set value for property 'wrap'.  
	 @see #getWrap*/
	public void setWrap(ImageProperty.Wrap pWrap) {
		this.mProperties.put(ImageProperty.WRAP, pWrap);
	}
	
	/**Tests if value is set for property 'wrap'.
	 * @see #getWrap*/
	public boolean isWrapSet() {
		if(this.get(ImageProperty.WRAP) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Distance between the text and the bottom edge of the picture.	*/
	public Integer getBottom() {
		return (Integer) this.get(ImageProperty.BOTTOM);
	}
	
	/**Set value for property 'bottom'.  
	 @see #getBottom*/
	public void setBottom(Integer pBottom) {
		this.mProperties.put(ImageProperty.BOTTOM, pBottom);
	}
	
	/**Tests if value is set for property 'bottom'.
	 * @see #getBottom*/
	public boolean isBottomSet() {
		if(this.get(ImageProperty.BOTTOM) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Value for a break before the inserted element.	*/
	public BreakType getBreakBefore() {
		return (BreakType) this.get(ImageProperty.BREAK_BEFORE);
	}
	
	/**Set value for property 'breakBefore'.  
	 @see #getBreakBefore*/
	public void setBreakBefore(BreakType pBreakBefore) {
		this.mProperties.put(ImageProperty.BREAK_BEFORE, pBreakBefore);
	}
	
	/**Tests if value is set for property 'breakBefore'.
	 * @see #getBreakBefore*/
	public boolean isBreakBeforeSet() {
		if(this.get(ImageProperty.BREAK_BEFORE) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Value for a break after the inserted element.	*/
	public BreakType getBreakAfter() {
		return (BreakType) this.get(ImageProperty.BREAK_AFTER);
	}
	
	/**Set value for property 'breakAfter'.  
	 @see #getBreakAfter*/
	public void setBreakAfter(BreakType pBreakAfter) {
		this.mProperties.put(ImageProperty.BREAK_AFTER, pBreakAfter);
	}
	
	/**Tests if value is set for property 'breakAfter'.
	 * @see #getBreakAfter*/
	public boolean isBreakAfterSet() {
		if(this.get(ImageProperty.BREAK_AFTER) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**The value true binds the inserted element with the next element.	*/
	public Boolean getBindWithNext() {
		return (Boolean) this.get(ImageProperty.BIND_NEXT);
	}
	
	/**Set value for property 'bindWithNext'.  
	 @see #getBindWithNext*/
	public void setBindWithNext(Boolean pBindWithNext) {
		this.mProperties.put(ImageProperty.BIND_NEXT, pBindWithNext);
	}
	
	/**Tests if value is set for property 'bindWithNext'.
	 * @see #getBindWithNext*/
	public boolean isBindWithNextSet() {
		if(this.get(ImageProperty.BIND_NEXT) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**The value true binds the inserted element with the previous element.	*/
	public Boolean getBindWithPrevious() {
		return (Boolean) this.get(ImageProperty.BIND_PREVIOUS);
	}
	
	/**Set value for property 'bindWithPrevious'.  
	 @see #getBindWithPrevious*/
	public void setBindWithPrevious(Boolean pBindWithPrevious) {
		this.mProperties.put(ImageProperty.BIND_PREVIOUS, pBindWithPrevious);
	}
	
	/**Tests if value is set for property 'bindWithPrevious'.
	 * @see #getBindWithPrevious*/
	public boolean isBindWithPreviousSet() {
		if(this.get(ImageProperty.BIND_PREVIOUS) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Minimum space required for the element.	*/
	public Integer getMinimumSpace() {
		return (Integer) this.get(ImageProperty.MINIMUM_SPACE);
	}
	
	/**Set value for property 'minimumSpace'.  
	 @see #getMinimumSpace*/
	public void setMinimumSpace(Integer pMinimumSpace) {
		this.mProperties.put(ImageProperty.MINIMUM_SPACE, pMinimumSpace);
	}
	
	/**Tests if value is set for property 'minimumSpace'.
	 * @see #getMinimumSpace*/
	public boolean isMinimumSpaceSet() {
		if(this.get(ImageProperty.MINIMUM_SPACE) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Value for the widows before the image.	*/
	public Integer getPrevWidows() {
		return (Integer) this.get(ImageProperty.PREV_WIDOWS);
	}
	
	/**Set value for property 'prevWidows'.  
	 @see #getPrevWidows*/
	public void setPrevWidows(Integer pPrevWidows) {
		this.mProperties.put(ImageProperty.PREV_WIDOWS, pPrevWidows);
	}
	
	/**Tests if value is set for property 'prevWidows'.
	 * @see #getPrevWidows*/
	public boolean isPrevWidowsSet() {
		if(this.get(ImageProperty.PREV_WIDOWS) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Value for the resolution of the space before the image.	*/
	public SpaceResolution getSpaceBeforeResolution() {
		return (SpaceResolution) this.get(ImageProperty.SPACE_BEFORE_RESOLUTION);
	}
	
	/**Set value for property 'spaceBeforeResolution'.  
	 @see #getSpaceBeforeResolution*/
	public void setSpaceBeforeResolution(SpaceResolution pSpaceBeforeResolution) {
		this.mProperties.put(ImageProperty.SPACE_BEFORE_RESOLUTION, pSpaceBeforeResolution);
	}
	
	/**Tests if value is set for property 'spaceBeforeResolution'.
	 * @see #getSpaceBeforeResolution*/
	public boolean isSpaceBeforeResolutionSet() {
		if(this.get(ImageProperty.SPACE_BEFORE_RESOLUTION) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Value for the resolution of the space after the image.	*/
	public SpaceResolution getSpaceAfterResolution() {
		return (SpaceResolution) this.get(ImageProperty.SPACE_AFTER_RESOLUTION);
	}
	
	/**Set value for property 'spaceAfterResolution'.  
	 @see #getSpaceAfterResolution*/
	public void setSpaceAfterResolution(SpaceResolution pSpaceAfterResolution) {
		this.mProperties.put(ImageProperty.SPACE_AFTER_RESOLUTION, pSpaceAfterResolution);
	}
	
	/**Tests if value is set for property 'spaceAfterResolution'.
	 * @see #getSpaceAfterResolution*/
	public boolean isSpaceAfterResolutionSet() {
		if(this.get(ImageProperty.SPACE_AFTER_RESOLUTION) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Value for the role of the image.	*/
	public ElementRoleType getRole() {
		return (ElementRoleType) this.get(ImageProperty.ROLE);
	}
	
	/**Set value for property 'role'.  
	 @see #getRole*/
	public void setRole(ElementRoleType pRole) {
		this.mProperties.put(ImageProperty.ROLE, pRole);
	}
	
	/**Tests if value is set for property 'role'.
	 * @see #getRole*/
	public boolean isRoleSet() {
		if(this.get(ImageProperty.ROLE) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**The key of the image.	*/
	public String getId() {
		// Id, description and link are all plain strings sharing the String factory check.
		return (String) this.get(ImageProperty.ID);
	}
	
	/**Set value for property 'id'.  
	 @see #getId*/
	public void setId(String pId) {
		this.mProperties.put(ImageProperty.ID, pId);
	}
	
	/**Tests if value is set for property 'id'.
	 * @see #getId*/
	public boolean isIdSet() {
		if(this.get(ImageProperty.ID) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**The alternate text of the image.	*/
	public String getDescription() {
		return (String) this.get(ImageProperty.DESCRIPTION);
	}
	
	/**Set value for property 'description'.  
	 @see #getDescription*/
	public void setDescription(String pDescription) {
		this.mProperties.put(ImageProperty.DESCRIPTION, pDescription);
	}
	
	/**Tests if value is set for property 'description'.
	 * @see #getDescription*/
	public boolean isDescriptionSet() {
		if(this.get(ImageProperty.DESCRIPTION) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**The unit of the image position.	*/
	public ImageProperty.SizeUnit getPositionUnit() {
		return (ImageProperty.SizeUnit) this.get(ImageProperty.POSITION_UNIT);
	}
	
	/**Set value for property 'positionUnit'.  
	 @see #getPositionUnit*/
	public void setPositionUnit(ImageProperty.SizeUnit pPositionUnit) {
		this.mProperties.put(ImageProperty.POSITION_UNIT, pPositionUnit);
	}
	
	/**Tests if value is set for property 'positionUnit'.
	 * @see #getPositionUnit*/
	public boolean isPositionUnitSet() {
		if(this.get(ImageProperty.POSITION_UNIT) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**The link text of the image.	*/
	public String getLink() {
		return (String) this.get(ImageProperty.LINK);
	}
	
	/**Set value for property 'link'.  
	 @see #getLink*/
	public void setLink(String pLink) {
		this.mProperties.put(ImageProperty.LINK, pLink);
	}
	
	/**Tests if value is set for property 'link'.
	 * @see #getLink*/
	public boolean isLinkSet() {
		if(this.get(ImageProperty.LINK) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**Layer of the image.	*/
	public ImageLayer getLayer() {
		return (ImageLayer) this.get(ImageProperty.LAYER);
	}
	
	/**Set value for property 'layer'.  
	 @see #getLayer*/
	public void setLayer(ImageLayer pLayer) {
		this.mProperties.put(ImageProperty.LAYER, pLayer);
	}
	
	/**Tests if value is set for property 'layer'.
	 * @see #getLayer*/
	public boolean isLayerSet() {
		if(this.get(ImageProperty.LAYER) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Get a shallow copy of the internal hash map. The contained values are shared and must not be modified.   
	 * @return a copy of the internal hash map.
	 */
	public HashMap toHashMap() {
		// HashMap.clone copies the table but not the keys or values. Adding or removing entries in
		// the copy leaves this map unchanged, while mutating a shared value such as a Point
		// affects both.
		return (HashMap) this.mProperties.clone(); 
	}

	/**
	 * @return a string with textual representation of the image properties.
	 */
	@Override
	public String toString() {
		// Delegates to HashMap, so the entry order in the text is unspecified.
		return this.mProperties.toString();
	}

	/**
	 * Check whether the property value is given in twips.
	 * @return true when the value must be interpreted as twips
	 */
	public static boolean isTwipsProperty(ImageProperty pProperty) {
		// Only SIZE and POSITION count as twips; the CL variants are counted in columns and lines.
		// A null argument yields false, since equals is called on the constants.
		if(ImageProperty.SIZE.equals(pProperty) ||
		   ImageProperty.POSITION.equals(pProperty)
		) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Test method for the verification of the conversion factories
	 * @throws Exception if a factory is missing
	 */
	static void verifyPropertyConversion() throws Exception {
		// One check per distinct value type used by the typed accessors. The first missing factory
		// aborts with an exception naming that class. A property with a new value type needs its
		// own check here.
		if(PropertyValueFactory.getPropertyValueFactory(Point.class) == null) {
			throw new Exception("No factory registered for property type " + Point.class.getName());
		}
		if(PropertyValueFactory.getPropertyValueFactory(Boolean.class) == null) {
			throw new Exception("No factory registered for property type " + Boolean.class.getName());
		}
		if(PropertyValueFactory.getPropertyValueFactory(Anchor.Vertical.class) == null) {
			throw new Exception("No factory registered for property type " + Anchor.Vertical.class.getName());
		}
		if(PropertyValueFactory.getPropertyValueFactory(Integer.class) == null) {
			throw new Exception("No factory registered for property type " + Integer.class.getName());
		}
		if(PropertyValueFactory.getPropertyValueFactory(ImageProperty.SizeUnit.class) == null) {
			throw new Exception("No factory registered for property type " + ImageProperty.SizeUnit.class.getName());
		}
		if(PropertyValueFactory.getPropertyValueFactory(ImageProperty.Wrap.class) == null) {
			throw new Exception("No factory registered for property type " + ImageProperty.Wrap.class.getName());
		}
		if(PropertyValueFactory.getPropertyValueFactory(BreakType.class) == null) {
			throw new Exception("No factory registered for property type " + BreakType.class.getName());
		}
		if(PropertyValueFactory.getPropertyValueFactory(SpaceResolution.class) == null) {
			throw new Exception("No factory registered for property type " + SpaceResolution.class.getName());
		}
		if(PropertyValueFactory.getPropertyValueFactory(ElementRoleType.class) == null) {
			throw new Exception("No factory registered for property type " + ElementRoleType.class.getName());
		}
		if(PropertyValueFactory.getPropertyValueFactory(String.class) == null) {
			throw new Exception("No factory registered for property type " + String.class.getName());
		}
		if(PropertyValueFactory.getPropertyValueFactory(ImageLayer.class) == null) {
			throw new Exception("No factory registered for property type " + ImageLayer.class.getName());
		}
	}
	
	/**
	 * Convert the input into an object based on the specified property descriptor.
	 * @param pProperty an enumeration constant describing the property name
	 * @param pInput the input value which should be converted to the property type
	 * @param pCompatibilityConverter optional compatibility converter
	 * @return the converted value
	 * @throws IPropertyValueFactory.PropertyConversionException
	 */
	public static Object convertPropertyValue(ImageProperty pProperty, Object pInput, ICompatibilityConverter pCompatibilityConverter) throws IPropertyValueFactory.PropertyConversionException {
		// The target class passed here is the same one put checks against, and the name comes from
		// the property itself.
		return PropertyValueFactory.convertPropertyValue(pProperty.getPropertyClass(), pProperty.getName(), pInput, pCompatibilityConverter);
	}
}
