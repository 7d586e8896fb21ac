package de.dorrevia.mtext.tonic.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.sencha.gxt.core.client.dom.XDOM;

/**
 * Controls the loading panel (or progress panel).
 */
public class LoadingPanel {

    /**
     * Use static methods to control the loading panel.
     */
    private LoadingPanel() {
    }

    /**
     * Updates the loading panel, which can be shown or hidden.
     * 
     * @param visible true to show the loading or progress panel (which puts the panel into the foreground), false to hide it (so it is in the
     *        background again).
     * @param message if not null this message will be displayed.
     */
    public static void updateLoadingPanel(boolean visible, String message) {
        // The overlay is looked up by id on every call; without an element "loadingOverlay" on the
        // page, the whole call does nothing.
        Element loadingElement = DOM.getElementById("loadingOverlay");
        if (loadingElement != null) {
            loadingElement.getStyle().setVisibility(visible ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
            // The z-index is raised only when showing, so the overlay ends up above windows opened
            // since it was last shown.
            if (visible) {
                // put in foreground
                loadingElement.getStyle().setZIndex(XDOM.getTopZIndex());
            }
            // flag the overlay to stay open
            loadingElement.setPropertyBoolean("leaveOpen", true);
            // display optional message
            if (message != null) {
                // A non-null message requires an element with id "loadingLabel" on the page.
                DOM.getElementById("loadingLabel").setInnerText(message);
            }
        }
    }

    /**
     * Leaves the current label text unchanged.
     */
    public static void hideLoadingPanel() {
        updateLoadingPanel(false, null);
    }

    public static boolean isVisible() {
        final Element loadingElement = DOM.getElementById("loadingOverlay");
        // Anything other than an explicit "hidden" counts as visible, including an unset
        // visibility style.
        return loadingElement != null && !Style.Visibility.HIDDEN.getCssName().equalsIgnoreCase(loadingElement.getStyle().getVisibility());
    }
}
