package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

import java.util.HashMap;

/**
 * Set of image properties and their corresponding property values.
 * 
 */
public class ImagePropertyMap {

	private final HashMap mProperties;

	/**
	 * The given map is kept as the backing store, not copied, so the caller and this object see
	 * each other's changes.
	 */
	public ImagePropertyMap(HashMap properties) {
		mProperties = properties;
	}

	/**
	 * Starts with no properties set, so every getter returns null and every isXxxSet method
	 * returns false.
	 */
	public ImagePropertyMap() {
		this(new HashMap());
	}

	/**
	 * Returns null when the property has no entry or has been stored with a null value.
	 */
	public Object get(ImageProperty property) {
		return mProperties.get(property);
	}

	/**
	 * This is the only write path that checks the value's type and treats null as a removal. A
	 * null value deletes the entry, so a later isXxxSet call returns false.
	 */
	public void put(ImageProperty property, Object value) {
		if (value == null) {
			mProperties.remove(property);
			return;
		}
		// The check uses isAssignableFrom, so a subclass of the declared property class is
		// accepted. A mismatch throws before the map is touched, which leaves the previous value
		// in place.
		Class clazz = property.getPropertyClass();
		if (!clazz.isAssignableFrom(value.getClass())) {
			throw new ClassCastException("Invalid value class: " + value.getClass() + " for property " + property);
		}
		mProperties.put(property, value);
	}

	/**
	 * The position of the image (top left corner) in twips.
	 * 
	 * @return position of the image (top left corner) in twips
	 */
	public Point getPosition() {
		return (Point) get(ImageProperty.POSITION);
	}

	/**
	 * Sets position of the image (top left corner) in twips.
	 * 
	 * @param value position of the image (top left corner) in twips
	 */
	public void setPosition(Point value) {
		// The typed setters write straight into the map without the type check or null removal
		// done in put. Setting null stores a null value, which the isXxxSet methods still report
		// as not set.
		mProperties.put(ImageProperty.POSITION, value);
	}

	/**
	 * Indicates whether property <code>position</code> is set.
	 * 
	 * @return <code>true</code> if property <code>position</code> is set
	 */
	public boolean isPositionSet() {
		// Each isXxxSet method treats an absent key and a stored null the same way, because both
		// make get return null.
		return get(ImageProperty.POSITION) != null;
	}

	/**
	 * The position of the image (upper left corner) in MText column / line coordinates. Line and columns are counted
	 * starting by 1.
	 * 
	 * @return position of the image (upper left corner) in MText column / line coordinates
	 */
	public Point getPositionCL() {
		// Column and line are 1-based. The first column and first line give (1, 1), not (0, 0).
		return (Point) get(ImageProperty.POSITION_CL);
	}

	/**
	 * Sets position of the image (upper left corner) in MText column / line coordinates. Line and columns are counted
	 * starting by 1.
	 * 
	 * @param value position of the image (upper left corner) in MText column / line coordinates
	 */
	public void setPositionCL(Point value) {
		mProperties.put(ImageProperty.POSITION_CL, value);
	}

	/**
	 * Indicates whether property <code>positionCL</code> is set.
	 * 
	 * @return <code>true</code> if property <code>positionCL</code> is set
	 */
	public boolean isPositionCLSet() {
		return get(ImageProperty.POSITION_CL) != null;
	}

	/**
	 * The size of the image in twips.
	 * 
	 * @return size of the image in twips
	 */
	public Point getSize() {
		// Unlike sizeCL, this value is in twips. isTwipsProperty reports it as such.
		return (Point) get(ImageProperty.SIZE);
	}

	/**
	 * Sets the size of the image in twips.
	 * 
	 * @param value size of the image in twips
	 */
	public void setSize(Point value) {
		mProperties.put(ImageProperty.SIZE, value);
	}

	/**
	 * Indicates whether property <code>size</code> is set.
	 * 
	 * @return <code>true</code> if property <code>size</code> is set
	 */
	public boolean isSizeSet() {
		return get(ImageProperty.SIZE) != null;
	}

	/**
	 * The size of the image in MText columns and lines.
	 * 
	 * @return size of the image in MText columns and lines
	 */
	public Point getSizeCL() {
		return (Point) get(ImageProperty.SIZE_CL);
	}

