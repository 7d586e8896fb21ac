/*
 * Declares two RadioButtonShape descriptors, a plain shape and an interactive shape, under the
 * PDFRadioGroupPropertyGroup ID and lists both in ALL.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShape;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShapeConverter;

public interface PDFRadioGroupProperties {

    String ID = "PDFRadioGroupPropertyGroup";
    
    /**
     * Both pass null as the fourth argument and get a RadioButtonShapeConverter. They take the
     * integers 90 and 91, after the push button run.
     */
    Property<RadioButtonShape, PDFRadioGroupPropertyGroup> SHAPE = new Property<RadioButtonShape, PDFRadioGroupPropertyGroup>(ID, "PDFRadioGroup.SHAPE", RadioButtonShape.class, null, "Shape", new RadioButtonShapeConverter(), 90);

    Property<RadioButtonShape, PDFRadioGroupPropertyGroup> INTERACTIVE_SHAPE = new Property<RadioButtonShape, PDFRadioGroupPropertyGroup>(ID, "PDFRadioGroup.INTERACTIVE_SHAPE", RadioButtonShape.class, null, "InteractiveShape", new RadioButtonShapeConverter(), 91);
    
    Property[] ALL = new Property[] {
            SHAPE,
            INTERACTIVE_SHAPE
    };
    
}
