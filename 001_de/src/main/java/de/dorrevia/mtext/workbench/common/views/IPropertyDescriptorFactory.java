package de.dorrevia.mtext.workbench.common.views;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Declares a simple interface that is used as adapter for creating the appropriate
 * <code>IPropertyDescriptor</code> instances to display in the viewer.
 * 
 * 
 */
public interface IPropertyDescriptorFactory {

	/**
	 * 
	 * @param modelProvider
	 *            a value of type IModelProvider
	 * @param target
	 *            a value of type Object
	 * @param id
	 *            a value of type String
	 * @param element
	 *            a value of type ISyntaxElement
	 * @return an IPropertyDescriptor
	 */
	public IPropertyDescriptor createPropertyDescriptor(IModelProvider modelProvider, Object target, String id, ISyntaxElement element);

	/**
	 * Implemented by the adaptable objects this one is used for. This way the
	 * properties an descriptors can ask for the models to adapt the property's
	 * type to.
	 * 
	 * 
	 */
	public interface IModelProvider {

		/**
		 * Fetch the model we use the descriptors' item providers for.
		 * 
		 * @return a  value of type 'ResourceProperties'
		 */
		public ResourceProperties getModelProperties();

		/**
		 * Fetch the node we use the descriptors' item providers for.
		 * 
		 * @return a value of type 'ISyntaxElement'
		 */
		public ISyntaxElement getRootElement();

	}

}
