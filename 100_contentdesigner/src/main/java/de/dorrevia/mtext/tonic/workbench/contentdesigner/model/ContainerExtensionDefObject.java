/*
 * Tree object for a container extension definition; it adds nothing of its own and passes the
 * element, parent object and editor unchanged to ExtensionDefObject.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

/**
 * Represents the wfeElement <extensions-container>.
 */
public class ContainerExtensionDefObject extends ExtensionDefObject {
	public ContainerExtensionDefObject(ContainerExtensionDef element, AbstractObject parent, ContentDesigner editor) {
      super(element, parent, editor);
	}
}
