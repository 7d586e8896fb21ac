package de.dorrevia.mtext.tonic.ui.common;

import java.util.List;

/**
 * The toolbars container.
 */
public class Toolbars extends UIElementContainer<Toolbar> {

    /**
     * Creates new toolbars.
     */
    public Toolbars() {
        super();
    }

    /**
     * Creates new toolbars.
     *
     * @param parent the parent to be set
     */
    public Toolbars(UIElementContainer parent) {
        super(parent);
    }

    /**
     * Creates new toolbars.
     *
     * @param children the children
     * @param optional if this element may be optional when deserializing
     * @param name the name of the node
     * @param buttonStyle the button style
     */
    public Toolbars(List children, Boolean optional, String name, Enum buttonStyle) {
        super(children, optional, name);
        // The style comes from deserialization and may be null.
        setButtonStyle(buttonStyle);
    }

    /**
     * The button style.
     */
    public static final Property<Enum> BUTTON_STYLE = new Property<>("BUTTON_STYLE");

    /**
     * Any Enum is accepted, but getButtonStyle casts to ButtonStyle, so only ButtonStyle values or
     * null may be stored.
     */
    public void setButtonStyle(Enum value) {
        setProperty(BUTTON_STYLE, value);
    }

    /**
     * @return the button style
     */
    public ButtonStyle getButtonStyle() {
        return (ButtonStyle)getProperty(BUTTON_STYLE);
    }

    @Override
    public List<Toolbar> getChildren() {
        return _getChildren();
    }

}
