package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import java.util.List;

/**
 * Adapter for a Numbering of MText model to provide access to properties the label provider
 * of the outline view.
 */
public class NumberingObject extends ContentElementObject<Numbering> {

    /**
     * Constructor.
     * 
     * @param numbering the numbering, that should be adapted.
     * @param parent parent object of this object.
     * @param containingEditor the parent content designer.
     */
    public NumberingObject(Numbering numbering, AbstractObject parent, ContentDesigner containingEditor) {
        super(numbering, parent, containingEditor);
    }

    /**
     * {@inheritDoc}.
     */
    public Class<? extends Style> getStyleClass() {
        return NumberingStyle.class;
    }

    /**
     * {@inheritDoc}.
     */
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        return PropertyDescriptors.NumberingPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    /**
     * {@inheritDoc}
     */
    public void applyPropertyValue(Object id, Object value) {
        if (PropertyDescriptors.ID_PROPERTY.equals(id)) {
            // The referencing paragraphs are collected while the numbering still has its old id;
            // its own id is changed last.
            List<Par> paragraphs = getElement().getReferencedPars();

            // Update the numbering reference of every paragraph referencing the numbering.
            ComplexOperation complexOperation = new ComplexOperation(false);
            for (Par paragraph : paragraphs) {
                // The value must be a String, otherwise the cast throws.
                Operation changeNumberingRefId = paragraph.changeNumberingRefId((String) value);
                complexOperation.addOperation(changeNumberingRefId);
            }

            // With no referencing paragraphs, the group holds only this id change.
            Operation modifyId = modifyId((String) value);
            complexOperation.addOperation(modifyId);
            changePropertyValue(complexOperation);
            // Returning here keeps the base class from applying the id a second time.
            return;
        }
        super.applyPropertyValue(id, value);
    }

}
