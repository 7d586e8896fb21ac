package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogImage;

/**
 * Dialog image item. Its position only matters as stretched versus not stretched; isStretched is
 * the one place it is read as such.
 */
public class Image extends DialogItem implements IDialogImage
{
    private String mFileName;
    private ImagePosition mPosition;
    private DialogUnitValue mWidth;
    private DialogUnitValue mHeight;

    Image( DialogUnitValue row, DialogUnitValue column, DialogUnitValue width, DialogUnitValue height,
           ImagePosition position, String fileName )
    {
        super(row,column);
        mFileName = fileName;
        mPosition = position;
        mWidth = width;
        mHeight = height;
    }

    public String getFileName()
    {
        return mFileName;
    }

    ImagePosition getImagePosition()
    {
        return mPosition;
    }

    public DialogUnitValue getWidth()
    {
        return mWidth;
    }

    public DialogUnitValue getHeight()
    {
        return mHeight;
    }

    /**
     * Images carry no text, so the original text is always the empty string, never null.
     */
    public String getOriginalText()
    {
        return "";
    }

    public DialogFieldType getId()
    {
        return DialogFieldType.IMAGE;
    }

    public boolean isStretched()
    {
        // Comparing with the constant first makes a null position count as not stretched instead
        // of throwing.
        return ImagePosition.STRETCHED.equals(mPosition);
    }

    /**
     * Sets the name of the graphic file to use.
     *
     * @param value New file name
     */
    public void setFileName( String value )
    {
        mFileName = value;
    }

    /**
     * Stretches or resets stretching of the image.
     *
     * @param value true if the image shall be stretched, false if the original
     *              size shall be used.
     */
    public void setStretched( boolean value )
    {
        // Turning stretching off always sets TOPLEFT, so any other non-stretched position given to
        // the constructor is replaced.
        mPosition = value ? ImagePosition.STRETCHED : ImagePosition.TOPLEFT;
    }

    /**
     * Returns the size of the image.
     *
     * @return Size of the image
     */
    public DialogUnitPoint getSize()
    {
        return new DialogUnitPoint(getWidth(),getHeight());
    }

    /**
     * Sets the height of the image.
     *
     * @param value Value to use for the height.
     */
    public void setHeight( DialogUnitValue value )
    {
        mHeight = value;
    }

    /**
     * Sets the size of the image.
     *
     * @param size Size to use for the image.
     */
    public void setSize( DialogUnitPoint size )
    {
        // Goes through setWidth and setHeight so subclasses overriding them also affect setSize. A
        // null size throws before either value changes.
        setWidth(size.getX());
        setHeight(size.getY());
    }

    /**
     * Sets the width of the image.
     *
     * @param value Value to use for the width.
     */
    public void setWidth( DialogUnitValue value )
    {
        mWidth = value;
    }

}
