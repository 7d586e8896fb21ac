package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

/**
 * Interface for all property objects.
 */
public interface IPropertyObject {

}
