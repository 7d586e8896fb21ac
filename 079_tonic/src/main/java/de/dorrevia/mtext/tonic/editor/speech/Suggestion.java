/*
 * Describes one finding over analyzed text: identifiers, display texts, a highlighted range given
 * by position and length, and replacements. Its range, visibility and ignored state can be
 * changed.
 */
package de.dorrevia.mtext.tonic.editor.speech;

import java.util.List;

public interface Suggestion {

	String getId();

	String getProblemId();

	String getTitle();

	String getCategory();

	String getSource();

	String getColor();

	String getDescription();

	String getDetails();

	String getSample();

	String getSnippet();

	String getHighlight();

	int getHighlightPosition();

	int getHighlightLength();

	int getHighlightSnippetPosition();

	String getProposal();

	List<String> getReplacements();

	/**
	 * ReplaceParameter calls this to move or resize the range after a replacement changes the text
	 * length.
	 */
	void update(int position, int length);

	boolean isVisible();

	void setVisible(boolean visible);
	
	boolean isIgnored();

	void setIgnored(boolean ignored);
}
