package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.List;

/**
 * The model for the configuration property pages.
 */
public class PropertyPages extends UIElementContainer<PropertyArea> {

    /**
     * Creates new property pages.
     */
    public PropertyPages() {
        super();
    }

    /**
     * Creates new property pages.
     *
     * @param children the children
     * @param optional if this element may be optional when deserializing
     * @param name the name of the node
     * @param visibility the visibility
     */
    public PropertyPages(List children, Boolean optional, String name, Boolean visibility) {
        super(children, optional, name);
        // The visibility is stored as given, including null.
        setProperty(VISIBLE, visibility);
    }

    /**
     * @return if the property pages are visible
     */
    @Attribute
    public Boolean getVisible() {
        return isVisible();
    }

    /**
     * Retrieves a property area.
     *
     * @param category the property area category to be retrieved
     * @return a property area or null, if not found
     */
    public PropertyArea getPropertyArea(PropertyAreaCategory category) {
        // Returns the first area whose category matches by reference. The cast assumes that every
        // child is a PropertyArea.
        for (UIElement area : getChildren()) {
            if (((PropertyArea)area).getCategory() == category)
                return (PropertyArea)area;
        }
        return null;
    }

    @Override
    public List<PropertyArea> getChildren() {
        return _getChildren();
    }
}
