/*
 * Abstract model node whose subclasses describe themselves to a PossibleValueResolver.
 */
package de.dorrevia.moms.configuration.model.stack.runtimeparameters;

import de.dorrevia.moms.configuration.model.Node;

public abstract class ValueSource extends Node {
	public abstract void resolve(PossibleValueResolver resolver);
}
