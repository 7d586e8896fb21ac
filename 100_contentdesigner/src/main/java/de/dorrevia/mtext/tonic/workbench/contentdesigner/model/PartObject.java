/*
 * Adapts a Part from the document model for the content designer's structure tree and property
 * sheet. Both the property descriptor set and the label text depend on whether the element is a
 * DocumentPart and on what its parent element is. Property reads and writes go by id; each model
 * setter returns an Operation that is passed to changePropertyValue, and any id not handled here
 * goes to PartSelectorChildObject. Switch and case scripts feed both the properties and the tree
 * label. The editor's shared part-type map can mark a part as an intended switch or case before it
 * has a script, and setting a non-empty script removes that mark.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.IsDataContentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.ModificationRightsPropertySource;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.insertmenu.InsertMenuProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.insertmenu.InsertMenuProviderRegistry;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.RGB;

public class PartObject extends PartSelectorChildObject<Part>
{
    /**
     * Runs once, when the class is loaded. ColorRegistry.put replaces any entry under the key.
     * PartSelectorObject puts the same key and RGB, so the order in which the two classes load
     * does not change the colour.
     */
    static
    {
        final ColorRegistry colorRegistry = JFaceResources.getColorRegistry();		
		
        colorRegistry.put(PartObject.class.getSimpleName() + ".NameColor", new RGB(227, 0, 24)); //$NON-NLS-1$
    }
    
    public PartObject(final Part element, final AbstractObject parent, final ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    @Override
    protected String getObjectName()
    {
    	// Later checks overwrite the key. A logical DocumentPart whose parent reports
    	// isDataContentPartRef therefore gets "PartObjectDataContent.Label", not
    	// "LogicalDocument.Label".
    	String key = this.getClass().getSimpleName() + ".Label"; //$NON-NLS-1$ 
    	
    	if (this.getElement() instanceof DocumentPart && ((DocumentPart)this.getElement()).isLogicalDocument())
    	{
    		key = "LogicalDocument.Label"; //$NON-NLS-1$
    	}    	
    	
    	final Element parentElement = this.getElement().getParent();
    	
    	if (parentElement instanceof IsDataContentPartRef && ((IsDataContentPartRef)parentElement).isDataContentPartRef()) {			
			key = "PartObjectDataContent.Label"; //$NON-NLS-1$
		}    	

    	return Messages.getString(key);
    }

    @Override
    public UIContributionModel getUIContributionModel()
    {
    	// Only the first child is inspected. The result is null when there are no children or when
    	// the first child is not a UIContributionObject.
    	final List<AbstractObject> children = this.getChildren();
    	
    	if (children != null && children.size() > 0)
    	{
    		if (children.get(0) instanceof UIContributionObject)
    		{
    			return ((UIContributionObject)children.get(0)).getElement();
    		}
    	}
    	
    	return null;
    }  
    
    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
    	// There are four descriptor sets: DocumentPart or plain Part, each either under a
    	// PartSelector or elsewhere. A null parent counts as "elsewhere".
    	final Element parent = this.getElement().getParent();
    	
    	if (this.getElement() instanceof DocumentPart)
    	{
    		if (parent != null && parent instanceof PartSelector)
    		{
    			return PropertyDescriptors.DocumentPartSelectorChildPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    		}
    		else
    		{
    			return PropertyDescriptors.DocumentPartPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    		}
    	}
    	else
    	{
    		if (parent != null && parent instanceof PartSelector)
    		{
    	   		return PropertyDescriptors.PartSelectorChildPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    		}
    		else
    		{
    			return PropertyDescriptors.PartPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    		}
    	}
    }  
    
    @Override
    public Object getPropertyValue(final Object propertyId)
    {
    	if (PropertyDescriptors.TITLE_PROPERTY.equals(propertyId))
    	{
    		return this.getElement().getTitle();
    	}
    	else if (PropertyDescriptors.DESCRIPTION_PROPERTY.equals(propertyId))
    	{
    		return this.getElement().getDescription();
    	}	    	
    	else if (PropertyDescriptors.MODIFICATION_RIGHTS_ALLOWED.equals(propertyId) ||
    			 PropertyDescriptors.MODIFICATION_RIGHTS_DENIED.equals(propertyId))
    	{
			final ModificationRights modificationRights = this.getElement().getModificationRights();			
			
			// A missing value is shown as an empty string, not null. The same placeholder is used
			// for the insertion point, script resource, switch and case.
			return modificationRights != null ? new ModificationRightsPropertySource(modificationRights, this, propertyId) : ""; //$NON-NLS-1$
    	}    
    	else if (PropertyDescriptors.INSERTION_POINT_PROPERTY.equals(propertyId))
    	{
    		final Object value = this.getElement().getInsertionPointRules();
    		
    		return value == null ? "" : value; //$NON-NLS-1$
    	}
    	else if (PropertyDescriptors.LOGICAL_DOCUMENT_PROPERTY.equals(propertyId))
    	{
    		// The cast assumes this id is only requested for a DocumentPart element. For any other
    		// Part it throws ClassCastException.
    		return ((DocumentPart)this.getElement()).isLogicalDocument();
    	}   
    	else if (PropertyDescriptors.PART_SCRIPT_PROPERTY.equals(propertyId))
    	{   
    		final Object value = this.getElement().getScriptResource();
    		
    		return value == null ? "" : value; //$NON-NLS-1$
    	}    
    	else if (PropertyDescriptors.SWITCH_PROPERTY.equals(propertyId))
    	{
    		// Switch and case return only the script text, not the Script object.
    		// applyPropertyValue accepts a String for these ids in the same way.
    		final Script value =  mElement.getSwitch();
			
    		return value != null ? value.getScript() : ""; //$NON-NLS-1$  
    	}
    	else if (PropertyDescriptors.CASE_PROPERTY.equals(propertyId))
    	{
    		final Script value = mElement.getCase();
			
    		return value != null ? value.getScript() : ""; //$NON-NLS-1$ 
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
    	else if (PropertyDescriptors.DESCRIPTION_PROPERTY.equals(id))
    	{
    		this.changePropertyValue(this.getElement().setDescription((Localizable)value));
    	}	    	
    	else if (PropertyDescriptors.MODIFICATION_RIGHTS_ALLOWED.equals(id) ||
    			 PropertyDescriptors.MODIFICATION_RIGHTS_DENIED.equals(id))    	 
    	{
    		this.changePropertyValue(this.modifyModificationRights(value));
    	}
    	else if (PropertyDescriptors.INSERTION_POINT_PROPERTY.equals(id))
    	{
    		this.changePropertyValue(this.getElement().setInsertionPointRules((String)value));
    	} 
    	else if (PropertyDescriptors.FOR_EACH_ALIAS_PROPERTY.equals(id))
    	{
    		// The value is turned into a String, with null staying null, and a leading dollar is
    		// trimmed. The superclass then stores it under the same id, so this branch only
    		// normalises the input.
    		super.applyPropertyValue(id, this.trimStartDollar(Objects.toString(value, null)));
    	}     	
    	else if (PropertyDescriptors.PART_SCRIPT_PROPERTY.equals(id))
    	{   
    		this.changePropertyValue(this.getElement().setScriptResource((String)value));
    	}     	
    	else if (PropertyDescriptors.LOGICAL_DOCUMENT_PROPERTY.equals(id))
    	{
    		final DocumentPart docPart = ((DocumentPart)this.getElement());
    		
    		// A null value is treated as false. Any other value must be a Boolean.
    		this.changePropertyValue(docPart.setLogicalDocument(value == null ? false : (Boolean) value));
    	} 
    	else if (PropertyDescriptors.SWITCH_PROPERTY.equals(id))
    	{
    		this.changePropertyValue(this.modifySwitch((String)value));
    	}  	
    	else if (PropertyDescriptors.CASE_PROPERTY.equals(id))
    	{
    		this.changePropertyValue(this.modifyCase((String)value));
    	}     	
    	else
    	{
    		super.applyPropertyValue(id, value);
    	}
    }    
    
    private Operation modifyModificationRights(final Object value)
    {
    	return this.getElement().setModificationRights((ModificationRights)value);
    }

	@Override
	public boolean canExtractToModel()
	{
		final Part part = this.getElement();
		
		// Extraction is refused when the part is the target of a PartRef or when it is the root of
		// the structure tree.
		return !(part.getParent() instanceof PartRef) && !StructureTreeUtils.isRootObject(this);
	}
	
	@Override
	public InsertMenuProvider getInsertMenuProvider()
	{
		// The lookup uses the runtime class of the element, so a DocumentPart and a plain Part can
		// get different insert menus.
		return InsertMenuProviderRegistry.getInstance().getInsertMenuProvider(((Part)mElement).getClass());
	}   
	
    private Operation modifySwitch(final String value)
    {
		// The setter runs first. Only a non-empty script clears the editor's pending "switch" mark
		// for this element. An empty value keeps the mark, so the label still shows the undefined
		// placeholder.
		final Operation result = mElement.setSwitch(value);
		
		if (!Utils.isEmpty(value)) {
			this.getPartElementTypes().remove(mElement);
		}
		
		return result;
    }
    
    private Operation modifyCase(final String value)
    {
		// This mirrors modifySwitch for the case script and clears a pending "case" mark only when
		// the value is non-empty.
		final Operation result = mElement.setCase(value);
		
		if (!Utils.isEmpty(value)) {
			this.getPartElementTypes().remove(mElement);
		}
		
		return result;    	
    }	 
    
	private Map<Element, PartObjectType> getPartElementTypes()
	{
		// The map is owned by the editor and shared by every object it shows. An entry records the
		// type a part is meant to become before its script is set.
		return this.getEditor().getPartElementTypes(); 
	}	
	
    @Override
    protected StyledString prepareLabel(final boolean expanded, final StyledString result, final boolean indent)
    {
    	final PartObjectType supposedPartType = this.getPartElementTypes().get(mElement);
    	final Script switchScript = mElement.getSwitch();
    	
		// Because && binds tighter than ||, this section is shown when there is a non-empty switch
		// script or when the editor has the part marked as SWITCH. Example: script "x" appends the
		// localized switch word followed by "x" in quotes, while a marked part with no script
		// shows the undefined text instead.
		if (switchScript != null && !Utils.isEmpty(switchScript.getScript()) || PartObjectType.SWITCH.equals(supposedPartType)) {
			
			// The space is added only if earlier label text exists, so the label never starts with
			// a blank.
			if (result.length() > 0) {
				result.append(" "); //$NON-NLS-1$
			}
			
			String switchStr = ""; //$NON-NLS-1$
			
			if (switchScript != null && !Utils.isEmpty(switchScript.getScript())) {
				switchStr = switchScript.getScript();
			}
			else {
				switchStr = Messages.getString("AbstractPartObject.Undefined"); //$NON-NLS-1$
			}
			
			result.append(Messages.getString("AbstractPartObject.Switch") + " \"" + switchStr + "\"", this.getNameStyle());
		}
		
    	final Script caseScript = mElement.getCase();
		
		// Same rule as for switch. When both apply, switch text comes before case text in the
		// label.
		if (caseScript != null && !Utils.isEmpty(caseScript.getScript()) || PartObjectType.CASE.equals(supposedPartType)) {
			
			if (result.length() > 0) {
				result.append(" "); //$NON-NLS-1$
			}
			
			String caseStr = ""; //$NON-NLS-1$
			
			if (caseScript != null && !Utils.isEmpty(caseScript.getScript())) {
				caseStr = caseScript.getScript();
			}
			else {
				caseStr = Messages.getString("AbstractPartObject.Undefined"); //$NON-NLS-1$
			}
			
			// A case script of " Else " is trimmed and compared ignoring case, so it is shown with
			// the localized else label instead of the quoted script.
			if (caseStr.trim().equalsIgnoreCase("else")) //$NON-NLS-1$
			{
				result.append(Messages.getString("AbstractPartObject.Else"), this.getNameStyle());
			}
			else
			{
				result.append(Messages.getString("AbstractPartObject.Case") + " \"" + caseStr + "\"", this.getNameStyle());	
			}
		}    	
		
		// The switch and case text is appended first, then the superclass adds its own parts to
		// the same StyledString.
		return super.prepareLabel(expanded, result, indent);
    }    
}
