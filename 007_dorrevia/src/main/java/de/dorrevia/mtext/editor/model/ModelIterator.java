/*
 * Raw Iterator that additionally reports a document offset through getDocumentOffset.
 */
package de.dorrevia.mtext.editor.model;

import java.util.Iterator;

public interface ModelIterator extends Iterator
{

	public int getDocumentOffset();

}
