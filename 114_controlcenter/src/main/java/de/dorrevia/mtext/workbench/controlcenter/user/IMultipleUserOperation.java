/*
 * Gives access to the list of user objects an implementation handles.
 */
package de.dorrevia.mtext.workbench.controlcenter.user;

import de.dorrevia.mtext.internalapi.activation.MUserObject;

import java.util.List;

public interface IMultipleUserOperation {
	List<MUserObject> getUserObjects();
}
