/*
 * A ParentedElement whose parent part can be reassigned through setParent.
 */
package de.dorrevia.mtext.editor.model;

interface SetableParentedElement extends ParentedElement {
    void setParent(AbstractDocumentPart parent);
}
