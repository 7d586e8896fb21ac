/*
 * Holds the two delete options, ignoreLock and purgeOffline, as boolean entries in the inherited
 * configuration; each reads as false until its setter has stored a value.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.clientserver.IDeleteTextDocumentConfiguration;

public class DeleteTextDocumentConfiguration
   extends DocumentConfiguration
   implements IDeleteTextDocumentConfiguration {
	
	public boolean isIgnoreLock() { return getBooleanValue("ignoreLock", false); }
   
	public void setIgnoreLock(boolean value) { put("ignoreLock", value); }

	public boolean isPurgeOffline() { return getBooleanValue("purgeOffline", false); }
   
	public void setPurgeOffline(boolean value) { put("purgeOffline", value); }
}
