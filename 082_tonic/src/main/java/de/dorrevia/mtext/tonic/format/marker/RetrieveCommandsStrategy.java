/*
 * Contract for loading the line commands that a root marker reference retrieves from the given
 * marker definitions, with failures reported as CommandLoadException.
 */
package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.MarkerCommand;
import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;

public interface RetrieveCommandsStrategy {
    CommandList.LineCommandCollection loadCommands(
            MarkerCommand[] markerDefinitions,
            MarkerRefCommand rootRef)
            throws CommandLoadException;
}
