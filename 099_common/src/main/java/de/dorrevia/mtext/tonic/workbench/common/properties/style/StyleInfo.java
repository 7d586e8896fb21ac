package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleParent;

/**
 * Contains information about a style.
 *
 */
public class StyleInfo {
    /**
     * Set only in the constructor and never changed afterwards.
     */
    private StyleParent mStyleParent;
    private AbstractElement mElement;
    private Style mRootParentStyle;

    /**
     * Arguments are stored as given without null checks. InfoProvider.canBeEdited needs a non-null
     * element.
     */
    public StyleInfo(StyleParent styleParent, AbstractElement element, Style styleRootParent) {
        mStyleParent = styleParent;
        mElement = element;
        mRootParentStyle = styleRootParent;
    }

    /**
     * Returns the parent style.
     *
     * @return The parent style.
     */
    public StyleParent getStyleParent() {
        return mStyleParent;
    }

    /**
     * Returns the element of the style.
     *
     * @return The element of the style.
     */
    public AbstractElement getElement() {
        return mElement;
    }

    /**
     * Returns the root style.
     *
     * @return The root style.
     */
    public Style getRootParentStyle() {
        return mRootParentStyle;
    }
}
