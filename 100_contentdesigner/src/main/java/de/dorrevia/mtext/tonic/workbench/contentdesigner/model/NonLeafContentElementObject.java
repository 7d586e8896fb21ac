package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.NonLeafContentElement;
import de.dorrevia.mtext.tonic.dom.ScriptableLanguage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

/**
 * A content element object whose element can hold child elements. This class can be used by a concrete adapter class,
 * if the language property is needed.
 * 
 * @param <E> the element, this object adapts.
 */
public abstract class NonLeafContentElementObject<E extends NonLeafContentElement> extends ContentElementObject<E> {

    /**
     * Constructor.
     * 
     * @param element the element, that should be adapted.
     * @param parent parent object of this object.
     * @param containingEditor the parent content designer.
     */
    public NonLeafContentElementObject(E element, AbstractObject parent, ContentDesigner containingEditor) {
        super(element, parent, containingEditor);
    }

    /**
     * {@inheritDoc}.
     */
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        // Language is the only property this level adds, so this descriptor set is meant to extend
        // the parent's rather than replace it.
        return PropertyDescriptors.NonLeafContentElementPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    /**
     * {@inheritDoc}.
     */
    public Object getPropertyValue(Object propertyId) {
        // The property id must not be null, since equals is called on it.
        if (propertyId.equals(PropertyDescriptors.LANGUAGE_PROPERTY)) {
            ScriptableLanguage lang = getElement().getLanguage();
            if (lang != null) {
                return lang.getScript();
            } else {
                // With no language set, an empty string is shown instead of null so the property
                // cell stays blank.
                return "";
            }
        } else {
            return super.getPropertyValue(propertyId);
        }
    }

    /**
     * {@inheritDoc}.
     */
    public void applyPropertyValue(Object id, Object value) {
        if (PropertyDescriptors.LANGUAGE_PROPERTY.equals(id)) {
            // A new language is built from the text of the value on every edit; the value must not
            // be null.
            ScriptableLanguage lang = new ScriptableLanguage(Script.fromString(value.toString()));
            // The returned operation is handed on so the change can be undone and redone.
            changePropertyValue(mElement.setLanguage(lang));
        } else {
            super.applyPropertyValue(id, value);
        }
    }
}
