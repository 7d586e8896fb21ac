/*
 * Contracts by which each kind of element supplies its property descriptor infos, and by which
 * property values are read from an element or applied to it through an OperationExecutor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;

public interface PropertyDescriptorInfoFactory<E extends AbstractElement> {
	/**
	 * Returns property descriptor infos of a certain kind of element
	 */
	PropertyDescriptorInfo[] getPropertyDescriptorInfos(E element);

	public interface PropertySetter<E extends AbstractElement> {
		void applyPropertyValue(final OperationExecutor executor, final E mModelObject, final Object newValue);
	}
	
	public interface PropertyGetter<E extends AbstractElement> {
		Object getPropertyValue(final E element);
	}
}
