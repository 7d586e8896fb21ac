/*
 * Records the insertion of an inner document section. The target section is stored as a tree path,
 * and the properties as a clone. Redo resolves the path to the nearest enclosing DocumentSection,
 * builds a new section with the saved font and properties, and adds it at the stored index. Undo
 * deletes one element at the stored position.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.PropertyValues;

/**
 * Objects of this class contain an undo information for an inserted inner document section.
 */
public class UndoInsertInnerSection extends AbstractUndoOperation implements UndoRedoOperation {
    private final IntArray mTarget;
    private final int mInsertionIndex;
    private final int mPosition;
    private final FontData mFontData;
    private final PropertyValues mProperties;

    UndoInsertInnerSection(final boolean oInverse, final int position, final AbstractDocumentSection target, final int insertionIndex,
            final FontData fontData, final PropertyValues properties) {
        super(oInverse);
        mPosition = position;
        mInsertionIndex = insertionIndex;
        // Keeping a tree path rather than the section object lets redo find the target again in
        // the document's current state.
        mTarget = IntArray.buildTreePath(target);
        mFontData = fontData;
        // A null property set stays null; otherwise a clone is kept, so later edits to the
        // caller's values do not reach this record.
        mProperties = properties == null ? null : properties.clone();
    }

    /**
     * Starts from the element at the tree path and climbs parent links until it reaches a
     * DocumentSection. Returns null if no ancestor is one.
     */
    DocumentSection getTargetSection(final Document document) {
        // get the target using the TreePath, then walk up to the enclosing section
        Element result = document.getElementAt(mTarget);
        // The cast requires the resolved element to be an AbstractDocumentPart.
        for (AbstractDocumentPart parent = (AbstractDocumentPart)result; parent != null; parent = parent.getParent()) {
            if (parent instanceof DocumentSection) {
                return (DocumentSection)parent;
            }
        }
        return null;
    }

    @Override
    public void executeRedo(final Document document) {
        // add inner section
        final DocumentSection currentSection = getTargetSection(document);
        // The new section gets the resolved section as its parent, and its properties are set
        // before it is added.
        final DocumentSection section = new DocumentSection(document, currentSection, mFontData);
        section.setProperties(mProperties, false);
        currentSection.addSection(mInsertionIndex, section);
    }

    @Override
    public void executeUndo(final Document document) {
        document.delete(false, mPosition, 1, false);
    }

    @Override
    public int internalGetUndoGroup() {
        // Uses group 2, the same as the other single-element insert records here.
        return 2;
    }

    @Override
    public String getName() {
        return "UndoInsertInnerSection";
    }

}
