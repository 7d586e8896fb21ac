package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.internalapi.activation.MUserObject;

import java.util.HashMap;

/**
 * Interface to provide information about users which have dirty data and which can be committed
 */
public interface IDirtyUserProvider
{
	/**
	 * Returns the users which should be marked as dirty users. Each user is assigned to an Integer object which contains
	 * the necessary operation.
	 *
	 * @return the hash map of dirty users. Must not be null.
	 */
    public HashMap<MUserObject,Integer> getDirtyUsers();
}
