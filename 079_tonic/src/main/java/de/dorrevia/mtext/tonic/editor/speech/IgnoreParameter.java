/*
 * Pairs a suggestion with an optional callback that ignoreChangePerformed runs on that suggestion
 * once an ignore change is done.
 */
package de.dorrevia.mtext.tonic.editor.speech;

import java.util.function.Consumer;

public class IgnoreParameter {

	private final Suggestion mSuggestion;
	private final Consumer<Suggestion> mPostAction;


	public IgnoreParameter(Suggestion suggestion, Consumer<Suggestion> postAction) {
		mSuggestion = suggestion;
		mPostAction = postAction;
	}

	public Suggestion getSuggestion() {
		return mSuggestion;
	}

	public void ignoreChangePerformed() {
		// A null postAction is allowed and makes this method a no-op.
		if (mPostAction != null) {
			mPostAction.accept(mSuggestion);
		}
	}
}
