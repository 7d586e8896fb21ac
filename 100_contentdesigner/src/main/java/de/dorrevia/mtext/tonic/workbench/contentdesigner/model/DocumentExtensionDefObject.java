package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

/**
 * Represents the wfeElement <extensions-document>.
 */
public class DocumentExtensionDefObject extends ExtensionDefObject {
	/**
	 * Wraps a DocumentExtensionDef; all behaviour is inherited from ExtensionDefObject.
	 */
	public DocumentExtensionDefObject(DocumentExtensionDef element, AbstractObject parent, ContentDesigner editor) {
      super(element, parent, editor);
	}
}
