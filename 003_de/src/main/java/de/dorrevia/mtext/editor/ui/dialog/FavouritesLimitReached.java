/*
 * Reports an operation failure for a reached favourites limit, passing a plain and a localized
 * message to OperationFailedException.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.editor.OperationFailedException;

public class FavouritesLimitReached extends OperationFailedException {
	private static final long serialVersionUID = 8143685041329159085L;

	public FavouritesLimitReached(String message, String localizedMessage) {
		super(message, localizedMessage);
	}
	
}
