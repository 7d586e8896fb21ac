package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Base of the view tree. Properties live in a map that is created on the first non-null set.
 */
public abstract class View
{
	private PropertyValues mProperties;
	
	/**
	 * Returns the view property value for the required property or null if the
	 * requested property is not available in this view
	 * 
	 * @param property
	 *            property to search
	 * 
	 * @return property value or null
	 */
	@SuppressWarnings("unchecked")
	public <T, X extends PropertyGroup> T getProperty(Property<T, X> property)
	{
		return mProperties == null ? null : mProperties.get(property);
	}

	/**
	 * Sets the value for a view property; null values are ignored
	 * 
	 * @param property
	 *            property for which we set a new value
	 * @param value
	 *            new value of the property
	 */
	public <T, X extends PropertyGroup> void setProperty(Property<T, X> property, T value)
	{
		if (value != null)
		{
			if (mProperties == null)
				mProperties = createProperties();
		
			mProperties.put(property, value);
		}
	}
	
	/**
	 * Hook for the map created on the first set. Initial capacity 8 with load factor 0.8 suits the
	 * few properties a view usually has.
	 */
	protected PropertyValues createProperties()
	{
		return new PropertyValues(8, 0.8f);
	}

	/**
	 * Removes a property from the view
	 * 
	 * @param property
	 *            property to remove
	 */
	public <T, X extends PropertyGroup> void removeProperty(Property<T, X> property)
	{
		// A view that has never stored a property has nothing to remove.
		if (mProperties != null)
			mProperties.remove(property);
	}

	/**
	 * Adopts the other view's map by reference, so later puts on either view are seen by both. If
	 * the other view has no map yet, this view drops its own.
	 */
	protected void shareProperties(View view)
	{
		mProperties = view.mProperties;
	}
	/**
	 * Accept method for the visitor pattern
	 */
	public ViewVisitorResult accept(ViewVisitor handler, Map userData)
	{
		// endVisit runs in the finally block, so it also runs on abort or exception. On abort its
		// return value is discarded and ABORT is returned. Any result other than CONTINUE or ABORT
		// skips the children.
		ViewVisitorResult result = startVisit(handler, userData);
		try
		{
			if (ViewVisitorResult.ABORT.equals(result))
				return ViewVisitorResult.ABORT;
			else if (ViewVisitorResult.CONTINUE.equals(result))
			{
				result = acceptChildren(handler, userData);
				if (ViewVisitorResult.ABORT.equals(result))
					return ViewVisitorResult.ABORT;
			}
			// Child results other than ABORT are not passed on; endVisit receives CONTINUE, and
			// its return value becomes the result of accept.
			result = ViewVisitorResult.CONTINUE;
		}
		finally
		{
			result = endVisit(handler, result);
		}
		return result;
	}

	/**
	 * Leaf views have no children, so the default lets the traversal go on.
	 */
	protected ViewVisitorResult acceptChildren(ViewVisitor handler, Map userData)
	{
		return ViewVisitorResult.CONTINUE;
	}
	
	protected abstract ViewVisitorResult startVisit(ViewVisitor handler, Map userData);
	protected abstract ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult);
	
	public Iterator<Property> getPropertyNames()
	{
		return mProperties == null ? Collections.EMPTY_LIST.iterator() : mProperties.keys();
	}
	
	@Override
	public String toString()
	{
		return toString("");
	}
	
	protected String toString(String indent)
	{
		StringBuilder result = new StringBuilder();
		result.append(indent);
		result.append("<");
		result.append(getClass().getSimpleName());
		result.append(">\n");
		Iterator<Property> it = getPropertyNames();
		while(it.hasNext())
		{
			Property prop = it.next();
			result.append(indent);
			result.append("\t");
			result.append(prop.getName());
			result.append("=");
			result.append((Object) getProperty(prop));
			result.append("\n");
		}
		// Drops the last newline. There is always at least one, the one after the tag, so the
		// builder is never empty here. Example: "<LineView>\n\tcolor=red".
		result.deleteCharAt(result.length()-1);
		return result.toString();
	}
}
