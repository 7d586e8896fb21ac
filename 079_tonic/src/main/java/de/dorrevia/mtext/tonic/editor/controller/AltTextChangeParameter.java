/*
 * Bundles an image with its alternative text, read once at construction, so later changes to the
 * image's alt text are not reflected. Equality and hash codes cover both values and treat null as
 * equal only to null.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.AbstractImage;

/**
 * Parameter holding an image and its alternative text.
 */
public class AltTextChangeParameter
{
    private AbstractImage mImage;
    private String mAltText;

    public AltTextChangeParameter(AbstractImage image)
    {
        mImage = image;
        // A null image leaves the alt text null.
        if (image != null)
        {
            mAltText = image.getAlt();
        }
    }

    public AbstractImage getImage()
    {
        return mImage;
    }

    public String getAltText()
    {
        return mAltText;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AltTextChangeParameter other = (AltTextChangeParameter) obj;
        // The image is compared with its own equals. hashCode combines the same two fields, so
        // equal parameters always hash alike.
        if (mImage == null)
        {
            if (other.mImage != null)
                return false;
        }
        else if (!mImage.equals(other.mImage))
            return false;
        if (mAltText == null)
        {
            if (other.mAltText != null)
                return false;
        }
        else if (!mAltText.equals(other.mAltText))
            return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mImage == null) ? 0 : mImage.hashCode());
        result = prime * result + ((mAltText == null) ? 0 : mAltText.hashCode());
        return result;
    }
}
