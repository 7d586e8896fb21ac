/*
 * Lock and change-flag contract. tryLock for a user reports success, and the lock can be released,
 * validated and its user read. setChanged marks a change.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.DocumentUserInformation;

public interface ISharedOptionStorage
{
	public boolean tryLock(DocumentUserInformation markedUser);
	public void releaseLock();
	public boolean isLockValid();
	public String getLockUser();
	
	public boolean isChanged();
	
	public void setChanged();
}
