package de.dorrevia.mtext.workbench.common.views;

import de.dorrevia.mtext.util.source.AbstractSyntaxElement;
import de.dorrevia.mtext.util.source.IRootSyntaxElement;
import de.dorrevia.mtext.workbench.common.property.DefaultPropertySource;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Provides an <code>IPropertySource</code> adapter related to the
 * <code>ISyntaxElement</code>'s, so the properties of a syntax element
 * can be shown in the property sheet.
 * 
 * 
 */
public class PropertySourceAdapterFactory implements IAdapterFactory {

	/**
	 * 
	 * @param adaptableObject
	 *            a value of type Object
	 * @param adapterType
	 *            a value of type Class
	 * @return Object
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		// Only IPropertySource is served, matching getAdapterList. Other types and other objects
		// get null, meaning no adapter.
		if (IPropertySource.class == adapterType) {
			if (adaptableObject instanceof AbstractSyntaxElement) {
				final AbstractSyntaxElement node = (AbstractSyntaxElement) adaptableObject;
				final IRootSyntaxElement root = node.getRoot();

				// Each call builds a new property source, with the tree provider found through the
				// node's root.
				return new DefaultPropertySource(SyntaxTreeProvider.getSyntaxTreeProvider(root), node);
			}
		}

		return null;
	}

	/**
	 * 
	 * @return Class[]
	 */
	public Class[] getAdapterList() {
		return new Class[] {
			IPropertySource.class
		};
	}

}
