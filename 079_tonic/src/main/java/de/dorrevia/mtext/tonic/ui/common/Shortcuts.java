package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.module.Action;

import java.util.List;

/**
 * Keyboard shortcuts.
 */
public class Shortcuts extends UIElementContainer<Action> {

    /**
     * Creates new shortcuts.
     */
    public Shortcuts() {
        super();
    }

    /**
     * Creates new shortcuts.
     *
     * @param children the children
     * @param optional if this element may be optional when deserializing
     * @param name the name of the node
     */
    public Shortcuts(List children, Boolean optional, String name) {
        super(children, optional, name);
    }

    /**
     * Creates a string in JSON array format listing all global keyboard shortcuts.
     *
     * @return a string in JSON array format
     */
    public String getGlobalShortcutsArrayString() {
        // Example: two global actions with key strings x and y give ["x","y"]. Non-global actions
        // are left out.
        StringBuilder builder = new StringBuilder("[");
        getChildren().stream().filter(action -> action.isGlobal()).forEach(action -> {
                builder.append("\"");
                // The key code string is inserted between quotes exactly as returned.
                builder.append(action.getShortcut().toKeyCodeString());
                builder.append("\",");
            });
        int length = builder.length();
        // If there are no global actions, only "[" is present. The method then returns null, not
        // "[]".
        if (length <= 1)
            return null;
        // Removes the trailing comma left by the last entry.
        builder.delete(length - 1, length);
        builder.append(']');
        return builder.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Action> getChildren() {
        return _getChildren();
    }
}
