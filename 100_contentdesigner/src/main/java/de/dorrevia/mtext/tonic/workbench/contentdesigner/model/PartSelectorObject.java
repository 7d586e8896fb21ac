/*
 * Adapts a PartSelector for the content designer's structure tree and property sheet. Its label
 * starts with the localized part-selector word, followed by the element's title in the editor's
 * current language. It handles the title, selection, constraint and optional properties and passes
 * every other id to PartSelectorChildObject, which covers the case where this selector is itself
 * nested in another selector. The constraint is exchanged as an index into
 * PartSelectorConstraint.values(), like the selector default in the superclass.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorConstraint;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PartSelectorSelectionPropertySource;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.insertmenu.InsertMenuProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.insertmenu.InsertMenuProviderRegistry;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.RGB;

public class PartSelectorObject extends PartSelectorChildObject<PartSelector>
{
    static
    {
        final ColorRegistry colorRegistry = JFaceResources.getColorRegistry();		
		
        // The key is built from PartObject's name, not this class, so tree labels of parts and of
        // selectors share one name colour. PartObject puts the same RGB, so load order does not
        // matter.
        colorRegistry.put(PartObject.class.getSimpleName() + ".NameColor", new RGB(227, 0, 24)); //$NON-NLS-1$
    }	
	
	public PartSelectorObject(final PartSelector element, final AbstractObject parent, final ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    @Override
    public UIContributionModel getUIContributionModel()
    {
    	// Unlike PartObject, this never looks at its children and always reports no UI
    	// contribution model.
    	return null;
    }
	
    @Override
    protected StyledString prepareLabel(final boolean expanded, final StyledString result, final boolean indent)
    {    	
    	result.append(Messages.getString("AbstractPartObject.PartSelector"), this.getNameStyle()); //$NON-NLS-1$
    	
    	// The title is looked up for the language the editor is currently showing. When there is
    	// none, or it is empty, only the selector word appears. Example: with the title
    	// "Greeting", the label becomes the selector word followed by "Greeting" in quotes.
    	final PartSelectorChild.PartSelectorChildTitle titleForPartSelector = mElement.getTitleForPartSelector(mEditor.getLanguage());
		String title = titleForPartSelector == null ? "" : titleForPartSelector.getTitle(); //$NON-NLS-1$
		
		if (!Utils.isEmpty(title))
		{
			// The title gets a leading space and quotes before it is appended in the name style.
			title = " \"" + title + "\""; //$NON-NLS-1$ //$NON-NLS-2$
			
			result.append(title, this.getNameStyle());
		}	
		
		return super.prepareLabel(expanded, result, indent);
	}
	
    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
    	final Element parent = this.getElement().getParent();

    	// A selector nested directly in another selector gets the nested descriptor set. A null
    	// parent falls through to the top-level set.
    	if (parent != null && parent instanceof PartSelector)
    	{
   	   		return PropertyDescriptors.PartSelectorSelectorChildPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    	}
    	else
    	{
    		return PropertyDescriptors.PartSelectorPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    	}
    }    
	
    @Override
    public Object getPropertyValue(final Object propertyId)
    {
    	if (PropertyDescriptors.TITLE_PROPERTY.equals(propertyId))
    	{
    		return this.getElement().getTitle();
    	}
    	else if (PropertyDescriptors.PART_SELECTOR_SELECTION_PROPERTY.equals(propertyId))
    	{
    		return new PartSelectorSelectionPropertySource(this);
    	}	  
    	else if (PropertyDescriptors.PART_SELECTOR_CONSTRAINT_PROPERTY.equals(propertyId))
    	{
    		final PartSelectorConstraint constraint = this.getElement().getConstraint();
    		
    		// A missing constraint is shown as the ordinal of ANY_OF, so the property sheet always
    		// gets a valid index.
    		return constraint != null ? constraint.ordinal() : PartSelectorConstraint.ANY_OF.ordinal();
    	}    
    	else if (PropertyDescriptors.PART_SELECTOR_OPTIONAL_PROPERTY.equals(propertyId))
    	{
    		final Boolean optional = this.getElement().getOptional();
    		
    		// A missing optional flag is shown as TRUE.
    		return optional != null ? optional : Boolean.TRUE;
    	}    			    	
    	else
    	{
    		return super.getPropertyValue(propertyId);
    	}
    }
    
    @Override
	public void applyPropertyValue(final Object id, final Object value)
	{    	
    	if (PropertyDescriptors.TITLE_PROPERTY.equals(id))
    	{
    		this.changePropertyValue(this.getElement().setTitle((Localizable)value));
    	}
		else if (PropertyDescriptors.PART_SELECTOR_CONSTRAINT_PROPERTY.equals(id))
		{			
			// This follows the same convention as the selector default: -1 means no choice and
			// changes nothing. Any other index must lie within PartSelectorConstraint.values().
			final int index = ((Integer)value);
			
			if (index != -1)
			{
				final PartSelectorConstraint constraint = PartSelectorConstraint.values()[index];
				
				this.changePropertyValue(this.getElement().setConstraint(constraint));
			}
		}
		else if (PropertyDescriptors.PART_SELECTOR_OPTIONAL_PROPERTY.equals(id))
		{			
			// The value is cast to Boolean and handed to the setter as it is, with no default
			// applied.
			this.changePropertyValue(this.getElement().setOptional((Boolean)value));
		}
		else
		{
			super.applyPropertyValue(id, value);	
		}
	}
	
	@Override
	public InsertMenuProvider getInsertMenuProvider()
	{
		// The insert menu is looked up by the element's runtime class.
		return InsertMenuProviderRegistry.getInstance().getInsertMenuProvider(((PartSelector)mElement).getClass());
	}
}
