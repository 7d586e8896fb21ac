/*
 * Designer tree object for a field input-area contribution that falls back to its name for an
 * identifier and never takes children.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.FieldModel;

public class FieldObject extends AbstractInputAreaContributionObject<FieldModel>
{
    public FieldObject(FieldModel element, AbstractObject parent, ContentDesigner editor)
    {
        super(element, parent, editor);
    }
    
    @Override
    protected String getId()
    {
        // When the inherited id is empty per Utils.isEmpty, the element's name is used, so a field
        // named "amount" with no id reports "amount".
        String id = super.getId();
        if (Utils.isEmpty(id))
        {
            id = getName();
        }
        return id;
    }

    public String getName()
    {
        return getElement().getName();
    }
    
    @Override
    public boolean canAcceptChild(AbstractObject child)
    {
        return false;
    }
}
