package de.dorrevia.mtext.workbench.plainmodel.editor;

import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributor;
import de.dorrevia.mtext.workbench.doceditor.core.AbstractDocumentEditorActionBarContributor;

/**
 * Editor contributor for the MTEXT plain model editor.
 */
public class PlainModelVisualEditorContributor extends AbstractDocumentEditorActionBarContributor
	implements SinglePageActionBarContributor {
}
