/*
 * Record holding a stack extension, an event type and optional group name.
 */
package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.model.stack.StackExtension;

import java.util.Optional;

public record PersistEvent (StackExtension extension, int event, Optional<String> groupName){

}
