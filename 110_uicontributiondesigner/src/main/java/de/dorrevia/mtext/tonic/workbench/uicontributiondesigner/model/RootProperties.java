/*
 * Describes the root model: it has no scalar properties and a single child list,
 * UICONTRIBUTIONROOTS, for the UIContributionModel of each part. getChildProperty maps a
 * UIContributionModel child to that list and returns null for any other model, so no other model
 * type has a slot directly under the root.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.workbench.core.property.AbstractProperties;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.List;

public class RootProperties extends AbstractProperties
{
    public static final Property<List<UIContributionModel>> UICONTRIBUTIONROOTS = new Property("UIContributionRoots", List.class);

    private static final Property[] PROPERTY_NAMES = { };

    public Property[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    private static final Property[] CHILDREN_PROPERTY_NAMES = { UICONTRIBUTIONROOTS };

    public Property[] getChildrenPropertyNames()
    {
        return CHILDREN_PROPERTY_NAMES;
    }

    public Property getChildProperty(BasicModel child)
    {
        if (child instanceof UIContributionModel)
            return UICONTRIBUTIONROOTS;
        return null;
    }
    
}
