/*
 * Top node of the designer model tree. It holds the UI contribution models and the designer
 * context, which UIContributionModel.getName uses to find the current file.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionDesignerContext;

public class RootModel extends BasicModel
{
    private final UIContributionDesignerContext mContext;

    public RootModel(UIContributionDesignerContext context)
    {
        super(new RootProperties());

        this.mContext = context;
    }

    public UIContributionDesignerContext getContext()
    {
        return mContext;
    }

}
