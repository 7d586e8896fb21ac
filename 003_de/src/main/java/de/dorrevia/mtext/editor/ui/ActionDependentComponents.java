package de.dorrevia.mtext.editor.ui;

/**
 * Enumeration class for different dependency groups. This enumeration is 
 * used by the action classes in order to determine, which ui components should
 * be enabled or disabled for them.
 */
public class ActionDependentComponents {

    /**
     * The identifier.
     */
    private final int mIdent;

    /**
     * The visual name.
     */
    private final String mName;
    
    /**
     * Creates a new enumeration value
     * 
     * @param ident  unique Id representing this condition
     * @param name   the visual name of this value
     */
    ActionDependentComponents(final int ident, final String name) {
        // The constructor is package-private, so the four constants below are the values meant for
        // outside code. Equality and hash depend only on the ident, so idents must stay distinct.
        mIdent = ident;
        mName = name;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return mName;
    }
    
    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // The hash is the ident itself, consistent with equals. For example, MENUS hashes to 3.
        return mIdent;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean equals(final Object o) {
        // Uses instanceof, so a subclass instance with the same ident compares equal. This differs
        // from AbstractUIAction, which demands the exact class.
        if (o instanceof ActionDependentComponents) {
            if (((ActionDependentComponents) o).mIdent == mIdent) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Returns the name/visual representation of this enumeration value.
     * @return the representation as string
     */
    public String getName() {
        return mName;
    }
    
    /**
     * Returns the unique identifier of this enumeration entry.
     * @return the identifier of ths object
     */
    public int getIdent() {
        return mIdent;
    }
    
    /**
     * All components should be enabled/disabled according to the constraints.
     */
    public static final ActionDependentComponents ALL = new ActionDependentComponents(1, "All");
    
    /**
     * Only tool buttons should be enabled/disabled.
     */
    public static final ActionDependentComponents TOOLBUTTONS = new ActionDependentComponents(2, "Toolbuttons");
    
    /**
     * Only menus should be enabled/disabled.
     */
    public static final ActionDependentComponents MENUS = new ActionDependentComponents(3, "Menus");
    
    /**
     * Only popup menus should be enabled/disabled.
     */
    public static final ActionDependentComponents POPUPS = new ActionDependentComponents(4, "Popups");
}
