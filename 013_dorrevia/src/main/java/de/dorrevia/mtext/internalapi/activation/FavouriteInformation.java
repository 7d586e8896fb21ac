/*
 * Marker type: a text document information with no added members.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.TextDocumentInformation;

public interface FavouriteInformation extends TextDocumentInformation
{

}
