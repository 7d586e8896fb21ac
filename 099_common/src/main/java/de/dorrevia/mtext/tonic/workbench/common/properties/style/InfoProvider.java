package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.Style;

/**
 * Used to provide information about a style.
 *
 */
public abstract class InfoProvider {

    /**
     * Used to get the style information.
     *
     * @param style The style to retrieve the information for.
     * @return The information.
     */
    public abstract StyleInfo getStyleInfo(Style<?> style);

    /**
     * Returns, if the properties of the style can be edited.
     *
     * @param style The style.
     * @return The result.
     */
    public boolean canBeEdited(Style<?> style) {
        // The info and its element must be non-null, or this throws NullPointerException; whether
        // editing is allowed is left to the element and the user roles of the current context.
        StyleInfo styleInfo = getStyleInfo(style);
        AbstractElement styleElement = styleInfo.getElement();
        return styleElement.canBeEdited(UserRolesContext.getUserRolesFromContext());
    }
}
