package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import org.eclipse.swt.widgets.Menu;

/**
 * Interface for all parents which hold a list of children and the list is of fixed size. Adding a new
 * child will basically replace the current child with the given name of the list.
 */
public interface ITemplateTypeListAbstractPropertyObject extends IListAbstractPropertyObject {

	/**
	 * Add a new child value (item) to the property.
	 */
	void addChildValue( String itemName );

	/**
	 * Create all possible menu items which add a new child with specific name to this parent.
	 */
	void createMenuItems( Menu menu );

}
