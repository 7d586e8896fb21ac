/*
 * Base for contributors that each edit one script property of an image element. It fixes the
 * object description, uses the image id as the display id, and its factory matches only elements
 * that are both an Element and an AbstractImage.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.Translation;

public abstract class ImageScriptContributor extends ElementScriptContributor<AbstractImage>
{
    public ImageScriptContributor(AbstractImage image)
    {
        super(image);
    }

    protected abstract static class Factory extends ElementScriptContributor.Factory<AbstractImage>
    {
        @Override
        public boolean matchesElement(Object element)
        {
            if(super.matchesElement(element))
            {
                if(element instanceof AbstractImage)
                {
                    return true;
                }
            }
            return false;
        }
    }

    public AbstractImage getImage()
    {
        return mElement;
    }

    /**
     * Wraps one Translation and gives its language as text; getLanguage needs the wrapped
     * translation to be non-null.
     */
    protected class TranslationHolder
    {
        private Translation mTranslation;

        TranslationHolder(Translation translation)
        {
            mTranslation = translation;
        }

        public String getLanguage()
        {
            return mTranslation.getLanguage().toString();
        }
    }

    @Override
    public String getContributorDisplayId()
    {
        // The display id is the image's own id.
        return mElement.getId();
    }

    @Override
    public String getObjectDescription()
    {
        return "ContentDesignerScriptEditor.Image";
    }
}
