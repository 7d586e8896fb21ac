/*
 * Shows a section extension definition in the object tree; all of its behaviour comes from the
 * shared extension definition superclass.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

public class SectionExtensionDefObject extends ExtensionDefObject {

    public SectionExtensionDefObject(SectionExtensionDef sectionExtensionDef, AbstractObject parent,
            ContentDesigner editor) {

        super(sectionExtensionDef, parent, editor);
    }
}
