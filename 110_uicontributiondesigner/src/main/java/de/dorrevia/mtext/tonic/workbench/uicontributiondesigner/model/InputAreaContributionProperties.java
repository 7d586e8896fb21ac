/*
 * Defines the property keys shared by every input area element in the designer, fields and groups
 * alike, and copies their values from a DOM element into a model. The model factory calls
 * copyProperties after the field or group specific copy, so these four common values are written
 * last.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.ui.InputAreaContribution;
import de.dorrevia.mtext.tonic.workbench.core.property.AbstractProperties;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

public class InputAreaContributionProperties extends AbstractProperties
{
    public static final String IDENT = "InputAreaContributionGroup";

    public static final Property<Localizable> TITLE = new Property<>("Title", Localizable.class);
    public static final Property<Localizable> HINT = new Property<>("Hint", Localizable.class);
    public static final Property<String> PARENTID = new Property<>("parentId", String.class);
    public static final Property<String> VISIBLEIF = new Property<>("VisibleIf", String.class);

    /**
     * Only scalar properties are listed. Input areas declare no child lists here, so
     * CHILDREN_PROPERTY_NAMES is empty and getChildProperty returns null for any child.
     */
    private static final Property[] PROPERTY_NAMES = { TITLE, HINT, PARENTID, VISIBLEIF };

    public Property[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    private static final Property[] CHILDREN_PROPERTY_NAMES = {};

    public Property[] getChildrenPropertyNames()
    {
        return CHILDREN_PROPERTY_NAMES;
    }

    public static void copyProperties(InputAreaContribution source, BasicModel target)
    {
        target.set(TITLE, source.getTitle());
        target.set(HINT, source.getHint());
        target.set(PARENTID, source.getParentId());
        target.set(VISIBLEIF, source.getVisibleIf());
    }

    public Property getChildProperty(BasicModel child)
    {
        return null;
    }

}
