/*
 * Loads a marker reference whose content needs deferred evaluation, producing one marker command
 * instead of plain word commands. The constructor refreshes the ref's string value for the current
 * instance. Characters fed in are rejected if special, otherwise passed to WordsLoader, and each
 * call reports CONTINUE. flushWordCommand builds the command matching the ref's concrete type, and
 * getLoadingState makes the span loader start a new loader for the next item.
 */
package de.dorrevia.mtext.tonic.format.line.loader.words;

import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.line.appender.RegistrationAware;
import de.dorrevia.mtext.tonic.format.line.helpers.SpanPositionsContainer;
import de.dorrevia.mtext.tonic.format.line.loader.LoaderDependencies;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoadingState;

/**
 * Special loader for a marker ref that needs deferred content evaluation.
 *
 */
public class MarkerRefLoader extends WordsLoader {

    private final AbstractMarkerRef mMarker;

    public MarkerRefLoader(final LoaderDependencies dependencies, final WordsLoaderContext context,
               final SpanPositionsContainer positions, final AbstractMarkerRef marker) {
        super(dependencies, context, positions);
        mMarker = marker;
        // Same refresh with null and the current instance that needsDeferredFormatting applies on
        // its non-deferred path, so both paths start from a refreshed value.
        mMarker.updateStringValue(null, getSpanContext().getCurrentInstance());
    }

    @Override
    public WordComposer.WordLoadingStatus load(final char currentChar, final char previousChar) throws CommandLoadException {
        // Special characters abort loading. The message gives the code in hex, for example char 10
        // appears as "a".
        if (getSpecialChars().isSpecialChar(currentChar)) {
            final CommandException.VoidCommand command = new CommandException.VoidCommand("Marker reference " + mMarker.getName());
            throw new CommandLoadException(command, "The character " + Integer.toHexString(currentChar) +
                                         " must not be used in a set marker content (" + mMarker.getName() + ")");
        }

        super.load(currentChar, previousChar);

        // Reports CONTINUE whatever the parent's load does with the character.
        return WordComposer.WordLoadingStatus.CONTINUE;
    }

    @Override
    public RegistrationAware flushWordCommand(final boolean isPendingWord) throws CommandLoadException {
        // Tried in order: MarkerRef, MarkerPageRef, MarkerNumberingRef. Any other subtype throws.
        // finishWordFlush runs only after a command was built.
        final AbstractLineCommand command;
        if (mMarker instanceof MarkerRef) {
            command = CommandFactory.createMarkerRefCommand(createCommandContext(), (MarkerRef) mMarker, mDependencies);
        } else if (mMarker instanceof MarkerPageRef) {
            command = CommandFactory.createMarkerPageRefCommand(createCommandContext(), (MarkerPageRef) mMarker);
        } else if (mMarker instanceof MarkerNumberingRef) {
            command = CommandFactory.createMarkerNumberingRefCommand(createCommandContext(), (MarkerNumberingRef) mMarker);
        } else {
            final CommandException.VoidCommand info = new CommandException.VoidCommand("Marker reference " + mMarker.getName());
            throw new CommandLoadException(info, "RetrieveContentMarker " + mMarker.getClass() + " is not supported by current " +
                    getClass().getSimpleName() + " version.");
        }
        finishWordFlush();
        return command;
    }

    @Override
    public LoadingState getLoadingState() {
        return LoadingState.CHANGE_LOADER;
    }

    @Override
    public boolean hasContent() {
        // Reports content even if no character was loaded.
        return true;
    }
}
