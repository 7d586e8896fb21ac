package de.dorrevia.mtext.afpbox.paint.recorder;

import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;

import java.io.IOException;
import java.util.List;

/**
 * A sequence of paint commands or operations.
 * <p>
 * These sequences of paint commands are provided by the {@link AFPPaintRecorder}: The {@link AFPPaintRecorder}
 * remembers the operations it has painted and can this way return them as a sequence
 * of {@link AFPPaintCommand}s. This sequence can be played back on another {@link AFPBoxPainter}.
 *
 * @see AFPPaintRecorder
 */
public final class AFPPaintSequence {

    private final List<AFPPaintCommand> mCommands;

    /**
     * Keeps the recorder's list without copying it.
     */
    AFPPaintSequence(List<AFPPaintCommand> commands) {
        mCommands = commands;
    }

    /**
     * Runs the commands in recording order. The first IOException stops playback, and the
     * remaining commands are not run. A sequence can be played any number of times.
     */
    public void play(AFPBoxPainter painter) throws IOException {
        for (AFPPaintCommand command : mCommands) {
            command.run(painter);
        }
    }
}
