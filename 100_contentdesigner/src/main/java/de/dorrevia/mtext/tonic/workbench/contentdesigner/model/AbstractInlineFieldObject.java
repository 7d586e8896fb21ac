/*
 * Designer tree object for an inline field inside a span. It exposes the field's description,
 * field id, form id, element id and element type as properties. Reads turn null strings into empty
 * text. Writes turn empty strings into null and build operations through the modify methods, which
 * pass the span from getSpan() to the element setters. Keys it does not handle go to the span item
 * superclass. Inline label containers are accepted as children on top of what the superclass
 * allows.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public abstract class AbstractInlineFieldObject<E extends AbstractInlineField> extends AbstractSpanItemObject<E> {
    private static final String ELEMENT_TYPE_PROPERTY_PREFIX = "AbstractElementLabel.";

    public AbstractInlineFieldObject(final E pElement, final AbstractObject pParent, final ContentDesigner pDesigner) {
        super(pElement, pParent, pDesigner);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        // Uses the inline field descriptor set instead of the inherited one.
        return PropertyDescriptors.AbstractInlineFieldPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

	@Override
	public Object getPropertyValue(final Object pKey) {
		if (PropertyDescriptors.DESCRIPTION_PROPERTY.equals(pKey)) {
			// The description is returned exactly as the element gives it, with no empty-text
			// substitute for null.
			return getDescription();
		}
		else if (PropertyDescriptors.FIELD_ID_PROPERTY.equals(pKey)) {
			String value = getFieldId();
			return (value != null) ? value : "";
		}
		else if (PropertyDescriptors.ID_PROPERTY.equals(pKey)) {
			String value = getId();
			return (value != null) ? value : "";
		}
		else if (PropertyDescriptors.FORM_ID_PROPERTY.equals(pKey)) {
			String value = getFormId();
			return (value != null) ? value : "";
		}
		else if (PropertyDescriptors.ELEMENT_TYPE_PROPERTY.equals(pKey)) {
			String value = getElementType();
			return (value != null) ? value : "";
		}
		else {
		    return super.getPropertyValue(pKey);
		}
    }

    @Override
    @SuppressWarnings("unchecked")
    public E getElement() {
		// Narrows the inherited element to E with an unchecked cast.
		return (E) mElement;
	}
    
    public String getFieldId() {
        return mElement.getFieldId();
    }

    public Localizable getDescription() {
        return mElement.getDescription();
    }
    
    public String getFormId() {
        return mElement.getFormId();
    }

	@Override
	public void applyPropertyValue(final Object pKey, final Object pValue) {
		if (PropertyDescriptors.DESCRIPTION_PROPERTY.equals(pKey)) {
			Localizable desc = (Localizable) pValue;
			// The description is passed on unchanged, so a null value goes straight to the setter.
			changePropertyValue(modifyDescription(desc));
		}
		else if (PropertyDescriptors.FIELD_ID_PROPERTY.equals(pKey)) {
			String fieldId = (String) pValue;
			// An empty field id is stored as null, and the same applies to the form id and element
			// id below.
			if (Utils.isEmpty(fieldId)) {
				fieldId = null;
			}
			changePropertyValue(modifyFieldId(fieldId));
		}
		else if (PropertyDescriptors.FORM_ID_PROPERTY.equals(pKey)) {
			String formId = (String) pValue;
			if (Utils.isEmpty(formId)) {
				formId = null;
			}
			changePropertyValue(modifyFormId(formId));
		}
		else if (PropertyDescriptors.ID_PROPERTY.equals(pKey)) {
			String elementId = (String) pValue;
			if (Utils.isEmpty(elementId)) {
				elementId = null;
			}
			changePropertyValue(modifyId(elementId));
		}
		else {
			// Only keys not matched above reach the superclass.
			super.applyPropertyValue(pKey, pValue);
		}
	}
	
    public Operation modifyFieldId(final String pValue) {
        // The field id, form id and description setters take the span from getSpan() together with
        // the value, whereas setId takes only the value.
        return mElement.setFieldId(getSpan(), pValue);
    }
    
    public Operation modifyFormId(final String pValue) {
        return mElement.setFormId(getSpan(), pValue);
    }
    
    public Operation modifyDescription(final Localizable pValue) {
        return mElement.setDescription(getSpan(), pValue);
    }
	
	@Override
	public Long getGeneratedId() {
		return mElement.getGeneratedId();
	}

    protected String getElementType() {
    	String elementType = mElement.getClass().toString();
    	// For an element of class pkg.Foo, the key is AbstractElementLabel.Foo.
    	elementType = ELEMENT_TYPE_PROPERTY_PREFIX + elementType.substring(elementType.lastIndexOf('.')+1);
    	return Messages.getString(elementType);
    }

    @Override
    protected String getId() {
        return mElement.getId();
    }
    
    @Override
    protected Operation modifyId(final String pValue) {
    	return mElement.setId(pValue);
    }
	
    @Override
    public boolean canAcceptChild(final AbstractObject pChild) {
    	// allow inline label child
    	if (pChild.getElement() instanceof InlineLabelContainer) {
    		return true;
    	}
    	return super.canAcceptChild(pChild);
    }
}
