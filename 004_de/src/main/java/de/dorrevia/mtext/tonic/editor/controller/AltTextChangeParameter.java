/*
 * Pairs an image with the alt text it had when this parameter was built, so two parameters are
 * equal only when both the image and that alt text match.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.AbstractImage;

public class AltTextChangeParameter
{
    private AbstractImage mImage;
    private String mAltText;

    /**
     * The alt text is read once here, so later changes to the image do not change this value; a
     * null image leaves the alt text null.
     */
    public AltTextChangeParameter(AbstractImage image)
    {
        this.mImage = image;
        if (image != null)
        {
            this.mAltText = image.getAlt();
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
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        // Compares both fields in a null-safe way: two nulls match, while a null on one side only
        // does not.
        AltTextChangeParameter other = (AltTextChangeParameter)obj;
        if (mImage == null)
        {
            if (other.mImage != null)
            {
                return false;
            }
        } else if (!mImage.equals(other.mImage))
        {
            return false;
        }
        if (mAltText == null)
        {
            if (other.mAltText != null)
            {
                return false;
            }
        } else if (!mAltText.equals(other.mAltText))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the same two fields that equals compares, using 0 for null, so equal parameters
        // give equal hashes; for example, a null image with null alt text gives 31 * (31 * 1 + 0)
        // + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mImage == null) ? 0 : mImage.hashCode());
        result = prime * result + ((mAltText == null) ? 0 : mAltText.hashCode());
        return result;
    }
}
