/*
 * Holds one combobox entry for IconComboboxCellEditor: the text shown, the image drawn beside it
 * and the data object stored with the entry, all fixed at construction.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import org.eclipse.swt.graphics.Image;

public class IconComboboxCellEditorItem<T>
{
    private final String mValueString;

    private final Image mImage;

    private final T mData;

    public IconComboboxCellEditorItem(String valueString, Image image, T data)
    {
        this.mValueString = valueString;
        this.mImage = image;
        this.mData = data;
    }

    public String getValueString()
    {
        return mValueString;
    }

    public Image getImage()
    {
        return mImage;
    }

    public T getData()
    {
        return mData;
    }

}
