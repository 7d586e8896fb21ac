package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

/**
 * Base for property objects whose children form a list from which entries can be deleted.
 */
public interface IListAbstractPropertyObject {

	/**
	 * Delete the given child property (value) object.
	 */
	void deleteChild( PropertyValueObject child );

}
