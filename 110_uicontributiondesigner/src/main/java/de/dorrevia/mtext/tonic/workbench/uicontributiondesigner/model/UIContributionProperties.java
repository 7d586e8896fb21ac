/*
 * Describes a single UI contribution model: it has no scalar properties and two child lists, one
 * for guide contributions and one for input area contributions. getChildProperty puts a
 * GuideContributionModel in the guide list and an InputAreaContributionModel in the input area
 * list. It returns null for any other model.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.workbench.core.property.AbstractProperties;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.List;

public class UIContributionProperties extends AbstractProperties
{
    public static final String IDENT = "UIContributionGroup";

    public static final Property<List<GuideContributionModel>> GUIDECONTRIBUTIONS = new Property("GuideContributions", List.class);
    public static final Property<List<InputAreaContributionModel>> INPUTAREACONTRIBUTIONS = new Property("InputAreaContributions", List.class);

    private static final Property[] PROPERTY_NAMES = {};

    public Property[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    /**
     * The guide list comes first, then input areas, and getChildrenPropertyNames returns them in
     * this order.
     */
    private static final Property[] CHILDREN_PROPERTY_NAMES = { GUIDECONTRIBUTIONS, INPUTAREACONTRIBUTIONS };

    public Property[] getChildrenPropertyNames()
    {
        return CHILDREN_PROPERTY_NAMES;
    }

    public static void copyProperties(UIContribution source, BasicModel target)
    {

    }

    public Property getChildProperty(BasicModel child)
    {
        if (child instanceof GuideContributionModel)
            return GUIDECONTRIBUTIONS;
        if (child instanceof InputAreaContributionModel)
            return INPUTAREACONTRIBUTIONS;
        return null;
    }

}
