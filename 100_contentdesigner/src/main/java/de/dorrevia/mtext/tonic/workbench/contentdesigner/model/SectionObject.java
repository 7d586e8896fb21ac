/*
 * Wraps a Section in the object tree with section properties and section styles. It handles the
 * title property itself and accepts any SectionChild directly, leaving every other property and
 * child to the superclass. Its label adds the title when one is set.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public class SectionObject extends NonLeafContentElementObject<Section> {

    public SectionObject(Section section, AbstractObject parent, ContentDesigner editor) {
        super(section, parent, editor);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        return PropertyDescriptors.SectionPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public Class<? extends Style> getStyleClass() {
        return SectionStyle.class;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child) {
        // SectionChild elements are accepted outright; other elements may still be allowed by the
        // superclass rule.
        if (child.getElement() instanceof SectionChild) {
            return true;
        }
        return super.canAcceptChild(child);
    }

    @Override
    public void applyPropertyValue(Object id, Object value) {
        if (PropertyDescriptors.TITLE_PROPERTY.equals(id)) {
            // The value must be a Localizable; the result of setTitle is passed to
            // changePropertyValue.
            this.changePropertyValue(getElement().setTitle((Localizable) value));
        } else {
            super.applyPropertyValue(id, value);
        }
    }

    @Override
    public Object getPropertyValue(Object propertyId) {
        if (PropertyDescriptors.TITLE_PROPERTY.equals(propertyId)) {
            return getElement().getTitle();
        }
        return super.getPropertyValue(propertyId);
    }

    @Override
    protected String getObjectName() {
        // The title is read through getPropertyValue, so an override of the title property there
        // changes the label too; for example, base name Section with title value Intro gives
        // Section "Intro".
        Localizable title = (Localizable) this.getPropertyValue(PropertyDescriptors.TITLE_PROPERTY);
        if (title != null) {
            return super.getObjectName() + " \"" + title.getValue() + "\"";
        }
        return super.getObjectName();
    }
}
