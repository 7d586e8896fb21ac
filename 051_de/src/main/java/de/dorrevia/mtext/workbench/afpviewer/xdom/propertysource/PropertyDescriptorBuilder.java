package de.dorrevia.mtext.workbench.afpviewer.xdom.propertysource;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Helper class to build {@link IPropertyDescriptor} arrays
 *  
 */
public class PropertyDescriptorBuilder {

	/**
	 * Keeps insertion order: descriptors passed at creation come first, then those from add().
	 */
	private final List<IPropertyDescriptor> mDescriptors = new ArrayList<>();

	/**
	 * Builder constructor with additional property descriptors at the start
	 * 
	 * @param aDescriptors additional property descriptors 
	 */
	protected PropertyDescriptorBuilder(IPropertyDescriptor... aDescriptors) {
		// A null array fails here; passing no arguments gives an empty builder.
		for (IPropertyDescriptor propertyDescriptor : aDescriptors) {
			mDescriptors.add(propertyDescriptor);
		}
	}

	/**
	 * Add property descriptor 
	 * 
	 * @param aDescriptor property descriptor 
	 */
	public void add(IPropertyDescriptor aDescriptor) {
		mDescriptors.add(aDescriptor);
	}
	
	/**
	 * factory method for an empty builder
	 * 
	 * @return a new property descriptor builder
	 */
	public static PropertyDescriptorBuilder builder() {
		// A call without arguments resolves to this overload rather than the varargs one.
		return new PropertyDescriptorBuilder();
	}
	
	/**
	 * factory method for builder with additional property descriptors at the start
	 * 
	 * @param aDescriptors additional property descriptors 
	 * @return a new property descriptor builder
	 */
	public static PropertyDescriptorBuilder builder(IPropertyDescriptor... aDescriptors) {
		return new PropertyDescriptorBuilder(aDescriptors);
	}
	
	/**
	 * @return the array containing the previously added property descriptors
	 */
	public IPropertyDescriptor[] build() {
		// Returns a new array on each call, so later add() calls do not alter earlier results.
		return mDescriptors.toArray(new IPropertyDescriptor[mDescriptors.size()]);
	}
}
