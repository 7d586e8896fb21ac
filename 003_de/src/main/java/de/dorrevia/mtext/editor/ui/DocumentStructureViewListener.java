package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.Element;

import java.util.EventListener;

/**
 * Listener for the document structure view. Because it extends EventListener, instances fit the
 * standard listener lists. The source and event parameters are typed Object, so implementations
 * must cast them to the sender's types. LocationChangeSource tells mouse and keyboard changes by
 * the user apart from internal ones. Implementations that change the location themselves should
 * check it before reacting to a change.
 */
interface DocumentStructureViewListener extends EventListener {

    /**
     * Enumeration indicating the event source resulting in a change of the current
     * document location.
     */
    enum LocationChangeSource {
        /*
         * User has done mouse selection
         */
        userMouse,

        /*
         * User has done keyboard selection
         */
        userKeyboard,

        /*
         * Changed by the program without user intervention.
         */
        internal
    }

    /**
     * Is called after the current navigation position (location) of a document that is
     * displayed in the structure view has been changed.
     *
     * @param source the view that sent the event
     * @param document the document whose navigation position has changed
     * @param location the element of the navigation position
     * @param textPosition the text position of the navigation position
     * @param locationList a list of locations in the document
     * @param locationChangeSource whether the change has been done by the user or
     * internally
     */
    void locationChanged(Object source, Document document, Element location,
            int textPosition, Element[] locationList, LocationChangeSource locationChangeSource);

    /**
     * Is called when an element in the document tree has been double clicked.
     *
     * @param event the event
     * @param document the document to which the tree element belongs
     * @param element the double clicked element
     * @param clickedCount the value of the click count
     */
    void doubleclick(Object event, Document document, Element element, int clickedCount);

    /**
     * Is called when an element in the document tree has been clicked.
     *
     * @param event the event
     * @param document the document to which the tree element belongs
     * @param element the clicked element
     * @param clickedCount the value of the click count
     */
    void click(Object event, Document document, Element element, int clickedCount);

    /**
     * Is called when the tree model for the document has been updated.
     *
     * @param source the tree that sent the event
     * @param document the document whose tree model has been updated
     */
    void treeModelUpdated(Object source, Document document);

    /**
     * Is called when an action has been performed.
     *
     * @param source the view that sent the event
     * @param action the action
     * @param actionData data according to description of the action
     */
    void performAction(Object source, EditorAction action, Object actionData);
}
