package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
  * Like {@link MTextServerLink} but for EJB remote connections.
  */
public class EJBMTextServerLink extends MTextServerLink {
	/**
	 * An empty field list means default serialization writes no fields of this class itself.
	 */
	private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];

	public void readFromStreamParser(StreamParser streamParser) throws StreamParserException {
		// let the superclass read its data.
		super.readFromStreamParser(streamParser);
	}

	public void writeToStreamParser(StreamParser streamParser) throws StreamParserException {
		// let the superclass store its data
		super.writeToStreamParser(streamParser);
	}

	public int getStreamParseableId() {
		// Distinct id so this subtype is recognised on the stream, although its payload is the
		// same as the superclass's.
		return 2021;
	}

	public String toString(String indent) {
		return indent + "EJBMTextServerLink";
	}

}
