/*
 * Static helpers that build LoaderState values preset for the numbering, span or inline-note
 * loader; all but one overload start in CONTINUE.
 */
package de.dorrevia.mtext.tonic.format.line.loader.state;

import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.loader.CommandCollection.Loader;

public class LoaderStateFactory {
	/**
	 * The private constructor blocks instantiation, so only the static methods are used.
	 */
	private LoaderStateFactory() {
	}

	public static LoaderState createNumberingLoadingState(LineFormatPosition pNextPosition) {
		return new LoaderState(Loader.NUMBERING, LoadingState.CONTINUE, pNextPosition);
	}

	public static LoaderState createSpanLoadingState(LineFormatPosition pNextPosition) {
		return new LoaderState(Loader.SPAN, LoadingState.CONTINUE, pNextPosition);
	}

	/**
	 * Lets the caller choose the state, for example CURRENT_ITEM_FINISHED, while SPAN stays the
	 * next loader.
	 */
	public static LoaderState createSpanLoadingState(LineFormatPosition pNextPosition, LoadingState pLoadingState) {
		return new LoaderState(Loader.SPAN, pLoadingState, pNextPosition);
	}

	public static LoaderState createNoteInlineLoadingState(LineFormatPosition pNextPosition) {
		return new LoaderState(Loader.NOTE_INLINE, LoadingState.CONTINUE, pNextPosition);
	}
}
