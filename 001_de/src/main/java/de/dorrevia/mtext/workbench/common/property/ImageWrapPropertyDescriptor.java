/*
 * Offers a three-entry combo for how text is laid out beside an image and converts between combo
 * index and ImageProperty.Wrap. The first entry is empty and stands for no wrap value, so clearing
 * the combo clears the property.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

/**
 * Konfiguration des Verhaltens, how Text next to an Image shall be drawn.
 */
public class ImageWrapPropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {

    public ImageWrapPropertyDescriptor(Object id, String displayName) {
        // The entry order fixes the indices both converters rely on: 0 is empty, 1 is THROUGH and
        // 2 is BETWEEN.
        super(id, displayName, new String[]{"",    // $NON-NLS-1$
                Messages.getString("ImageWrapPropertyDescriptor.IMAGE_WRAP_THROUGH_HINT"),   // $NON-NLS-1$
                Messages.getString("ImageWrapPropertyDescriptor.IMAGE_WRAP_BETWEEN_HINT")}); // $NON-NLS-1$
    }

    @Override
    public Object editorToProperty(ISyntaxElement syntaxElement, Object editorValue) {
        int result = (Integer)editorValue;

        switch (result) {

            case 0:
                // The empty entry maps to null, which removes the wrap setting instead of storing
                // a constant.
                return null;

            case 1:
                return ImageProperty.Wrap.THROUGH;

            case 2:
                return ImageProperty.Wrap.BETWEEN;
        }

        return null;
    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object propertyValue) {

        if (propertyValue != null) {

            // A null value or any other Wrap constant shows the empty entry at index 0.
            switch (((ImageProperty.Wrap)propertyValue)) {

                case BETWEEN:
                    return 2;

                case THROUGH:
                    return 1;
            }
        }

        return 0;
    }
}
