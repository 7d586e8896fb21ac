/*
 * Message-only exception that also carries the PersistentException marker interface.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.exception.UncategorizedException;

public class MissingActionException extends UncategorizedException
	implements PersistentException {
	public MissingActionException(String message) {
		super(message);
	}
}
