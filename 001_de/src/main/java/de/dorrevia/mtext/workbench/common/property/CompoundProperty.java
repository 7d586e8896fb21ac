/*
 * Contract for properties that expose their dependent properties.
 */
package de.dorrevia.mtext.workbench.common.property;

public interface CompoundProperty {

	public DependentProperty[] getDependentProperties ();
}
