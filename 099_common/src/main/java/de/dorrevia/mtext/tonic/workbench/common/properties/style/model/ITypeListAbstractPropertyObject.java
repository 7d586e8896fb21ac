package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

/**
 * Interface for all parents which hold a list of children and the list is of flexible size.
 * The number of children are variable. The order of the children is usually determined by the
 * order in the children list.
 */
public interface ITypeListAbstractPropertyObject extends IListAbstractPropertyObject {

	/**
	 * Add a new child (value) to the property.
	 */
	void addChildValue();

}
