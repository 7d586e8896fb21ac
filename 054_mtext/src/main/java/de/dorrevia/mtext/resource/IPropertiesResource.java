package de.dorrevia.mtext.resource;

/**
 * An IPropertiesResource is simply a running resource which stores properties.
 * 
 */
public interface IPropertiesResource extends IGenericResource {
}
