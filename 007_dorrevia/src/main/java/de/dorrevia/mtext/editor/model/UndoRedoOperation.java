package de.dorrevia.mtext.editor.model;

/**
 * Interface for an universal undo/redo operation.
 */
public interface UndoRedoOperation {


    /**
     * Performs the undo operation.
     */
    void undo(Document document);


    /**
     * Performs the redo operation.
     */
    void redo(Document document);


    /**
     * Gets a descriptive name for this undo operation.
     */
    String getName();


    /**
     * Sets the caret positions.
     */
    void setCaretPositions(CaretPositionData[] positions);


    /**
     * Gets the caret positions.
     */
    CaretPositionData[] getCaretPositions();


    /**
     * Gets the undo group (to join equal operations).
     */
    int getUndoGroup();


    /**
     * Specifies that this undo operation can be joined with equal undo operations to
     * have the undo group working.
     * <p>Warning: This will be ignored when isGroupAlways returns <code>true</code>!</p>
     *
     * @return true when this operation may be joined, else false
     */
    boolean isGroupable();


    /**
     * Specifies that this operation maybe grouped to other undo operations no matter if they
     * are similar or not.
     *
     * @return true when it may be grouped, else false.
     */
    boolean isGroupAlways();


    /**
     * @return true, wenn diese Operation sehr umfangreich ist.
     */
    boolean isHuge();


    /**
     * @return <code>true</code>, if subsequent operations are added to this group
     */
    public boolean isGroupForward();
}
