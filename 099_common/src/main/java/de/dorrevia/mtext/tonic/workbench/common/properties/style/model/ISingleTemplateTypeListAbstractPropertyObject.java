package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

/**
 * A template list in which each named child has one fixed slot, placed according to its name.
 */
public interface ISingleTemplateTypeListAbstractPropertyObject extends
		ITemplateTypeListAbstractPropertyObject {

	/**
	 * Return the child index corresponding to the given name. This index will be used when inserting
	 * a new child value into the parent.
	 */
	int getChildIndexByName( String childName );

}
