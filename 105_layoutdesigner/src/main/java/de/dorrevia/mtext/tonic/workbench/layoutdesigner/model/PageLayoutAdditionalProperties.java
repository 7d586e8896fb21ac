/*
 * Describes one extra page-layout property, a string-valued background image, with no child
 * properties. PageLayoutModel appends it to its inherited property names and fires a properties
 * change when it is set.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.tonic.workbench.core.property.AbstractProperties;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

public class PageLayoutAdditionalProperties extends AbstractProperties {

    public static final Property<String> BACKGROUND_IMAGE = new Property<String>("BackgroundImage", String.class);

    private static final Property[] PROPERTY_NAMES = { BACKGROUND_IMAGE };

    @Override
    public Property[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    private static final Property[] CHILDREN_PROPERTY_NAMES = new Property[0];

    @Override
    public Property getChildProperty(BasicModel child) {
        // No child maps to a property here, since the children list is empty.
        return null;
    }

    @Override
    public Property[] getChildrenPropertyNames() {
        return CHILDREN_PROPERTY_NAMES;
    }

}
