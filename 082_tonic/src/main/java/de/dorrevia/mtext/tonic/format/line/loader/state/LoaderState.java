/*
 * Mutable result of a loading step: the loader to run next, a LoadingState telling the caller to
 * continue, finish the item or switch loaders, and the position to resume at. The constructor is
 * package-private, so outside code obtains instances through LoaderStateFactory.
 */
package de.dorrevia.mtext.tonic.format.line.loader.state;

import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.loader.CommandCollection.Loader;

public class LoaderState {
	private LoadingState               mLoadingState;
	private Loader                     mNextLoader;
	private LineFormatPosition         mNextPosition;

	LoaderState(final Loader pNextLoader, final LoadingState pLoadingState, final LineFormatPosition pNextPosition) {
		mNextLoader = pNextLoader;
		mLoadingState = pLoadingState;
		mNextPosition = pNextPosition;
	}

	/**
	 * Mutates this instance and returns it, so a caller can switch loader in one expression; the
	 * state becomes CHANGE_LOADER whatever it was before.
	 */
	public LoaderState changeLoader(Loader pNextLoader) {
		mNextLoader = pNextLoader;
		mLoadingState = LoadingState.CHANGE_LOADER;
		return this;
	}

	public LineFormatPosition getNextPosition() {
		return mNextPosition;
	}

	public void setNextPosition(LineFormatPosition pNextPosition) {
		mNextPosition = pNextPosition;
	}

	public LoadingState getLoadingState() {
		return mLoadingState;
	}

	public Loader getNextLoader() {
		return mNextLoader;
	}
}
