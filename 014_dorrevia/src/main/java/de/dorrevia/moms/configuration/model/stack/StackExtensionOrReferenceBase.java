package de.dorrevia.moms.configuration.model.stack;

/**
 * The common interface for all types that can be added to the StackBase entity.
 */
public interface StackExtensionOrReferenceBase {

}
