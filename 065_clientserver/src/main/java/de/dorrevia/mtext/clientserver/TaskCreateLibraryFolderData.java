/*
 * Task for creating a library folder, which only sets exec id 115 on TaskFolderOpData.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskCreateLibraryFolderData extends TaskFolderOpData  {

	private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];

	public TaskCreateLibraryFolderData() { super(115); }	
	
	public int getStreamParseableId() { return 2064; }
	
}
