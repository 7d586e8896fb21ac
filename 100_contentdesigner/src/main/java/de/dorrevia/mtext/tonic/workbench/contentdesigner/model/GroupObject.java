/*
 * Designer tree object for a group input-area contribution, which can hold further contributions.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GroupModel;

public class GroupObject extends AbstractInputAreaContributionObject<GroupModel>
{
    public GroupObject(GroupModel element, AbstractObject parent, ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    @Override
    public boolean canAcceptChild(AbstractObject child)
    {
        // Any input-area contribution is accepted, so a group can hold FieldObjects and nested
        // groups; anything else, including null, is refused.
        return (child instanceof AbstractInputAreaContributionObject);
    }
}
