/*
 * Provides two checks on a node of the dialog tree. Each returns true only when the node is a
 * DataNodeObjectDialogObject whose wrapped data node object is a MultipleDataNodeObject or a
 * MultipleDataNodeParentObject, depending on the method. Every other node type gives false, and so
 * does null, because instanceof is false for null.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.model;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.MultipleDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.MultipleDataNodeParentObject;

public class ContentDesignerDataNodeDialogObjectUtils {

    public static boolean isMultipleDataNodeObject(AbstractDataNodeDialogObject object) {
        if (object instanceof DataNodeObjectDialogObject) {
            if (((DataNodeObjectDialogObject)object).getDataNodeObject() instanceof MultipleDataNodeObject) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMultipleDataNodeParentObject(AbstractDataNodeDialogObject object) {
        if (object instanceof DataNodeObjectDialogObject) {
            if (((DataNodeObjectDialogObject)object).getDataNodeObject() instanceof MultipleDataNodeParentObject) {
                return true;
            }
        }
        return false;
    }
}
