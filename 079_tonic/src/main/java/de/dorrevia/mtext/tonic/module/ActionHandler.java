package de.dorrevia.mtext.tonic.module;

/**
 * C is the enum of codes this handler accepts. Actions and shortcuts are keyed by it.
 */
public interface ActionHandler<C extends Enum> {

    /**
     * Called to execute an action by invoking the action handler.
     *
     * @param action the action to execute
     */
    void performAction(Action<C> action);

    /**
     * Called to set a shortcut for an action of this action handler.
     *
     * @param actionCode the action code
     * @param parameter the action parameter
     * @param shortcut the shortcut
     */
    void setActionShortcut(C actionCode, Object parameter, Shortcut shortcut);
}
