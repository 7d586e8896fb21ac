/*
 * Holds one flag saying whether saving in a conflict is allowed, exposed only through toString as
 * one of two constant strings.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

public class ConcurrentModificationDocumentActionParameter {

	private boolean mAllowSaveAnywayInConflict;

	public ConcurrentModificationDocumentActionParameter(boolean allowSaveAnywayInConflict) {
		mAllowSaveAnywayInConflict = allowSaveAnywayInConflict;
	}

	@Override
	public String toString() {
		return mAllowSaveAnywayInConflict ? "SAVE_IN_CONFLICT_ALLOWED" : "SAVE_IN_CONFLICT_DENIED";
	}
}
