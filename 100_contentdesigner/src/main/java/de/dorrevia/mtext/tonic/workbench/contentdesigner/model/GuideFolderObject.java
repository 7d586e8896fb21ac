/*
 * Designer tree object for a guide folder contribution; it only passes its model, parent and
 * editor to the guide-area base and adds no behaviour.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideFolderModel;

public class GuideFolderObject extends AbstractGuideAreaContributionObject<GuideFolderModel>
{

    public GuideFolderObject(GuideFolderModel element, AbstractObject parent, ContentDesigner editor)
    {
        super(element, parent, editor);
    }

}
