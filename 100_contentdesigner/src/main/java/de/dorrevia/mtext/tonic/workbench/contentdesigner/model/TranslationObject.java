/*
 * Tree node for one translation element, labelled with its element type and its language in
 * quotes. The expanded label adds the display id when there is one; the collapsed label adds the
 * translation's span text instead. It accepts no children and cannot be extracted to a model.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import org.eclipse.jface.viewers.StyledString;

public class TranslationObject extends AbstractElementObject<Translation>
{
    public TranslationObject(Translation element, AbstractObject parent, ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    /**
     * A null language becomes an empty string, so the label still shows an empty pair of quotes.
     */
    private static String formatLanguageId(Language language)
    {
        if (language == null)
            return "";    
        return language.toString(true, true);
    }

    /**
     * Adds a leading space and double quotes, so abc becomes a space followed by "abc", and
     * appended parts stay apart.
     */
    private static String quote(String s)
    {
        return " \"" + s + "\"";
    }

    public Language getLanguage()
    {
        return mElement.getLanguage();
    }

    @Override
    public StyledString getLabel(boolean expanded, boolean indent)
    {
        String languageId = formatLanguageId(mElement.getLanguage());

        StyledString label = new StyledString();
        String objectName = getElementType();
        if (expanded)
        {
            label.append(objectName, getNameStyle());
            label.append(quote(languageId), getIdStyle());

            // The display id is appended only when it is not empty.
            String id = getDisplayId();
            if (Utils.isNotEmpty(id))
                label.append(quote(id), getIdStyle());
        }
        else
        {
            label.append(objectName, getNameStyle());
            label.append(quote(languageId), getIdStyle());
    
            // The collapsed form shows the translation's text, joined from its spans by
            // ParObject.getTextFromSpans.
            label.append(quote(ParObject.getTextFromSpans(mElement, true)), ParObject.getTextStyle());
        }

        return label;
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
        return PropertyDescriptors.AbstractElementObjectPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public boolean canAcceptChild(AbstractObject child)
    {
        return false;
    }

    @Override
    public boolean canExtractToModel()
    {
        return false;
    }
}
