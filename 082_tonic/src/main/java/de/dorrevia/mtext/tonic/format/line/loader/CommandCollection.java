package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.format.command.Command;

/**
 * A collection of line format commands.
 */
public interface CommandCollection<T extends Command> extends Iterable<T> {

    /**
     * Get the collection's size.
     *
     * @return the collection's size
     */
    int size();

    /**
     * Add an element.
     */
    boolean add(final T value);

    /**
     * Supported loaders.
     */
    public enum Loader {
        /**
         * LineCommandsLoader switches on these; any value other than NUMBERING or NOTE_INLINE is
         * loaded as a span.
         */
        SPAN, NUMBERING, NOTE_INLINE;
    }
}
