/*
 * Shows a row extension definition in the object tree and passes it unchanged to the shared
 * extension definition behaviour.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

public class RowExtensionDefObject extends ExtensionDefObject{

    public RowExtensionDefObject(RowExtensionDef rowExtensionDef, AbstractObject parent, ContentDesigner editor) {
        super(rowExtensionDef, parent, editor);
    }
}
