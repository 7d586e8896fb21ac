package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * Container for all structures used by the server to define which tasks
 * should be executed. Each TaskData structure corresponds to one client task.<br>
 * <p>
 * <b>Usage:</b><br/>
 * Fill in client specific tasks using {@link SystemRequestData#addTaskData(SystemTaskData)}
 * of the corresponding super types.
 * 
 */
public class SystemRequestData extends RequestData {

	/**
	 * Declares no serializable fields of its own.
	 */
	private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];

	/**
	 * Creates an instance of this type defining a system request for a client.
	 * <br>
	 * See {@link RequestData}
	 */
	public SystemRequestData() {
		super(2);
	}	
	
	/**
	 * No null or duplicate check is made here.
	 */
	public void addTaskData(SystemTaskData aValue) {
		mTasks.add(aValue);
	}
	
	public void readFromStreamParser(StreamParser aParser) throws StreamParserException {
		super.readFromStreamParser(aParser);
	}
	
	public void writeToStreamParser(StreamParser aParser) throws StreamParserException {
		super.writeToStreamParser(aParser);
	}
	
	/**
	 * Identifies this type on the stream. It must stay unique among StreamParseable ids and
	 * unchanged, or peers cannot decode it.
	 */
	public int getStreamParseableId() {
		return 200;
	}
	
}