	/**
	 * Sets the size of the image in MText columns and lines.
	 * 
	 * @param value size of the image in MText columns and lines
	 */
	public void setSizeCL(Point value) {
		mProperties.put(ImageProperty.SIZE_CL, value);
	}

	/**
	 * Indicates whether property <code>sizeCL</code> is set.
	 * 
	 * @return <code>true</code> if property <code>sizeCL</code> is set
	 */
	public boolean isSizeCLSet() {
		return get(ImageProperty.SIZE_CL) != null;
	}

	/**
	 * Returns null when the property is unset, so callers cannot unbox it to boolean without a
	 * null check.
	 */
	public Boolean getPositionRelativeX() {
		return (Boolean) get(ImageProperty.POSITION_RELATIVE_X);
	}

	public void setPositionRelativeX(Boolean value) {
		mProperties.put(ImageProperty.POSITION_RELATIVE_X, value);
	}

	/**
	 * Indicates whether property <code>positionRelativeX</code> is set.
	 * 
	 * @return <code>true</code> if property <code>positionRelativeX</code> is set
	 */
	public boolean isPositionRelativeXSet() {
		return get(ImageProperty.POSITION_RELATIVE_X) != null;
	}

	public Anchor.Vertical getVerticalAnchor() {
		// Returns null when unset. The updater dereferences the anchor, so callers must resolve a
		// default before passing it on.
		return (Anchor.Vertical) get(ImageProperty.VERTICAL_ANCHOR);
	}

	public void setVerticalAnchor(Anchor.Vertical value) {
		mProperties.put(ImageProperty.VERTICAL_ANCHOR, value);
	}

	/**
	 * Indicates whether property <code>verticalAnchor</code> is set.
	 * 
	 * @return <code>true</code> if property <code>verticalAnchor</code> is set
	 */
	public boolean isVerticalAnchorSet() {
		return get(ImageProperty.VERTICAL_ANCHOR) != null;
	}

	/**
	 * Returns null when unset. The updater methods take a primitive boolean, so callers must
	 * choose a default first.
	 */
	public Boolean getSizeFix() {
		return (Boolean) get(ImageProperty.SIZE_FIX);
	}

	public void setSizeFix(Boolean value) {
		mProperties.put(ImageProperty.SIZE_FIX, value);
	}

	/**
	 * Indicates whether property <code>sizeFix</code> is set.
	 * 
	 * @return <code>true</code> if property <code>sizeFix</code> is set
	 */
	public boolean isSizeFixSet() {
		return get(ImageProperty.SIZE_FIX) != null;
	}

	public Boolean getBordered() {
		return (Boolean) get(ImageProperty.BORDERED);
	}

	public void setBordered(Boolean value) {
		mProperties.put(ImageProperty.BORDERED, value);
	}

	/**
	 * Indicates whether property <code>bordered</code> is set.
	 * 
	 * @return <code>true</code> if property <code>bordered</code> is set
	 */
	public boolean isBorderedSet() {
		return get(ImageProperty.BORDERED) != null;
	}

	/**
	 * The rotation angle of this image.
	 * 
	 * @return the rotation angle of this image
	 */
	public Integer getRotation() {
		// Returns null when unset, which is different from a rotation of 0.
		return (Integer) get(ImageProperty.ROTATION);
	}

	/**
	 * Sets the rotation angle of this image.
	 * 
	 * @param value the rotation angle of this image
	 */
	public void setRotation(Integer value) {
		mProperties.put(ImageProperty.ROTATION, value);
	}

	/**
	 * Indicates whether property <code>rotation</code> is set.
	 * 
	 * @return <code>true</code> if property <code>rotation</code> is set
	 */
	public boolean isRotationSet() {
		return get(ImageProperty.ROTATION) != null;
	}

	/**
	 * The size unit of this image.
	 * 
	 * @return the size unit of this image
	 */
	public ImageProperty.SizeUnit getSizeUnit() {
		return (ImageProperty.SizeUnit) get(ImageProperty.SIZE_UNIT);
	}

	/**
	 * Sets the size unit of this image.
	 * 
	 * @param value the size unit of this image
	 */
	public void setSizeUnit(ImageProperty.SizeUnit value) {
		mProperties.put(ImageProperty.SIZE_UNIT, value);
	}

