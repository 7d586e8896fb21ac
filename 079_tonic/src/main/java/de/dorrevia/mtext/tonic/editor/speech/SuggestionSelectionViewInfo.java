/*
 * Selection info for one highlighted piece of a suggestion inside a content view, adding an id and
 * a color to the base selection. Ids take the form suggestion id, dot, index, so one suggestion
 * can span several pieces, and the suggestion id is recovered from the part before the first dot.
 */
package de.dorrevia.mtext.tonic.editor.speech;

import de.dorrevia.mtext.tonic.editor.controller.ElementSelectionViewInfo;
import de.dorrevia.mtext.tonic.view.ContentView;

import java.util.Objects;

public class SuggestionSelectionViewInfo extends ElementSelectionViewInfo<ContentView> {

	/**
	 * A selection id as built by getSelectonId, not the bare suggestion id.
	 */
	private final String mId;
	private final String mColor;


	public SuggestionSelectionViewInfo(ContentView view, int startPositionMPT, int widthMPT, String id, String color) {
		super(view, startPositionMPT, widthMPT);
		mId = id;
		mColor = color;
	}


	public String getId() {
		return mId;
	}

	public String getSuggestionId() {
		return getSuggestionId(mId);
	}

	public String getColor() {
		return mColor;
	}

	/**
	 * Combines the base hash with id and color, null counting as 0, so objects equal under equals
	 * hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mId == null) ? 0 : mId.hashCode());
		result = prime * result + ((mColor == null) ? 0 : mColor.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// The cast below is reached only when the base class reports equality; id and color must
		// then also match, nulls included.
		boolean result = super.equals(obj);
		if (result) {
			SuggestionSelectionViewInfo other = (SuggestionSelectionViewInfo) obj;
			return Objects.equals(mId, other.mId) && Objects.equals(mColor, other.mColor);
		} else
			return false;
	}

	/**
	 * Example: suggestion "s7" and index 2 give "s7.2".
	 */
	public static String getSelectonId(String suggestionId, int index) {
		return suggestionId + "." + index;
	}

	public static String getSuggestionId(String selectionId) {
		int index = selectionId.indexOf('.');
		// Cuts at the first dot, so "s7.2" gives "s7", and an id without a dot is returned
		// unchanged.
		return index == -1 ? selectionId : selectionId.substring(0, index);
	}
}
