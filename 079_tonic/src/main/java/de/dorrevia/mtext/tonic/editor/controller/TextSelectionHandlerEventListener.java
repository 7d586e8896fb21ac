package de.dorrevia.mtext.tonic.editor.controller;

/**
 * Notified when per-view selection infos are added, updated or removed. textSelectionRemoved
 * signals a removal caused by deleted view elements rather than by a selection change.
 */
public interface TextSelectionHandlerEventListener {

    /**
     * Event indicating that a new text selection view has been added.
     *
     * @param ivi the view info for which a selection is added
     */
    void textSelectionViewAdded(ElementSelectionViewInfo ivi);

    /**
     * Event indicating that a text selection view has been updated.
     *
     * @param ivi the view info for which a selection is updated
     */
    void textSelectionViewUpdated(ElementSelectionViewInfo ivi);

    /**
     * Event indicating that a text selection view has been removed.
     *
     * @param viewId the id of the view whose selection is removed
     */
    void textSelectionViewRemoved(int viewId);

    /**
     * Event indicating that all current selection views have been removed.
     */
    void textSelectionViewsRemoved();

    /**
     * Called when a text selection has been removed because some relevant view elements have
     * been deleted.
     *
     * @param viewId the id of the affected view
     */
    void textSelectionRemoved(int viewId);
}
