/*
 * Immutable holder for the identifier passed when a page sequence starts.
 */
package de.dorrevia.mtext.fop.render;

public class DocumentHandlerStartPageSequenceSetup {

	private final String mId;

	public DocumentHandlerStartPageSequenceSetup(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

}