	/**
	 * Indicates whether property <code>sizeUnit</code> is set.
	 * 
	 * @return <code>true</code> if property <code>sizeUnit</code> is set
	 */
	public boolean isSizeUnitSet() {
		return get(ImageProperty.SIZE_UNIT) != null;
	}

	/**
	 * Indicates whether this image is hidden or not.
	 * 
	 * @return <code>true</code> if this image is hidden
	 */
	public Boolean getHidden() {
		return (Boolean) get(ImageProperty.HIDDEN);
	}

	/**
	 * Indicates whether this image is hidden or not.
	 * 
	 * @param value <code>true</code> if this image is hidden
	 */
	public void setHidden(Boolean value) {
		mProperties.put(ImageProperty.HIDDEN, value);
	}

	/**
	 * Indicates whether property <code>hidden</code> is set.
	 * 
	 * @return <code>true</code> if property <code>hidden</code> is set
	 */
	public boolean isHiddenSet() {
		return get(ImageProperty.HIDDEN) != null;
	}

	/**
	 * The wrap attribute of this image.
	 * 
	 * @return the wrap attribute of this image
	 */
	public ImageProperty.Wrap getWrap() {
		return (ImageProperty.Wrap) get(ImageProperty.WRAP);
	}

	/**
	 * Sets the wrap attribute of this image.
	 * 
	 * @param value the wrap attribute of this image
	 */
	public void setWrap(ImageProperty.Wrap value) {
		mProperties.put(ImageProperty.WRAP, value);
	}

	/**
	 * Indicates whether property <code>wrap</code> is set.
	 * 
	 * @return <code>true</code> if property <code>wrap</code> is set
	 */
	public boolean isWrapSet() {
		return get(ImageProperty.WRAP) != null;
	}

	/**
	 * The minimum amount of space to leave below this image.
	 * 
	 * @return the minimum amount of space to leave below this image
	 */
	public Integer getBottom() {
		return (Integer) get(ImageProperty.BOTTOM);
	}

	/**
	 * Sets the minimum amount of space to leave below this image.
	 * 
	 * @param value the minimum amount of space to leave below this image
	 */
	public void setBottom(Integer value) {
		mProperties.put(ImageProperty.BOTTOM, value);
	}

	/**
	 * Indicates whether property <code>bottom</code> is set.
	 * 
	 * @return <code>true</code> if property <code>bottom</code> is set
	 */
	public boolean isBottomSet() {
		return get(ImageProperty.BOTTOM) != null;
	}

	/**
	 * The way to react in case that the element is bound to a <code>breakAfter</code> element.
	 * 
	 * @return the way to react in case that the element is bound to a <code>breakAfter</code> element
	 */
	public BreakType getBreakBefore() {
		return (BreakType) get(ImageProperty.BREAK_BEFORE);
	}

	/**
	 * Sets the way to react in case that the element is bound to a <code>breakAfter</code> element.
	 * 
	 * @param value the way to react in case that the element is bound to a <code>breakAfter</code> element
	 */
	public void setBreakBefore(BreakType value) {
		mProperties.put(ImageProperty.BREAK_BEFORE, value);
	}

	/**
	 * Indicates whether property <code>breakBefore</code> is set.
	 * 
	 * @return <code>true</code> if property <code>breakBefore</code> is set
	 */
	public boolean isBreakBeforeSet() {
		return get(ImageProperty.BREAK_BEFORE) != null;
	}

	/**
	 * The way to react in case that the element is bound to a <code>breakBefore</code> element.
	 * 
	 * @return the way to react in case that the element is bound to a <code>breakBefore</code> element
	 */
	public BreakType getBreakAfter() {
		return (BreakType) get(ImageProperty.BREAK_AFTER);
	}

	/**
	 * Sets the way to react in case that the element is bound to a <code>breakBefore</code> element.
	 * 
	 * @param value the way to react in case that the element is bound to a <code>breakBefore</code> element
	 */
	public void setBreakAfter(BreakType value) {
		mProperties.put(ImageProperty.BREAK_AFTER, value);
	}

	/**
	 * Indicates whether property <code>breakAfter</code> is set.
	 * 
	 * @return <code>true</code> if property <code>breakAfter</code> is set
	 */
	public boolean isBreakAfterSet() {
		return get(ImageProperty.BREAK_AFTER) != null;
	}

