/*
 * Concrete document-editor action-bar contributor; all behaviour comes from its abstract base.
 */
package de.dorrevia.mtext.workbench.doceditor.editors;

import de.dorrevia.mtext.workbench.doceditor.core.AbstractDocumentEditorActionBarContributor;

public class DocumentEditorActionBarContributor extends AbstractDocumentEditorActionBarContributor
{
}
