package de.dorrevia.mtext.tonic.format.partial;

import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Handles the replacing of modified views in the original view.
 */
public class ViewReplacement
{
    /**
     * All views that contain elements to be reformatted are modified such that only the changed parts contain the
     * reformatted output. Modified views are added to the given "modifiedViews" collection.
     *
     * @param original original document view
     * @param updated updated document view (contains reformatted elements)
     * @param modifiedViews collection that collects modified views
     * @param reformatIds ids of elements that are to be re-formatted
     * @param replaceCallback (Optional) Callback that is invoked by this method for each original
     *                        view and its corresponding updated view - after the updated view has been
     *                        reparented to the parent of the original view and the original view has been
     *                        reparented to the former parent of the updated view.
     *                        The first parented view is the original view, the second one the updated view.
     * @throws UnsupportedPartialFormattingException if the views cannot be replaced with the updated layout information
     */
    public static void replaceModifiedViews(DocumentView original, DocumentView updated, ModifiedViews modifiedViews,
        Collection<String> reformatIds, BiConsumer<ParentedView, ParentedView> replaceCallback)
        throws UnsupportedPartialFormattingException
    {
        // Elements are replaced in the iteration order of reformatIds. If one element throws, the
        // elements before it have already been swapped.
        for (String elementId : reformatIds) {
            replaceElement(original, updated, elementId, modifiedViews, replaceCallback);
        }
    }

    /**
     * Replaces the views that represent the formatted layout of a single element
     */
    private static void replaceElement(DocumentView original, DocumentView updated,
        String elementId, ModifiedViews modified, BiConsumer<ParentedView, ParentedView> replaceCallback)
        throws UnsupportedPartialFormattingException
    {
        // check and replace ParView views
        AbstractPositionLookupVisitor finder = new ParViewPositionLookupVisitor(elementId);
        // The same finder runs on both documents, so entry i of original_pos and entry i of
        // updated_pos are found by the same rules and are treated as a pair.
        List<ViewTreePosition> original_pos = finder.findPositions(original);
        List<ViewTreePosition> updated_pos = finder.findPositions(updated);
        replaceCorrespondingViews(original, updated, original_pos, updated_pos, modified, replaceCallback);

        // Border boxes are handled after the ParViews and by separate rules: the callback is not
        // invoked for them and they are not recorded in modifiedViews.
        finder = new BorderBoxPositionLookupVisitor(elementId);
        original_pos = finder.findPositions(original);
        updated_pos = finder.findPositions(updated);
        replaceParBorderBoxes(original, updated, original_pos, updated_pos, modified);
    }

    /**
     * Swaps the views at corresponding positions of the original and the updated document and records
     * each original view as modified.
     */
    private static void replaceCorrespondingViews(DocumentView original, DocumentView updated,
        List<ViewTreePosition> original_pos, List<ViewTreePosition> updated_pos,
        ModifiedViews modified, BiConsumer<ParentedView, ParentedView> replaceCallback)
        throws UnsupportedPartialFormattingException
    {
        // Views are paired only by list index, so the counts must match. For example, 3 original
        // views cannot be paired with 2 updated ones.
        if (original_pos.size() != updated_pos.size()) {
            throw new UnsupportedPartialFormattingException(
                "Number of views produced by a modified element does not match.");
        }

        for (int i = 0; i < original_pos.size(); i++) {
            ViewTreePosition original_position = original_pos.get(i);
            ViewTreePosition updated_position = updated_pos.get(i);

            // The original view must be resolved before the swap. Afterwards original_position
            // resolves to the updated view instead.
            ParentedView original_view = original_position.resolve(original);
            replaceView(original_position, original, updated_position, updated, replaceCallback);
            modified.addModifiedView(original_view, original_position, updated_position);
        }
    }