	/**
	 * Binds this element to the next element (<code>true</code>) or not (<code>false</code>).
	 * 
	 * @return <code>true</code> if this element is bound to the next element
	 */
	public Boolean getBindWithNext() {
		return (Boolean) get(ImageProperty.BIND_NEXT);
	}

	/**
	 * Sets binding this element to the next element (<code>true</code>) or not (<code>false</code>).
	 * 
	 * @param value <code>true</code> if this element is bound to the next element
	 */
	public void setBindWithNext(Boolean value) {
		mProperties.put(ImageProperty.BIND_NEXT, value);
	}

	/**
	 * Indicates whether property <code>bindWithNext</code> is set.
	 * 
	 * @return <code>true</code> if property <code>bindWithNext</code> is set
	 */
	public boolean isBindWithNextSet() {
		return get(ImageProperty.BIND_NEXT) != null;
	}

	/**
	 * Binds this element to the previous element (<code>true</code>) or not (<code>false</code>).
	 * 
	 * @return <code>true</code> if this element is bound to the previous element
	 */
	public Boolean getBindWithPrevious() {
		return (Boolean) get(ImageProperty.BIND_PREVIOUS);
	}

	/**
	 * Sets binding this element to the previous element (<code>true</code>) or not (<code>false</code>).
	 * 
	 * @param value <code>true</code> if this element is bound to the previous element
	 */
	public void setBindWithPrevious(Boolean value) {
		mProperties.put(ImageProperty.BIND_PREVIOUS, value);
	}

	/**
	 * Indicates whether property <code>bindWithPrevious</code> is set.
	 * 
	 * @return <code>true</code> if property <code>bindWithPrevious</code> is set
	 */
	public boolean isBindWithPreviousSet() {
		return get(ImageProperty.BIND_PREVIOUS) != null;
	}

	/**
	 * The minimum space required from the end of the preceding element to insert this element until a line break is
	 * inserted.
	 * 
	 * @return the minimum space required from the end of the preceding element to insert this element until a line break
	 *         is inserted
	 */
	public Integer getMinimumSpace() {
		return (Integer) get(ImageProperty.MINIMUM_SPACE);
	}

	/**
	 * Sets the minimum space required from the end of the preceding element to insert this element until a line break is
	 * inserted.
	 * 
	 * @param value the minimum space required from the end of the preceding element to insert this element until a line
	 *        break is inserted
	 */
	public void setMinimumSpace(Integer value) {
		mProperties.put(ImageProperty.MINIMUM_SPACE, value);
	}

	/**
	 * Indicates whether property <code>minimumSpace</code> is set.
	 * 
	 * @return <code>true</code> if property <code>minimumSpace</code> is set
	 */
	public boolean isMinimumSpaceSet() {
		return get(ImageProperty.MINIMUM_SPACE) != null;
	}

	/**
	 * The minimum number of lines on the previous page in order to allow a page break.
	 * 
	 * @return the minimum number of lines on the previous page in order to allow a page break
	 */
	public Integer getPrevWidows() {
		return (Integer) get(ImageProperty.PREV_WIDOWS);
	}

	/**
	 * Sets the minimum number of lines on the previous page in order to allow a page break.
	 * 
	 * @param value the minimum number of lines on the previous page in order to allow a page break
	 */
	public void setPrevWidows(Integer value) {
		mProperties.put(ImageProperty.PREV_WIDOWS, value);
	}

	/**
	 * Indicates whether property <code>prevWidows</code> is set.
	 * 
	 * @return <code>true</code> if property <code>prevWidows</code> is set
	 */
	public boolean isPrevWidowsSet() {
		return get(ImageProperty.PREV_WIDOWS) != null;
	}

	/**
	 * The resolution of the space distance between this element and the previous element.
	 * 
	 * @return the resolution of the space distance between this element and the previous element
	 */
	public SpaceResolution getSpaceBeforeResolution() {
		return (SpaceResolution) get(ImageProperty.SPACE_BEFORE_RESOLUTION);
	}

	/**
	 * Sets the resolution of the space distance between this element and the previous element.
	 * 
	 * @param value the resolution of the space distance between this element and the previous element
	 */
	public void setSpaceBeforeResolution(SpaceResolution value) {
		mProperties.put(ImageProperty.SPACE_BEFORE_RESOLUTION, value);
	}

