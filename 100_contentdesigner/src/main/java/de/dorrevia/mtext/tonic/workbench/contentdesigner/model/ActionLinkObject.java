/*
 * Structure tree node for an ActionLinkModel; it adds no behaviour of its own and takes all of it
 * from AbstractGuideAreaContributionObject.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ActionLinkModel;

/**
 * The action link object is wrapper for <b>ActionLinkModel</b>
 */
public class ActionLinkObject extends AbstractGuideAreaContributionObject<ActionLinkModel> {

    public ActionLinkObject(ActionLinkModel element, AbstractObject parent, ContentDesigner editor) {
        super(element, parent, editor);
    }

}
