/*
 * Tree node for a PDF form-events element that adds only the property set and the style class used
 * for this element type.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.pdf.PDFFormEvents;
import de.dorrevia.mtext.tonic.dom.style.PDFFormEventsStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public class PDFFormEventsObject extends ContentElementObject<PDFFormEvents> {

    public PDFFormEventsObject(PDFFormEvents aElement, AbstractObject aParent, ContentDesigner aEditor) {
        super(aElement, aParent, aEditor);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        // Ties the element to its descriptor set, which the property view uses to list what can be
        // edited.
        return PropertyDescriptors.PDFFormEventsPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<? extends Style> getStyleClass() {
        // Tells the style handling in the superclass to use PDFFormEventsStyle for this element.
        return PDFFormEventsStyle.class;
    }

}
