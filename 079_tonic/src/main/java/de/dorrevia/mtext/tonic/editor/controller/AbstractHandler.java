package de.dorrevia.mtext.tonic.editor.controller;

/**
 * Base for handlers sharing one controller, fixed when the handler is created.
 */
abstract class AbstractHandler {

    private final Controller mController;

    /**
     * Create new instance.
     * @param controller controller
     */
    AbstractHandler(Controller controller) {
        this.mController = controller;
    }

    /**
     * Get the controller.
     * @return controller
     */
    public Controller getController() {
        return mController;
    }
}
