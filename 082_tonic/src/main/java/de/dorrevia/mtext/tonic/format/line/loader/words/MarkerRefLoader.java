/*
 * Loads the characters of a marker reference as one word and turns them into a single line command
 * chosen by the reference's concrete type. The constructor refreshes the marker's string value for
 * the current span instance before any char arrives. load rejects special chars and otherwise
 * defers to WordsLoader, and flushWordCommand builds the command and then finishes the word flush.
 * The loader always reports CHANGE_LOADER and always claims to have content.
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

public class MarkerRefLoader extends WordsLoader {
	private final AbstractMarkerRef mMarker;

	public MarkerRefLoader(LoaderDependencies pDependencies, WordsLoaderContext pContext, SpanPositionsContainer pPositionsContainer, AbstractMarkerRef pMarker) {
		super(pDependencies, pContext, pPositionsContainer);
		mMarker = pMarker;
		mMarker.updateStringValue(null, getSpanContext().getCurrentInstance());
	}

	@Override
	public WordComposer.WordLoadingStatus load(char pCurrentChar, char pPreviousChar) throws CommandLoadException {
		// Chars flagged by the special-chars check are errors here rather than layout controls,
		// and the char's hex code goes into the message.
		if (getSpecialChars().isSpecialChar(pCurrentChar)) {
			CommandException.VoidCommand info = new CommandException.VoidCommand("Marker reference " + mMarker.getName());
			throw new CommandLoadException(info, "The character " + Integer.toHexString(pCurrentChar) + " must not be used in a set marker content (" + mMarker.getName() + ")");
		}

		super.load(pCurrentChar, pPreviousChar);
		// The status from the superclass is ignored, so every accepted char yields CONTINUE.
		return WordComposer.WordLoadingStatus.CONTINUE;
	}

	@Override
	public RegistrationAware flushWordCommand(boolean pIsPendingWord) throws CommandLoadException {
		final AbstractLineCommand command;
		if (mMarker instanceof MarkerRef) {
			command = CommandFactory.createMarkerRefCommand(createCommandContext(), (MarkerRef) mMarker, mDependencies);
		} else if (mMarker instanceof MarkerPageRef) {
			command = CommandFactory.createMarkerPageRefCommand(createCommandContext(), (MarkerPageRef) mMarker);
		} else if (mMarker instanceof MarkerNumberingRef) {
			command = CommandFactory.createMarkerNumberingRefCommand(createCommandContext(), (MarkerNumberingRef) mMarker);
		} else {
			CommandException.VoidCommand info = new CommandException.VoidCommand("Marker reference " + mMarker.getName());
			throw new CommandLoadException(info, "RetrieveContentMarker " + mMarker.getClass() + " is not supported by current " + getClass().getSimpleName() + " version.");
		}
		// Reached only when a command was built, because the else branch throws.
		finishWordFlush();

		return command;
	}

	@Override
	public LoadingState getLoadingState() {
		// Fixed: after a marker reference the caller always switches to another loader.
		return LoadingState.CHANGE_LOADER;
	}

	@Override
	public boolean hasContent() {
		// Marker references may not be empty
		return true;
	}
}
