/*
 * Changes the properties of a document section. The section is located by a tree path built at
 * construction rather than held by reference. Both property sets are cloned when recorded. Undo
 * resets the new properties and then applies the originals. If the attachment URL was removed by
 * that and had started with "~\\", the document is asked to check removing the embedded
 * attachment.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.PropertyValues;

public class UndoSetSectionProperties
        extends AbstractUndoOperation {
    private final IntArray mTarget;
    private final PropertyValues mOriginalProperties;
    private final PropertyValues mNewProperties;

    public UndoSetSectionProperties(boolean inverse, AbstractDocumentSection target,
                                    PropertyValues originalProperties, PropertyValues newProperties) {
        super(inverse);
        mTarget = IntArray.buildTreePath(target);
        mOriginalProperties = originalProperties == null ? null : originalProperties.clone();
        mNewProperties = newProperties.clone();
    }

    public void executeRedo(Document document) {
        Element section = document.getElementAt(mTarget);
        if (section instanceof DocumentSection) {
            ((DocumentSection) section).setProperties(mNewProperties, false);
        }
    }

    public void executeUndo(Document document) {
        Element section;
        try {
            section = document.getElementAt(mTarget);
        } catch (IndexOutOfBoundsException iobe) {
            // target section no longer exists
            return;
        }
        if (section instanceof DocumentSection) {
            DocumentSection documentSection = (DocumentSection) section;
            // The URL is read before the reset so it can be compared with the value afterwards.
            String prevAttachment = documentSection.getAttachmentURL();
            documentSection.resetProperties(mNewProperties, false);
            if (mOriginalProperties != null) {
                documentSection.setProperties(mOriginalProperties, false);
            }
            String newAttachment = documentSection.getAttachmentURL();
            // For example, a previous URL "~\\x" that is null after undo triggers the check. A
            // previous URL without that prefix, or one still present, does not.
            if (newAttachment == null && prevAttachment != null && prevAttachment.startsWith("~\\")) {
                document.checkRemoveEmbeddedAttachment(false, prevAttachment, documentSection);
            }
        }
    }

    public int internalGetUndoGroup() {
        return 5;
    }

    @Override
    public String toString() {
        // Produces the operation name, the tree path, the direction word and a trailing newline.
        StringBuffer result = new StringBuffer();
        result.append(getName());
        result.append(" at ");
        result.append(mTarget.toString());
        result.append(mInverse ? " inverse" : " forward");
        result.append('\n');
        return result.toString();
    }
}
