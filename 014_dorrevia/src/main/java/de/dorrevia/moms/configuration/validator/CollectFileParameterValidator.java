package de.dorrevia.moms.configuration.validator;

/**
 * Implement this interface to validate all file parameters at the persistent parameters within a collect source.
 * 
 *<p>This validator will only be used for persistent parameters.
 *
 */
public interface CollectFileParameterValidator extends PersistentParameterValidator {

}
