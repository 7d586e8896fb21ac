/*
 * Callback given the name of a referenced resource that changed.
 */
package de.dorrevia.mtext.workbench.common.provider;

import de.dorrevia.mtext.resource.DocumentName;

public interface IReferencedDocumentChangeListener {
	void resourceChanged(DocumentName documentName);
}
