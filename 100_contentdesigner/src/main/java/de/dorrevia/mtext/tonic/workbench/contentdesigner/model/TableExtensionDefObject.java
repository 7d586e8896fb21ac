/*
 * Wraps a table extension definition for the content designer tree by passing it, its parent and
 * the editor to the extension definition base, without adding any behaviour of its own.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

public class TableExtensionDefObject extends ExtensionDefObject
{
    public TableExtensionDefObject(TableExtensionDef element, AbstractObject parent, ContentDesigner editor)
    {
        super(element, parent, editor);
    }
}
