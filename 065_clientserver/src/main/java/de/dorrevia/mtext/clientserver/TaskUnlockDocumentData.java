/*
 * Unlock-task data that adds no fields of its own. Its stream methods only delegate to
 * TaskDocumentOpData, the constructor passes 17 to it, and its parseable id is 2002.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * Task for unlocking a document.
 */
public class TaskUnlockDocumentData extends TaskDocumentOpData {

	private final static ObjectStreamField[] serialPersistentFields = new ObjectStreamField[]{  };

	/**
	 * Constructor for unlocking a document.
	 */
	public TaskUnlockDocumentData() {
		super(17);
	}

	@Override
	public void readFromStreamParser(StreamParser streamParser)
			throws StreamParserException {
		super.readFromStreamParser(streamParser);
	}

	@Override
	public void writeToStreamParser(StreamParser streamParser)
			throws StreamParserException {
		super.writeToStreamParser(streamParser);
	}

	@Override
	public int getStreamParseableId() {
	    return 2002;
	}
}