	/**
	 * Indicates whether property <code>spaceBeforeResolution</code> is set.
	 * 
	 * @return <code>true</code> if property <code>spaceBeforeResolution</code> is set
	 */
	public boolean isSpaceBeforeResolutionSet() {
		return get(ImageProperty.SPACE_BEFORE_RESOLUTION) != null;
	}

	/**
	 * The resolution of the space distance between this element and the next element.
	 * 
	 * @return the resolution of the space distance between this element and the next element
	 */
	public SpaceResolution getSpaceAfterResolution() {
		return (SpaceResolution) get(ImageProperty.SPACE_AFTER_RESOLUTION);
	}

	/**
	 * Sets the resolution of the space distance between this element and the next element.
	 * 
	 * @param value the resolution of the space distance between this element and the next element
	 */
	public void setSpaceAfterResolution(SpaceResolution value) {
		mProperties.put(ImageProperty.SPACE_AFTER_RESOLUTION, value);
	}

	/**
	 * Indicates whether property <code>spaceAfterResolution</code> is set.
	 * 
	 * @return <code>true</code> if property <code>spaceAfterResolution</code> is set
	 */
	public boolean isSpaceAfterResolutionSet() {
		return get(ImageProperty.SPACE_AFTER_RESOLUTION) != null;
	}

	/**
	 * The role of this image inside a tagged document.
	 * 
	 * @return the role of this image inside a tagged document
	 */
	public ElementRoleType getRole() {
		return (ElementRoleType) get(ImageProperty.ROLE);
	}

	/**
	 * Sets the role of this image inside a tagged document.
	 * 
	 * @param value the role of this image inside a tagged document
	 */
	public void setRole(ElementRoleType value) {
		mProperties.put(ImageProperty.ROLE, value);
	}

	/**
	 * Indicates whether property <code>role</code> is set.
	 * 
	 * @return <code>true</code> if property <code>role</code> is set
	 */
	public boolean isRoleSet() {
		return get(ImageProperty.ROLE) != null;
	}

	public String getId() {
		return (String) get(ImageProperty.ID);
	}

	public void setId(String value) {
		mProperties.put(ImageProperty.ID, value);
	}

	/**
	 * Indicates whether property <code>id</code> is set.
	 * 
	 * @return <code>true</code> if property <code>id</code> is set
	 */
	public boolean isIdSet() {
		return get(ImageProperty.ID) != null;
	}

	public String getDescription() {
		return (String) get(ImageProperty.DESCRIPTION);
	}

	public void setDescription(String value) {
		mProperties.put(ImageProperty.DESCRIPTION, value);
	}

	/**
	 * Indicates whether property <code>description</code> is set.
	 * 
	 * @return <code>true</code> if property <code>description</code> is set
	 */
	public boolean isDescriptionSet() {
		return get(ImageProperty.DESCRIPTION) != null;
	}

	/**
	 * The size unit of the element position corresponding to properties <code>positionCL</code> and
	 * <code>position</code>.
	 * 
	 * @return the size unit of the element position
	 */
	public ImageProperty.SizeUnit getPositionUnit() {
		// Gives the unit for both the position and positionCL properties, not for the size.
		return (ImageProperty.SizeUnit) get(ImageProperty.POSITION_UNIT);
	}

	/**
	 * Sets the size unit of the element position corresponding to properties <code>positionCL</code> and
	 * <code>position</code>.
	 * 
	 * @param value the size unit of the element position
	 */
	public void setPositionUnit(ImageProperty.SizeUnit value) {
		mProperties.put(ImageProperty.POSITION_UNIT, value);
	}

	/**
	 * Indicates whether property <code>positionUnit</code> is set.
	 * 
	 * @return <code>true</code> if property <code>positionUnit</code> is set
	 */
	public boolean isPositionUnitSet() {
		return get(ImageProperty.POSITION_UNIT) != null;
	}

	/**
	 * A link (URL) for this image.
	 * 
	 * @return a link (URL) for this image
	 */
	public String getLink() {
		return (String) get(ImageProperty.LINK);
	}

	/**
	 * Sets a link (URL) for this image.
	 * 
	 * @param value a link (URL) for this image
	 */
	public void setLink(String value) {
		mProperties.put(ImageProperty.LINK, value);
	}

	/**
	 * Indicates whether property <code>link</code> is set.
	 * 
	 * @return <code>true</code> if property <code>link</code> is set
	 */
	public boolean isLinkSet() {
		return get(ImageProperty.LINK) != null;
	}

