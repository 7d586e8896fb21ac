package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;

import java.util.List;

/**
 * A toolbar.
 */
public class Toolbar extends UIElementContainer<Action> {

    /**
     * Creates new toolbar.
     *
     * @param parent the parent to be set
     */
    public Toolbar(UIElementContainer parent) {
        this(parent, null);
    }

    /**
     * Creates new toolbar.
     *
     * @param parent the parent to be set
     * @param title the toolbar title
     */
    public Toolbar(UIElementContainer parent, String title) {
        super(parent);
        // A null title is stored as is.
        setProperty(TITLE, title);
    }

    /**
     * Creates new toolbar.
     *
     * @param children the children
     * @param optional if this element may be optional when deserializing
     * @param name the name of the node
     */
    public Toolbar(List children, Boolean optional, String name) {
        super(children, optional, name);
    }

    @Override
    public String getLocalizationKey() {
        // The element name serves directly as the localization key.
        return getName();
    }

    private PropertyChangeListener mPropertyChangeListener;

    /**
     * Created once and shared, so every item added after a right-aligned separator receives the
     * same listener instance.
     */
    private PropertyChangeListener getPropertyChangeListener() {
        if (mPropertyChangeListener == null) {
            mPropertyChangeListener = new PropertyChangeListener() {

                @Override
                public <T> void propertyChange(UIElement action, Property<T> property, T oldValue, T newValue) {
                    // Only visibility changes can change separator visibility.
                    if (VISIBLE.equals(property)) {
                        recomputeSeparatorVisibility();
                    }
                }
            };
        }
        return mPropertyChangeListener;
    }

    /**
     * A right-aligned separator is shown only if some visible action follows it before the next
     * right-aligned separator or the end. Example: [sep, hidden A, sep, B] hides the first
     * separator and shows the second.
     */
    private void recomputeSeparatorVisibility() {
        Action lastSep = null;
        boolean visible = false;
        for (Action action : this) {
            if (isRightAlignedSeparator(action)) {
                if (lastSep != null) {
                    lastSep.setProperty(VISIBLE, visible);
                }
                lastSep = action;
                visible = false;
            } else if (action.isVisible()) {
                 visible = true;
            }
        }
        if (lastSep != null) {
            lastSep.setProperty(VISIBLE, visible);
        }
    }

    /**
     * Items added before the first right-aligned separator get no listener. Their visibility never
     * affects any separator.
     */
    private boolean mHasRightAlignSeparator;

    @Override
    public void add(Action item) {
        // Adding first lets the recomputation see the new item.
        super.add(item);
        if (mHasRightAlignSeparator) {
            item.addPropertyChangeListener(getPropertyChangeListener());
            recomputeSeparatorVisibility();
        }
        // The flag is set after the listener step, so the first right-aligned separator itself
        // gets no listener.
        if (isRightAlignedSeparator(item)) {
            mHasRightAlignSeparator = true;
        }
    }

    protected boolean isRightAlignedSeparator(Action item) {
        // Comparing from the constant side keeps a null parameter from causing an exception.
        return AbstractAction.Role.SEPARATOR.equals(item.getRole())
                && Align.RIGHT.equals(item.getProperty(Action.PARAMETER));
    }

    /**
     * @return if the toolbar needs a custom layout (contains special action button).
     */
    public boolean providesCustomLayout() {
        for (Action action : this) {
            if (action.getRole() == AbstractAction.Role.BORDER_EDITOR
                    || action.getRole() == AbstractAction.Role.TABLE_HEADER_MENU) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return if the toolbar contains a button item with text
     */
    public boolean hasButtonItem() {
        for (Action action : this) {
            AbstractAction.Role role = action.getRole();
            if (role == AbstractAction.Role.BUTTON || role == AbstractAction.Role.TOGGLE
                    || role == AbstractAction.Role.DROPDOWN_BUTTON)
                return true;
        }
        return false;
    }

    /**
     * @return if the toolbar is the language toolbar
     */
    public boolean isLanguageToolbar() {
        for (Action action : this) {
            if (action.getActionCode().equals(ActionCode.CHANGE_LANGUAGE)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRightAlignedToolbar() {
        // This class always returns false.
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Action> getChildren() {
        return _getChildren();
    }
}
