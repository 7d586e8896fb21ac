/*
 * Adds translatable caption, true text and false text, plus font and color, to a checkbox's
 * properties, and drops the inherited "checking" row. Each of the three texts is wrapped in an
 * IDefaultLanguageCaptionTarget, so one key provider and one storeTranslatableCaption call handle
 * any of them. Reads run through extractTranslatableCaption, and writes to font and color go
 * straight to the CheckboxFieldSyntax element with a change event. Any other id falls through to
 * VariableDialogItemPropertySource.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.SystemColorPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.CheckboxFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.model.CheckBoxObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;

public class CheckBoxPropertySource extends VariableDialogItemPropertySource {

    public static final String PROPERTY_CAPTION = "caption";

    public static final String PROPERTY_TRUE_TEXT = "truetext";

    public static final String PROPERTY_FALSE_TEXT = "falsetext";

    protected static final String PROPERTY_FONT = "font";

    protected static final String PROPERTY_COLOR = "color";

    
    public CheckBoxPropertySource(CheckBoxObject checkBoxObject) {
        super(checkBoxObject, false);
    }

    @Override
    protected String getHelpContextId() {
        return "ID_CheckboxProperties";
    }

    /**
     * The super call must run first, because the "checking" row only exists after it, and removal
     * matches by id.
     */
    void setupPropertyDescriptors() {
        super.setupPropertyDescriptors();
        removePropertyDescriptor("checking");

        // The root syntax supplies the document name for the translation file and the document
        // used by each key provider.
        MTextDocumentSyntax document = mModelObject.getDialogFactoryProvider()
        .getRootSyntax();

        // Each translatable row gets its own key provider, bound to the target for that one text
        // and to the provider's current resource bundle.
        addPropertyDescriptor(new Object[] {
                PROPERTY_CAPTION,
                CATEGORY_BASIC,
                new ResourceBundleStringPropertyDescriptor(PROPERTY_CAPTION,
                        mLocalizator.getString("CAPTION"), document.getDocumentName(), 
                        new ModelTranslationKeyProvider(document, getCaptionTarget((CheckboxFieldSyntax)mModelObject.getElement()),
                        mModelObject.getDialogFactoryProvider().getResourceBundle()), true) });

        addPropertyDescriptor(new Object[] {
                PROPERTY_TRUE_TEXT,
                CATEGORY_BASIC,
                new ResourceBundleStringPropertyDescriptor(PROPERTY_TRUE_TEXT,
                        mLocalizator.getString("TRUE_TEXT"), document.getDocumentName(), 
                        new ModelTranslationKeyProvider(document, getTrueTextCaptionTarget((CheckboxFieldSyntax)mModelObject.getElement()),
                        mModelObject.getDialogFactoryProvider().getResourceBundle()), true) });
        
        addPropertyDescriptor(new Object[] {
                PROPERTY_FALSE_TEXT,
                CATEGORY_BASIC,
                new ResourceBundleStringPropertyDescriptor(PROPERTY_FALSE_TEXT,
                        mLocalizator.getString("FALSE_TEXT"), document.getDocumentName(), 
                        new ModelTranslationKeyProvider(document, getFalseTextCaptionTarget((CheckboxFieldSyntax)mModelObject.getElement()),
                        mModelObject.getDialogFactoryProvider().getResourceBundle()), true) });
        
        // Font and color rows use the same CATEGORY_BASIC as the texts, which the base class gives
        // priority 1.
        addPropertyDescriptor(new Object[] {
                PROPERTY_FONT,
                CATEGORY_BASIC,
                new FontPropertyDescriptor(PROPERTY_FONT, mLocalizator
                        .getString("FONT")) });

        addPropertyDescriptor(new Object[] {
                PROPERTY_COLOR,
                CATEGORY_BASIC,
                new SystemColorPropertyDescriptor(PROPERTY_COLOR, mLocalizator
                        .getString("COLOR"))});
    }
    
    /**
     * Null texts become "" before extraction, so the editor never receives null for the three text
     * properties. Font and color are looked up through the template's font index.
     */
    public Object getPropertyValue(Object id) {
        CheckboxFieldSyntax checkbox = (CheckboxFieldSyntax) mModelObject
                .getElement();
        if (id.equals(PROPERTY_CAPTION)) {
            return extractTranslatableCaption(getNotNullString(checkbox.getCaption()));
        } else if (PROPERTY_FALSE_TEXT.equals(id)) {
            return extractTranslatableCaption(getNotNullString(checkbox.getFalseText()));
        } else if (PROPERTY_TRUE_TEXT.equals(id)) {
            return extractTranslatableCaption(getNotNullString(checkbox.getTrueText()));
        } else if (PROPERTY_FONT.equals(id)) {
            return getFontData(checkbox);
        } else if (PROPERTY_COLOR.equals(id)) {
            return getColorData(checkbox);
        } else {
            return super.getPropertyValue(id);
        }
    }

    public void setPropertyValue(Object id, Object value) {
        CheckboxFieldSyntax checkbox = (CheckboxFieldSyntax) mModelObject
                .getElement();

        if (id.equals(PROPERTY_CAPTION)) {
            // This branch relies on the single event fired inside storeTranslatableCaption, while
            // the true and false text branches fire a second event after it.
            storeTranslatableCaption((String)value, getCaptionTarget(checkbox));
        } else if (PROPERTY_FALSE_TEXT.equals(id)) {
            storeTranslatableCaption((String)value, getFalseTextCaptionTarget(checkbox));
            this.mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        } else if (PROPERTY_TRUE_TEXT.equals(id)) {
            storeTranslatableCaption((String)value, getTrueTextCaptionTarget(checkbox));
            this.mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        } else if (id.equals(PROPERTY_FONT)) {
            // Font and color are cast and stored directly, with no translation step; they are read
            // back through getFontData and getColorData.
            DialogFont dialogFont = (DialogFont) value;
            checkbox.setFont(dialogFont);
            this.mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        } else if (PROPERTY_COLOR.equals(id)) {
            Color color = (Color) value;
            checkbox.setColor(color);
            this.mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        } else {
            super.setPropertyValue(id, value);
        }
    }
    
    /**
     * Returns a new adapter that captures the given checkbox, so reads and writes go straight to
     * that syntax object's caption.
     */
    private IDefaultLanguageCaptionTarget getCaptionTarget(final CheckboxFieldSyntax checkbox) {
        return new IDefaultLanguageCaptionTarget() {

            @Override
            public void setCaption(String caption) {
                checkbox.setCaption(caption);
            }

            @Override
            public String getCaption() {
                return checkbox.getCaption();
            }
            
        };
    }
    
    /**
     * Same adapter shape as getCaptionTarget, but bound to the true text, so
     * storeTranslatableCaption can set a key on that text alone.
     */
    private IDefaultLanguageCaptionTarget getTrueTextCaptionTarget(final CheckboxFieldSyntax checkbox) {
        return new IDefaultLanguageCaptionTarget() {

            @Override
            public void setCaption(String caption) {
                checkbox.setTrueText(caption);
            }

            @Override
            public String getCaption() {
                return checkbox.getTrueText();
            }
            
        };
    }

    /**
     * Same adapter shape, bound to the false text, which is used both by the key provider and when
     * storing a new value.
     */
    private IDefaultLanguageCaptionTarget getFalseTextCaptionTarget(final CheckboxFieldSyntax checkbox) {
        return new IDefaultLanguageCaptionTarget() {

            @Override
            public void setCaption(String caption) {
                checkbox.setFalseText(caption);
            }

            @Override
            public String getCaption() {
                return checkbox.getFalseText();
            }
            
        };
    }

}