	/**
	 * The graphics layer, in which this image is located.
	 * 
	 * @return the graphics layer, in which this image is located
	 */
	public ImageLayer getLayer() {
		return (ImageLayer) get(ImageProperty.LAYER);
	}

	/**
	 * Sets the graphics layer, in which this image is located.
	 * 
	 * @param value the graphics layer, in which this image is located
	 */
	public void setLayer(ImageLayer value) {
		mProperties.put(ImageProperty.LAYER, value);
	}

	/**
	 * Indicates whether property <code>layer</code> is set.
	 * 
	 * @return <code>true</code> if property <code>layer</code> is set
	 */
	public boolean isLayerSet() {
		return get(ImageProperty.LAYER) != null;
	}

	/**
	 * HashMap.clone is shallow. Adding or removing entries in the result leaves this map alone,
	 * but the value objects themselves are shared.
	 */
	public HashMap toHashMap() {
		return (HashMap) mProperties.clone();
	}

	public String toString() {
		return mProperties.toString();
	}

	/**
	 * Only size and position hold twips. sizeCL and positionCL are in columns and lines and return
	 * false here.
	 */
	public static boolean isTwipsProperty(ImageProperty property) {
		return ImageProperty.SIZE.equals(property) || ImageProperty.POSITION.equals(property);
	}

	/**
	 * Checks that every value type used by the typed accessors has a registered factory. It stops
	 * at the first missing one. A new property type needs its own check here, or conversion of
	 * that type may fail only when it is first used.
	 */
	static void verifyPropertyConversion() throws Exception {
		// check converters for property types
		if (PropertyValueFactory.getPropertyValueFactory(Point.class) == null) {
			throw new Exception("No factory registered for property type " + Point.class.getName());
		}
		if (PropertyValueFactory.getPropertyValueFactory(Boolean.class) == null) {
			throw new Exception("No factory registered for property type " + Boolean.class.getName());
		}
		if (PropertyValueFactory.getPropertyValueFactory(Anchor.Vertical.class) == null) {
			throw new Exception("No factory registered for property type " + Anchor.Vertical.class.getName());
		}
		if (PropertyValueFactory.getPropertyValueFactory(Integer.class) == null) {
			throw new Exception("No factory registered for property type " + Integer.class.getName());
		}
		if (PropertyValueFactory.getPropertyValueFactory(ImageProperty.SizeUnit.class) == null) {
			throw new Exception("No factory registered for property type " + ImageProperty.SizeUnit.class.getName());
		}
		if (PropertyValueFactory.getPropertyValueFactory(ImageProperty.Wrap.class) == null) {
			throw new Exception("No factory registered for property type " + ImageProperty.Wrap.class.getName());
		}
		if (PropertyValueFactory.getPropertyValueFactory(BreakType.class) == null) {
			throw new Exception("No factory registered for property type " + BreakType.class.getName());
		}
		if (PropertyValueFactory.getPropertyValueFactory(SpaceResolution.class) == null) {
			throw new Exception("No factory registered for property type " + SpaceResolution.class.getName());
		}
		if (PropertyValueFactory.getPropertyValueFactory(ElementRoleType.class) == null) {
			throw new Exception("No factory registered for property type " + ElementRoleType.class.getName());
		}
		if (PropertyValueFactory.getPropertyValueFactory(String.class) == null) {
			throw new Exception("No factory registered for property type " + String.class.getName());
		}
		if (PropertyValueFactory.getPropertyValueFactory(ImageLayer.class) == null) {
			throw new Exception("No factory registered for property type " + ImageLayer.class.getName());
		}
	}

	/**
	 * Converts the input value set to the internal representation of the property based on the data type of this
	 * property.
	 * 
	 * @param property the property whose data type and name are used for the conversion
	 * @param value the input value set to convert
	 * @param compatibilityConverter the compatibility converter passed on to the property value factory
	 * @return the converted property value
	 */
	public static Object convertPropertyValue(ImageProperty property, Object value,
			ICompatibilityConverter compatibilityConverter) throws IPropertyValueFactory.PropertyConversionException {
		// Conversion is driven by the property's declared class. The name is passed along so a
		// failure can identify which property could not be converted.
		return PropertyValueFactory.convertPropertyValue(property.getPropertyClass(), property.getName(), value,
			compatibilityConverter);
	}

}
