/*
 * Pairs each combo text with an icon: the superclass supplies the label for an index, and this
 * class returns the icon stored at the same index.
 */
package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.ComboBoxLabelProvider;

/**
 * LabelProvider für IconTextCombo
 */
public class IconTextComboBoxLabelProvider extends ComboBoxLabelProvider {

    private final Image[] mIcons;

    public IconTextComboBoxLabelProvider(String[] values, Image[] images) {
        super(values);

        mIcons = images;
    }

    @Override
    public Image getImage(Object element) {

        // A missing icon array, a non-Integer element or an index outside the array gives no icon;
        // for example, index 3 with two icons returns null.
        if (mIcons != null && element instanceof Integer) {

            int index = (Integer)element;

            if (index >= 0 && index < mIcons.length) {
                return mIcons[index];
            }
        }
        return null;
    }
}
