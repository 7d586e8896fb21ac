/*
 * Tree node for a paragraph extension definition; all of its behaviour comes from
 * ExtensionDefObject.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

public class ParExtensionDefObject extends ExtensionDefObject {

	public ParExtensionDefObject(ParExtensionDef aElement, AbstractObject aParent, ContentDesigner aEditor) {
		super(aElement, aParent, aEditor);
	}
}
