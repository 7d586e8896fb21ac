/*
 * Translates between the localized state names shown in the content hub view and the State enum,
 * using the twelve message keys below for both directions. getState looks up each key's
 * translation and compares it with the given text, returning the first match, so if two keys
 * translate to the same text the earlier check wins. getString picks the key by switching on the
 * State. Text that matches no translation maps to null, and a State without a case maps to an
 * empty string.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.contenthubsupport.gwtcompatible.State;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

/**
 * Converts content-hub states defined in message-files into unique ones.
 */
public class ContentHubViewStateConverter
{
    // message keys of the translated state names
    private static final String STATE_ACTIVE = "ContentHubView.overlay_state_active";
    private static final String STATE_ACTIVE_CHECKOUT = "ContentHubView.overlay_state_active_checkout";
    private static final String STATE_ACTIVE_RESTORED = "ContentHubView.overlay_state_active_restored";
    private static final String STATE_DELETED = "ContentHubView.overlay_state_deleted";
    private static final String STATE_PUBLISH_REQUESTED = "ContentHubView.overlay_state_publish_requested";
    private static final String STATE_PUBLISH_PROCESSING = "ContentHubView.overlay_state_publish_processing";
    private static final String STATE_PUBLISH_STAGED = "ContentHubView.overlay_state_publish_staged";
    private static final String STATE_PUBLISH_COMMITED = "ContentHubView.overlay_state_publish_commited";
    private static final String STATE_CONFLICT_PUBLISH = "ContentHubView.overlay_state_conflict_publish";
    private static final String STATE_CONFLICT_UNLOCK = "ContentHubView.overlay_state_conflict_unlock";
    private static final String STATE_BLOCKED_PUBLISH = "ContentHubView.overlay_state_blocked_publish";
    private static final String STATE_BLOCKED_UNLOCK = "ContentHubView.overlay_state_blocked_unlock";
    
    
    /**
     * Private so that the class, which offers only static methods, is never instantiated.
     */
    private ContentHubViewStateConverter()
    {
        // no instance
    }
    
    /**
     * Converts the state string defined in the translated message-file to a unique {@link State}.
     * 
     * @param state A state translated into a readable string.
     * @return The corresponding state identifier.
     */
    public static State getState(String state)
    {
        // The translation is looked up again on every call and sits on the left of equals, so a
        // null argument simply fails every check and falls through to null. For example, text
        // equal to the translation of STATE_DELETED fails the first three checks and returns
        // State.DELETED at the fourth.
        if (Messages.getString(STATE_ACTIVE).equals(state))
        {
            return State.ACTIVE;
        }
        if (Messages.getString(STATE_ACTIVE_CHECKOUT).equals(state))
        {
            return State.ACTIVE_CHECKOUT;
        }
        if (Messages.getString(STATE_ACTIVE_RESTORED).equals(state))
        {
            return State.ACTIVE_RESTORED;
        }
        if (Messages.getString(STATE_DELETED).equals(state))
        {
            return State.DELETED;
        }
        if (Messages.getString(STATE_PUBLISH_REQUESTED).equals(state))
        {
            return State.PUBLISH_REQUESTED;
        }
        if (Messages.getString(STATE_PUBLISH_PROCESSING).equals(state))
        {
            return State.PUBLISH_PROCESSING;
        }
        if (Messages.getString(STATE_PUBLISH_STAGED).equals(state))
        {
            return State.PUBLISH_STAGED;
        }
        if (Messages.getString(STATE_PUBLISH_COMMITED).equals(state))
        {
            return State.PUBLISH_COMMITED;
        }
        if (Messages.getString(STATE_CONFLICT_PUBLISH).equals(state))
        {
            return State.CONFLICT_PUBLISH;
        }
        if (Messages.getString(STATE_CONFLICT_UNLOCK).equals(state))
        {
            return State.CONFLICT_UNLOCK;
        }
        if (Messages.getString(STATE_BLOCKED_PUBLISH).equals(state))
        {
            return State.BLOCKED_PUBLISH;
        }
        if (Messages.getString(STATE_BLOCKED_UNLOCK).equals(state))
        {
            return State.BLOCKED_UNLOCK;
        }
        
        // Reached for null, for text in a language other than the current translations, or for any
        // text matching none of the twelve names.
        return null;
    }
    
    /**
     * Gets the state as a readable text.
     * 
     * @param state The state of the content.
     * @return The translated state or an empty string.
     */
    public static String getString(State state)
    {
        // Declared final, so the compiler ensures that every case, including default, assigns it
        // exactly once before the return.
        final String nameOfState;
        
        // Switching on a null State throws a NullPointerException before any case is reached, so
        // callers must pass a non-null value.
        switch (state)
        {
        case ACTIVE:
        {
            nameOfState = Messages.getString(STATE_ACTIVE);
            break;
        }
        case DELETED:
        {
            nameOfState = Messages.getString(STATE_DELETED);
            break;
        }
        case PUBLISH_REQUESTED:
        {
            nameOfState = Messages.getString(STATE_PUBLISH_REQUESTED);
            break;
        }
        case PUBLISH_PROCESSING:
        {
            nameOfState = Messages.getString(STATE_PUBLISH_PROCESSING);
            break;
        }
        case PUBLISH_STAGED:
        {
            nameOfState = Messages.getString(STATE_PUBLISH_STAGED);
            break;
        }
        case PUBLISH_COMMITED:
        {
            nameOfState = Messages.getString(STATE_PUBLISH_COMMITED);
            break;
        }
        case CONFLICT_PUBLISH:
        {
            nameOfState = Messages.getString(STATE_CONFLICT_PUBLISH);
            break;
        }
        case ACTIVE_CHECKOUT:
        {
            nameOfState = Messages.getString(STATE_ACTIVE_CHECKOUT);
            break;
        }
        case ACTIVE_RESTORED:
        {
            nameOfState = Messages.getString(STATE_ACTIVE_RESTORED);
            break;
        }
        case BLOCKED_PUBLISH:
        {
            nameOfState = Messages.getString(STATE_BLOCKED_PUBLISH);
            break;
        }
        case CONFLICT_UNLOCK:
        {
            nameOfState = Messages.getString(STATE_CONFLICT_UNLOCK);
            break;
        }
        case BLOCKED_UNLOCK:
        {
            nameOfState = Messages.getString(STATE_BLOCKED_UNLOCK);
            break;
        }
        // Any State constant without a case above yields an empty string rather than null, unlike
        // the reverse lookup in getState.
        default:
        {
            nameOfState = "";
            break;
        }
        }
        
        return nameOfState;
    }
}
