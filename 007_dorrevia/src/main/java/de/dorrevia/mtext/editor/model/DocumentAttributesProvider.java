/*
 * Supplies a list iterator over a document's extended user-information attributes.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ListIterator;

public interface DocumentAttributesProvider
{
	public ListIterator<ExtendedDocumentUserInformation.Attribute> listAttributes ();
}