    /**
     * Replaces the original view with the updated view after checking that both have the same position and size
     *
     * @param parViewPosition original view position
     * @param parViewPosition2 updated view position
     * @param replaceCallback (Optional) Callback that is invoked after the original and the updated view
     *                        have been reparented.
     *                        The first parented view is the original view, the second one the updated view.
     * @throws UnsupportedPartialFormattingException if the views cannot be replaced with the updated layout information
     */
    private static void replaceView(ViewTreePosition parViewPosition, DocumentView original,
        ViewTreePosition parViewPosition2, DocumentView updated,
        BiConsumer<ParentedView, ParentedView> replaceCallback)
        throws UnsupportedPartialFormattingException
    {
        ParentedView original_view = parViewPosition.resolve(original);
        ParentedView updated_view = parViewPosition2.resolve(updated);

        // The check runs before any reparenting, so a failure leaves this pair untouched in both
        // trees.
        checkSizeCompatibility(original_view, updated_view);
        reparentViews(original_view, updated_view);
        if (replaceCallback != null) {
            replaceCallback.accept(original_view, updated_view);
        }
    }

    /**
     * Checks whether the two given views have the same position and size
     */
    private static void checkSizeCompatibility(ParentedView original_view, ParentedView updated_view)
        throws UnsupportedPartialFormattingException
    {
        boolean sizes_compatible;
        // Sizes are compared only when the positions are equal. Any difference in either one
        // rejects the replacement.
        if (!original_view.getPosition().equals(updated_view.getPosition())) {
            sizes_compatible = false;
        } else {
            sizes_compatible = original_view.getSize().equals(updated_view.getSize());
        }

        if (!sizes_compatible) {
            throw new UnsupportedPartialFormattingException(
                "Modified view dimensions are not compatible with the original view.");
        }
    }

    /**
     * Replaces the border boxes and reparents them. Positions that are missing in either document are skipped.
     * The border boxes are only replaced if they do not change the dimensions.
     */
    private static void replaceParBorderBoxes(DocumentView original, DocumentView updated,
        List<ViewTreePosition> original_border_positions, List<ViewTreePosition> updated_border_positions,
        ModifiedViews modified)
        throws UnsupportedPartialFormattingException
    {
        if (original_border_positions.size() != updated_border_positions.size()) {
            throw new UnsupportedPartialFormattingException(
                "Number of borders produced by a modified element does not match.");
        }

        for (int i = 0; i < original_border_positions.size(); i++) {
            ViewTreePosition original_position = original_border_positions.get(i);
            ViewTreePosition updated_position = updated_border_positions.get(i);

            // Null entries in either list skip that pair. The counts must still match.
            if (original_position == null || updated_position == null) {
                continue;
            }

            ParentedView original_border_box = original_position.resolve(original);
            ParentedView updated_border_box = updated_position.resolve(updated);

            // Only the size has to match. A different position is corrected below.
            if (!original_border_box.getSize().equals(updated_border_box.getSize())) {
                throw new UnsupportedPartialFormattingException(
                    "Partially formatted border box dimensions are not compatible with the original view.");
            }

            // The updated box takes over the original box's position so that it lands exactly
            // where the original was.
            updated_border_box.setPosition(original_border_box.getPosition());

            reparentViews(original_border_box, updated_border_box);
        }
    }

    /**
     * Reparents the two modified views such that the updated views are added to the parents of the
     * corresponding original views. The original views are added to the parent of the updated views.
     *
     * @param original_view original view
     * @param updated_view new, modified view
     */
    private static void reparentViews(ParentedView original_view, ParentedView updated_view)
    {
        // Both parents are read before detaching because detaching takes the views out of their
        // parents. Each parent must be a BoxView, otherwise the cast fails.
        BoxView original_parent = (BoxView) original_view.getParent();
        BoxView updated_parent = (BoxView) updated_view.getParent();

        // detach both views from their parents, remembering their child indices
        int original_index = ViewFactory.reparent(original_view, null, false);
        // Both indices are taken before anything is inserted, so each one names the slot its view
        // just vacated.
        int updated_index = ViewFactory.reparent(updated_view, null, false);

        // reparent updated view to original parent
        updated_view.setParent(original_parent);
        // Inserting at the vacated index keeps the sibling order of the original parent unchanged.
        original_parent.addChild(original_index, updated_view);

        // reparent original views to updated (partially rendered) views
        original_view.setParent(updated_parent);
        updated_parent.addChild(updated_index, original_view);
    }
}
