package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters;

import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * Convenience class which handles trivial functionality for building a list of properties (children).
 * <B>For Adapter internal usage only</B>.
 * <P>
 * Usage:
 * <li> {@link #addChildrenHasAny(Property)}
 * <li> {@link #addAllChildren(Property)}
 * <li> {@link #add(Property)}
 * These three <code>add</code> method will add <code>Properties</code> to the internal {@code List<Properties>}
 */
public class PropertyTreeBuilder {

	private final List<Property> mProperties = new ArrayList<>();
	private boolean mIsInitialized = false;

	/**
	 * Returns the live list, so changes made by callers affect this builder.
	 */
	public List<Property> getProperties() {
		return mProperties;
	}

	/**
	 * Adds the property to the properties list.
	 * <p>
	 * 
	 * @param property
	 *          the property
	 */
	public void add(Property property) {
		mProperties.add(property);
	}

	/**
	 * Adds all children from the argument property.
	 * 
	 * @param property
	 *          the property that will extract its children and add them to this list.
	 */
	public void addAllChildren(Property property) {
		// Reading the children may trigger the child's own lazy creation.
		List<? extends Property> properties = property.getProperties();
		mProperties.addAll(properties);
	}

	/**
	 * Copies the properties of <code>property</code> to this list if it has any
	 * and wants them added to its parent. Otherwise, the property itself is added.
	 * 
	 * @param property
	 *          the property which might have properties.
	 * @see #add(Property)
	 * @see #addAllChildren(Property)
	 */
	public void addChildrenHasAny(Property property) {
		if (property.hasProperties() && property.addPropertiesToParent()) {
			/* Copy all children to the parent */
			addAllChildren(property);
		} else {
			add(property);
		}
	}

	public boolean hasProperties() {
		// Throws until setIsInitialized has run, whereas getSize works in either state.
		if (!mIsInitialized)
			throw new IllegalStateException(getClass().getSimpleName() + " is not initialized");
		return !mProperties.isEmpty();
	}

	public int getSize() {
		return mProperties.size();
	}

	/**
	 * Marks the properties as created.
	 */
	public void setIsInitialized() {
		// This is one-way; nothing resets the flag, so properties are created at most once.
		mIsInitialized = true;
	}

	public boolean isInitialized() {
		return mIsInitialized;
	}
}
