/*
 * Holds the data binding definition of a TONIC template, keeping the template's root resource and
 * parsed root part alongside the inherited settings. The locale-aware icon and preview image
 * lookups read localized URIs from the root part. They fall back to the inherited plain names when
 * the locale is null or the root part has no such URI.
 */
package de.dorrevia.mtext.tonic.format.data;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.part.RootPart;

import java.util.Locale;

public class TonicDataBindingDefinition extends DataBindingDefinition {
    private IResource mRootResource;
    private RootPart mRootPart;

    /**
     * The template's full name goes through the inherited setter; the root resource and root part
     * stay null until their setters are called.
     */
    public TonicDataBindingDefinition(DocumentName templateName) {
        setTemplateName(templateName.getFullName());
    }

    public RootPart getRootPart() {
        return mRootPart;
    }

    public IResource getRootResource() {
        return mRootResource;
    }

    public void setRootPart(RootPart rootPart) {
        mRootPart = rootPart;
    }

    public void setRootResource(IResource root) {
        mRootResource = root;
    }

    public DocumentType getTemplateType() {
        return DocumentType.TONIC;
    }

    /**
     * Builds a Language from the locale's language, country and variant and asks the root part's
     * localized icon URI for that language. A non-null locale requires setRootPart to have run
     * first, because mRootPart is read without a check.
     */
    public String getIconName(Locale locale) {
        if (locale != null) {
            Localizable iconUri = mRootPart.getIconUri();
            if (iconUri != null) {
                Language language = Language.newLanguage(locale.getLanguage(), locale.getCountry(),
                        locale.getVariant());
                return iconUri.getValue(language);
            }
        }
        return getIconName();
    }

    /**
     * Same lookup as getIconName(Locale), but on the root part's preview image URI, falling back
     * to the inherited image name.
     */
    public String getImageName(Locale locale) {
        if (locale != null) {
            Localizable iconUri = mRootPart.getPreviewImageUri();
            if (iconUri != null) {
                Language language = Language.newLanguage(locale.getLanguage(), locale.getCountry(),
                        locale.getVariant());
                return iconUri.getValue(language);
            }
        }
        return getImageName();
    }
}
