package de.dorrevia.mtext.tonic.module;

/**
 * An action controller provides the functionality of a module and its action UI trigger
 *
 */
public interface ModuleController<E> {

    /**
     * Returns the action handler for this module controller
     */
    public ActionHandler<ActionCode> getActionHandler();

    /**
     * Add a listener for controller events to get informed about the controller state changes
     */
    public HandlerRegistration addControllerEventListener(E eventListener);
}
