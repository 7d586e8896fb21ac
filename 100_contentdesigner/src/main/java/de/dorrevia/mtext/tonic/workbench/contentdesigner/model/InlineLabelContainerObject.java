/*
 * Designer tree object for an inline label container that provides its style class and property
 * descriptors, refuses extraction to a model and widens child acceptance to container children.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public class InlineLabelContainerObject extends NonLeafContentElementObject<InlineLabelContainer>
{
    public InlineLabelContainerObject(InlineLabelContainer element, AbstractObject parent,
            ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    @Override
    public Class<? extends Style> getStyleClass()
    {
        return InlineLabelContainerStyle.class;
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
        return PropertyDescriptors.InlineLabelContainerPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public boolean canExtractToModel()
    {
        return false;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child)
    {
        // Any child whose element is a ContainerChild is accepted outright; other children fall
        // back to the non-leaf rule, so this only adds allowed kinds and never removes one. The
        // child must be non-null, because its element is read first.
        if (child.getElement() instanceof ContainerChild)
            return true;
        else
            return super.canAcceptChild(child);
    }

}
