/*
 * Base class for tree objects whose element can sit inside a part selector. It answers the
 * selection-membership and selector-default properties and passes every other id on to
 * AbstractPartObject. The selector default goes to and from the property sheet as an index into
 * PartSelectorDefault.values(), not as the enum itself.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorDefault;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PartSelectorChildSelectionMembershipPropertySource;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public abstract class PartSelectorChildObject<E extends PartSelectorChild> extends AbstractPartObject<E>
{
	public PartSelectorChildObject(final E element, final AbstractObject parent, final ContentDesigner editor)
	{
		super(element, parent, editor);
	}

	@Override
	public Object getPropertyValue(final Object propertyId)
	{
    	if (PropertyDescriptors.PART_SELECTOR_CHILD_SELECTION_MEMBERSHIP_PROPERTY.equals(propertyId))
    	{
    		return new PartSelectorChildSelectionMembershipPropertySource(this);
    	}	
    	else if (PropertyDescriptors.PART_SELECTOR_DEFAULT_PROPERTY.equals(propertyId))
    	{
    		final PartSelectorDefault selectorDefault = ((PartSelectorChild)this.getElement()).getSelectorDefault();
    		
    		// A missing default is shown as the ordinal of FALSE, so the property sheet always
    		// gets a valid index.
    		return selectorDefault != null ? selectorDefault.ordinal() : PartSelectorDefault.FALSE.ordinal();
    	}    	
    	else
    	{
    		return super.getPropertyValue(propertyId);
    	}
    }
    
	@Override
	public void applyPropertyValue(final Object id, final Object value)
	{
		if (PropertyDescriptors.PART_SELECTOR_DEFAULT_PROPERTY.equals(id))
		{			
			// The value must be an Integer. An index of -1 means nothing was chosen and leaves the
			// model unchanged. Any other index is mapped through PartSelectorDefault.values(), so
			// it must be within that array.
			final int index = ((Integer)value);
			
			if (index != -1)
			{
				final PartSelectorDefault selectorDefault = PartSelectorDefault.values()[index];
				
				this.changePropertyValue(((PartSelectorChild)this.getElement()).setSelectorDefault(selectorDefault));
			}
		}
		else
		{
			super.applyPropertyValue(id, value);	
		}
	}
	
	public boolean isMandatory()
	{
		// This reads the mandatory flag straight from the wrapped element without caching it.
		return ((PartSelectorChild)this.getElement()).isMandatory();
	}
}
