/*
 * Tree node for a PDF radio group whose group id and description can be edited. The "group id"
 * property is stored as the element's name, and the description as a Localizable. Reads and writes
 * for these two properties go straight to the element, and each write's Operation is passed to
 * changePropertyValue. All other property ids are left to the superclass.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;
import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public class PDFRadioGroupObject extends ContentElementObject<PDFRadioGroup> {

	public PDFRadioGroupObject(PDFRadioGroup aElement, AbstractObject aParent, ContentDesigner aEditor) {
        super(aElement, aParent, aEditor);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<? extends Style> getStyleClass() {
        return PDFRadioGroupStyle.class;
    }

	@Override
	protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
	    return PropertyDescriptors.PDFRadioGroupPropertyDescriptors.INSTANCE.getPropertyDescriptors();
	}

    @Override
    public void applyPropertyValue(Object aId, Object aValue) {
        if (PropertyDescriptors.GROUP_ID_PROPERTY.equals(aId)) {
            // The value is cast to String without a check, so the property editor must supply text
            // here.
            changePropertyValue(modifyName((String) aValue));
        } else if (PropertyDescriptors.DESCRIPTION_PROPERTY.equals(aId)) {
        	// The description property editor must supply a Localizable, or the cast throws
        	// ClassCastException.
        	Localizable tDescription = (Localizable) aValue;
            changePropertyValue(modifyDescription(tDescription));
        } else {
        	super.applyPropertyValue(aId, aValue);
        }
    }
    
    @Override
    public Object getPropertyValue(Object aId) {
    	if (PropertyDescriptors.GROUP_ID_PROPERTY.equals(aId)) {
    	    String tName = mElement.getName();
    	    // A missing name is shown as an empty string, so the text cell never receives null.
    	    return tName != null ? tName : ""; //$NON-NLS-1$
    	} else if (PropertyDescriptors.DESCRIPTION_PROPERTY.equals(aId)) {
    		// Returned as the element holds it, which may be null.
    		return mElement.getDescription();
    	}
    	else {
    		return super.getPropertyValue(aId);
    	}
    }
    
    private Operation modifyName(String aValue) {
    	return mElement.setName(aValue);
    }
    
    private Operation modifyDescription(Localizable aValue) {
    	return mElement.setDescription(aValue);
    }    
}
