/*
 * Marker line command type parameterized by a Context; it adds no members.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.configuration.Context;

public interface DirectiveCommand<T extends Context> extends LineCommand<T> {
}
