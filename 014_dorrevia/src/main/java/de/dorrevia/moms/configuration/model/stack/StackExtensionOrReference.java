package de.dorrevia.moms.configuration.model.stack;

/**
 * Interface for classes that can be added to extension packs or stack configs.
 */
public interface StackExtensionOrReference
{
    // Marker interface
}
