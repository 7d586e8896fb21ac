/*
 * Register of scope instance IDs that also holds the command it was built for, set once in the
 * constructor and returned unchanged.
 */
package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.format.command.Command;

public class ScopeInstanceIdRecords extends MarkersManager.Register<ScopeInstanceId> {

    private final Command<?> mMarkerCommand;

    public ScopeInstanceIdRecords(Command<?> markerCommand) {
        mMarkerCommand = markerCommand;
    }

    public Command<?> getMarkerCommand() {
        return mMarkerCommand;
    }

}
