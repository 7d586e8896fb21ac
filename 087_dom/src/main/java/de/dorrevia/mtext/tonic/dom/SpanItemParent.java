package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

/**
 * Interface for all elements that can be SpanItem parents, that is hold a list of SpanItems (see {@link #getItems()}).
 */
public interface SpanItemParent {
    /**
     * Add a SpanItem to the list of SpanItems.
     *
     * @param spanItem SpanItem to add.
     */
    void add(SpanItem spanItem);

    /**
     * Add a SpanItem to the list of SpanItems at a specific position.
     *
     * @param at Position where to add.
     * @param spanItem SpanItem to add.
     */
    void add(int at, SpanItem spanItem);

    /**
     * Removes a SpanItem with all associated Markers.
     * @param spanItem SpanItem to remove.
     */
    void remove(SpanItem spanItem);


    /**
     * Removes a SpanItem at the specified position.
     * @param at Position in SpanItem list.
     * @return Removed SpanItem.
     */
    SpanItem remove(int at);


    /**
     * Returns the list of SpanItems directly. Can be used to iterate over the SpanItems.
     * @return List of SpanItems.
     */
    ItemList<SpanItem> getItems();


    /**
     * Returns the next valid SpanItemId.
     * @return Next valid SpanItemId.
     */
    int nextSpanItemId();


    /**
     * Returns the Span of the SpanItem. For a Span this would be the Span itself.
     * @return Span of the SpanItem.
     */
    Span getSpan();


    /**
     * Move a SpanItem from one SpanItemParent to another.
     * @param targetParent Target SpanItemParent
     * @param at Position in the target parent.
     * @param spanItem SpanItem to move.
     * @param redoMove Flag if undo or redo move operation.
     * @return Tree position.
     */
    TreePosition moveItem(SpanItemParent targetParent, int at, SpanItem spanItem, boolean redoMove);


    /**
     * Deletes a SpanItem with its markers.
     * @param position Tree position where to delete.
     * @param currentInstance Instance that corresponds to the DOM
     * @param deleteParts The ids of the fields which should be deleted in the parts.
     * @return Operation.
     * @throws OperationFailedException
     */
    Operation deleteSpanItem(int position, AbstractPartInstance currentInstance, String[] deleteParts) throws OperationFailedException;


    /**
     * Move a SpanItem from one SpanItemParent to another.
     * @param spanItem Span Item to move
     * @param newPosition Position, where the SpanItem should be insert.
     * @param newSpanItemParent Target parent, where the SpanItem should be move to.
     * @param originalPosition Old position, where the SpanItem was located.
     * @param currentInstance Instance that corresponds to the DOM
     * @return Operation object.
     * @throws OperationFailedException
     */
    Operation moveSpanItem(SpanItem spanItem, int newPosition, SpanItemParent newSpanItemParent, int originalPosition,
            TreePosition currentInstance) throws OperationFailedException;


    /**
     * Copy a SpanItem.
     * @param newSpanItem SpanItem to copy
     * @param newPosition Position where to copy.
     * @param currentInstance Instance that corresponds to the DOM
     * @return Operation object.
     * @throws OperationFailedException
     */
    Operation copySpanItem(SpanItem newSpanItem, int newPosition, TreePosition currentInstance) throws OperationFailedException;


    /**
     * Generate a new ElementId for the SpanItem. ElementIds are always positive.
     * When the number space of ElementIds is exhaustet, the container is invalidated
     * and a new number space is calculated. This is done inside one shot.
     */
    void generateElementId();


    /**
     * Find a SpanItem by id. If the searched SpanItemId was also a Container the children are
     * also searched.
     * When the looked for SpanItem id is not found, all NoteContainers have to be searched too.
     *
     * @param spanItemId spanItemId which is searched inside tree.
     * @param searchInNotes Should also footnotes be searched.
     * @return SpanItem with corresponding spanItemId.
     */
    SpanItem findSpanItemById(int spanItemId, boolean searchInNotes);


    /**
     * This has no documented contract. remove and reparentSpanItem are documented to take the
     * item's markers along with it.
     */
    boolean containsMarkers();
}
