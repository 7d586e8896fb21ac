package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * Represents a definition of a server task.
 * <br>
 * One or more of these Task definitions are used by the client to
 * communicate which operations should be handled by the server.
 *
 * @see de.dorrevia.mtext.clientserver.RequestData
 */
public abstract class SystemTaskData extends TaskData {

	/**
	 * Declares no serializable fields of its own.
	 */
	private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];

	/**
	 * Default constructor using exec id 0 (See: {@link SystemTaskData#SystemTaskData(int)})
	 */
	public SystemTaskData() {
		// Exec id 0 is used when a subclass does not choose one.
		super(0);
	}
	
	
	public SystemTaskData(int aExecId) {
		super(aExecId);		
	}	
	
	/**
	 * Adds nothing to the stream. Subclasses append their own fields after this call.
	 */
	public void readFromStreamParser(StreamParser aParser) throws StreamParserException {
		super.readFromStreamParser(aParser);
	}
	
	public void writeToStreamParser(StreamParser aParser) throws StreamParserException {
		super.writeToStreamParser(aParser);
	}

}
