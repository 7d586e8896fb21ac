/*
 * Offers a two-entry combo for choosing the image layer and converts between combo index and
 * ImageLayer value, so index 0 stands for IMAGE and index 1 for BARCODE. Both conversions must
 * keep the entry order of the constructor.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

/**
 * Auswahl, welcher Bildlayer verwendet werden soll.
 */
public class ImageLayerPropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {

    public ImageLayerPropertyDescriptor(Object id, String displayName) {
        super(id, displayName, new String[]{
                Messages.getString("SectionImageLayerPropertyDescriptor.image"),   // $NON-NLS-1$
                Messages.getString("SectionImageLayerPropertyDescriptor.barcode")});// $NON-NLS-1$
    }

    public Object editorToProperty(ISyntaxElement syntaxElement, Object editorValue) {
        // Expects the editor value to be an Integer index; any index other than 0 or 1 yields
        // null.
        int result = (Integer)editorValue;

        switch (result) {

            case 0:
                return ImageLayer.IMAGE;

            case 1:
                return ImageLayer.BARCODE;
        }

        return null;
    }

    public Object propertyToEditor(ISyntaxElement syntaxElement, Object propertyValue) {

        if (propertyValue != null) {

            // Converts by the layer's ident, so ident 0 or 1 becomes that combo index; a null
            // value or any other ident falls back to index 0, the image entry.
            switch (((ImageLayer)propertyValue).getIdent()) {

                case 0:
                    return 0;

                case 1:
                    return 1;
            }
        }

        return 0;
    }
}
