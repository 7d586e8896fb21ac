/*
 * Wraps a static container element as a node in the content designer tree and supplies its
 * container property descriptors and StaticContainerStyle as its style class. The displayed id
 * falls back to the region reference of the container's style when the inherited id is empty. Any
 * child whose element is a ContainerChild is accepted before the parent class's acceptance rule is
 * consulted.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public class StaticContainerObject extends NonLeafContentElementObject<StaticContainer>
{
    public StaticContainerObject(StaticContainer element, AbstractObject parent, ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    @Override
    protected String getDisplayId()
    {
        // A non-empty inherited id is used as is. Only an empty id on an element that has a style
        // falls back to the style's region reference, so a container with neither shows the
        // inherited value unchanged.
        String id = super.getDisplayId();
        if (Utils.isEmpty(id) && mElement.getStyle() != null)
        {
            // The cast relies on the style being a StaticContainerStyle, the same class
            // getStyleClass reports below.
            id = ((StaticContainerStyle) mElement.getStyle()).getRegionRef();
        }
        return id;
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
	return PropertyDescriptors.ContainerPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public Class<? extends Style> getStyleClass()
    {
	return StaticContainerStyle.class;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child)
    {
	// ContainerChild elements are accepted outright, and every other child falls through to the
	// inherited check.
	if (child.getElement() instanceof ContainerChild)
	{
	    return true;
	}

	return super.canAcceptChild(child);
    }
}
