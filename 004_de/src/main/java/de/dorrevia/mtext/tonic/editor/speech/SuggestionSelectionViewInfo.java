package de.dorrevia.mtext.tonic.editor.speech;

import de.dorrevia.mtext.tonic.editor.controller.ElementSelectionViewInfo;
import de.dorrevia.mtext.tonic.view.ContentView;

import java.util.Objects;

/**
 * A class which defines a container for the start position and the width of one
 * ore more suggestion views.
 */
public class SuggestionSelectionViewInfo extends ElementSelectionViewInfo<ContentView> {

	/**
	 * The identifier of the suggestion, which is composed of the suggestion
	 * id (first part) and the execution counter (if there is a dot), which is
	 * used to make the suggestions unique.
	 */
	private final String mId;
	/**
	 * The color of the suggestion view.
	 */
	private final String mColor;

	/**
	 * Constructs an instance of the {@link SuggestionSelectionViewInfo}.
	 * 
	 * @param view
	 *            the view which has this selection
	 * @param startPositionMPT
	 *            the start position of the selection relative to the view in
	 *            MPT units
	 * @param widthMPT
	 *            the current width of the selection in MPT units
	 * @param id
	 *            the id which consists of the suggestion (the first part) and
	 *            the execution counter
	 * @param color
	 *            the color of the suggestion
	 */
	public SuggestionSelectionViewInfo(final ContentView view,
			final int startPositionMPT, final int widthMPT, final String id,
			final String color) {
		super(view, startPositionMPT, widthMPT);
		mId = id;
		mColor = color;
	}

	/**
	 * Returns the identifier of the suggestion.
	 * 
	 * @return the identifier of the suggestion
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Returns the real identifier of the suggestion. If there is a dot (like
	 * abc.123), this method cuts off that part an returns abc.
	 * 
	 * @return the real identifier of the suggestion
	 */
	public String getSuggestionId() {
		// Throws NullPointerException if the id is null.
		return getSuggestionId(mId);
	}

	/**
	 * Returns the color of the suggestion view.
	 * 
	 * @return the color of the suggestion view
	 */
	public String getColor() {
		return mColor;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Id and color are added to the superclass hash, matching the fields equals compares.
		result = 31 * result + ((mId == null) ? 0 : mId.hashCode());
		result = 31 * result + ((mColor == null) ? 0 : mColor.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		boolean result = super.equals(obj);

		if (result) {
			// The cast assumes super.equals returns true only for a SuggestionSelectionViewInfo;
			// otherwise it throws ClassCastException.
			final SuggestionSelectionViewInfo other = (SuggestionSelectionViewInfo) obj;

			result = Objects.equals(mId, other.mId)
					&& Objects.equals(mColor, other.mColor);
		}
		return result;
	}

	/**
	 * The method returns the selection id to insert into elements to mark the
	 * suggestion uniquely. For a suggestion with the id abc and an execution
	 * counter of 123 this method returns the part abc.123. The method is the
	 * reverse operation to {@link #getSuggestionId(String)}.
	 * 
	 * @param suggestionId
	 *            the id of the suggestion
	 * @param executionCounter
	 *            the counter indicating the number of speech recognition
	 *            try for the suggestion in the current session
	 * @return the selection id
	 */
	public static String getSelectonId(final String suggestionId,
			final int executionCounter) {
		// For abc and 123 this gives abc.123. getSuggestionId reverses this only while
		// suggestionId contains no dot.
		return suggestionId + "." + executionCounter;
	}

	/**
	 * The method returns the suggestion id of a given selection id, which might
	 * contain the uniquifying suffix with the counter.
	 * 
	 * @param selectionId
	 *            the selection id ti retrieve the real suggesion id from
	 * @return the suggestion id
	 */
	public static String getSuggestionId(final String selectionId) {
		// Cuts at the first dot, so abc.123 gives abc, and abc.1.2 also gives abc. A suggestion id
		// that itself contains a dot is therefore cut short. A null selectionId throws
		// NullPointerException.
		final int index = selectionId.indexOf('.');

		return (index == -1) ? selectionId : selectionId.substring(0, index);
	}
}
