/*
 * Declares no members of its own, so it offers exactly the inherited persistent-parameter checks.
 */
package de.dorrevia.moms.configuration.validator;

public interface StackRunParameterValidator extends PersistentParameterValidator {

}
