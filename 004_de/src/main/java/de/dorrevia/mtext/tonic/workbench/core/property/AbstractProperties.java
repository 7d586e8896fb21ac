/*
 * Lists the properties one kind of tree node supports and lets callers iterate over them.
 * Subclasses map a child to the property holding it.
 */
package de.dorrevia.mtext.tonic.workbench.core.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This class defines a set of property names valid for one tree node.
 * 
 */
public abstract class AbstractProperties implements Iterable<Property> {

	public abstract Property[] getPropertyNames();

	@Override
	public Iterator<Property> iterator() {
		// A fixed-size list view over the array from each call.
		return Arrays.asList(getPropertyNames()).iterator();
	}

	public abstract Property getChildProperty(BasicModel child);

	public abstract Property[] getChildrenPropertyNames();

	protected static Property[] merge(Property[] propertyNames1, Property[] propertyNames2) {
		// Keeps order and duplicates: [a, b] and [b, c] give [a, b, b, c].
		List<Property> result = new ArrayList<>(propertyNames1.length + propertyNames2.length);
		result.addAll(Arrays.asList(propertyNames1));
		result.addAll(Arrays.asList(propertyNames2));
		return result.toArray(new Property[result.size()]);
	}
}
