/*
 * Adapts a designer model object to the Eclipse property sheet. The first call to
 * getPropertyDescriptors builds a table of rows of the form {id, category, descriptor} through
 * setupPropertyDescriptors, which subclasses extend. That call also stamps every row with the help
 * context. getPropertyValue and setPropertyValue route row, column and field type to the dialog
 * item or the element syntax, and each write fires a PropertyChangeEvent. A static map of default
 * values decides which properties can be reset. The caption helpers read translatable labels from
 * the provider's resource bundle and write new texts back to it and to the translation file.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.ModelResourceBundle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogFont;
import de.dorrevia.mtext.editor.model.IDialogItem;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.DefaultPropertySource;
import de.dorrevia.mtext.workbench.common.property.DialogUnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.EditableComboBoxCellEditor;
import de.dorrevia.mtext.workbench.common.property.EditableComboBoxPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.HelpIds;
import de.dorrevia.mtext.workbench.modeldesigner.Localizator;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.FieldTypesChangedListener;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.IPropertySource2;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public abstract class AbstractModelObjectPropertySource implements
        IPropertySource, IPropertySource2 {

    /**
     * Source and sink of every value: its dialog item holds row and column, and its element syntax
     * holds the field type and, in subclasses, the other attributes.
     */
    protected final AbstractModelObject mModelObject;

    protected static final String PROPERTY_ROW = "row";

    protected static final String PROPERTY_COL = "column";

    protected static final String CATEGORY_BASIC = Messages.getString("AbstractModelObjectPropertySource.CATEGORY_BASIC"); //$NON-NLS-1$

    protected static final String CATEGORY_POSITION = Messages.getString("AbstractModelObjectPropertySource.CATEGORY_POSITION"); //$NON-NLS-1$

    protected static final String PROPERTY_FIELD_TYPE = "fieldtype";

    /**
     * Each entry is {String id, String category, PropertyDescriptor}, matched by id at index 0.
     * The table is null until getPropertyDescriptors runs and again after
     * resetPropertyDescriptors. addPropertyDescriptor therefore only works while
     * setupPropertyDescriptors is being called from getPropertyDescriptors.
     */
    private ArrayList<Object[]> mPropertiesTable;

    protected Localizator mLocalizator = ModelDesignerPlugin.getDefault()
            .getLocalizator();

    static {
        // Runs once when the class loads, so the basic category gets its ordering priority before
        // any sheet is shown.
        DefaultPropertySource.addCategoryPriority(CATEGORY_BASIC, 1);
    }

    /**
     * Static, so one set of defaults is shared by every instance and subclass, keyed by property
     * id. It starts empty and is filled only through defineDefaultValue.
     */
    private static final HashMap DEFAULT_VALUES;
    static {
        DEFAULT_VALUES = new HashMap();
	}
    

    public AbstractModelObjectPropertySource(AbstractModelObject item) {
        mModelObject = item;
    }

    /**
     * Callers pass a ready Object[], and Java hands that array through as the varargs array
     * itself, so it becomes the row unchanged.
     */
    void addPropertyDescriptor(Object... value) {
        mPropertiesTable.add(value);
    }

    /**
     * Removes only the first row whose id equals key and does nothing if none matches; key must
     * not be null.
     */
    void removePropertyDescriptor(String key) {
        for (int i = 0; i < mPropertiesTable.size(); i++) {
            Object[] objects = (Object[]) mPropertiesTable.get(i);

            if (key.equals(objects[0])) {
                mPropertiesTable.remove(i);
                break;
            }
        }
    }

    /**
     * Returns the descriptor of the first matching row, or null when the id is absent; it needs
     * the table to be built already.
     */
    protected PropertyDescriptor getPropertyDescriptor(String key) {
        for (int i = 0; i < mPropertiesTable.size(); i++) {
            Object[] objects = (Object[]) mPropertiesTable.get(i);

            if (key.equals(objects[0])) {
                return (PropertyDescriptor) objects[2];
            }
        }
        return null;
    }

    /**
     * Dropping the table makes the next getPropertyDescriptors call rebuild all rows, including
     * help ids and the field type listener.
     */
    void resetPropertyDescriptors() {
        mPropertiesTable = null;
    }

    void setupPropertyDescriptors() {
        addPropertyDescriptor(new Object[] {
                PROPERTY_ROW,
                CATEGORY_POSITION,
                new DialogUnitValuePropertyDescriptor(PROPERTY_ROW,
                        mLocalizator.getString("ROW"),
                        DialogUnitValue.DialogUnit.RowsOffset, DialogUnitValue.ONE_ROW_OFFSET,
                        null) });

        addPropertyDescriptor(new Object[] {
                PROPERTY_COL,
                CATEGORY_POSITION,
                new DialogUnitValuePropertyDescriptor(PROPERTY_COL,
                        mLocalizator.getString("COLUMN"),
                        DialogUnitValue.DialogUnit.ColsOffset, DialogUnitValue.ONE_COL_OFFSET,
                        null) });

        // Container sources get no field type row, so only item sources expose the editable field
        // type combo.
        if (!(this instanceof ModelDialogContainerPropertySource)) {
            // values() is called again whenever the combo needs its list, so the list reflects the
            // current types and the current field type each time.
            final EditableComboBoxCellEditor.ValueProvider valueProvider = new EditableComboBoxCellEditor.ValueProvider() {

                @Override
                public String[] values() {
                    return getFieldTypesWithEmpty();
                }

            };
            // A new listener is registered on every rebuild. When the provider's field types
            // change, it tells the value provider so the open combo refreshes.
            mModelObject.getDialogFactoryProvider().addFieldTypesListener(
                    new FieldTypesChangedListener() {

                        @Override
                        public void fieldTypesChanged() {
                            valueProvider.valuesChanged();
                        }

                    });
            addPropertyDescriptor(new Object[] {
                    PROPERTY_FIELD_TYPE,
                    CATEGORY_BASIC,
                    new EditableComboBoxPropertyDescriptor(PROPERTY_FIELD_TYPE,
                            mLocalizator.getString("FIELD_TYPE"),
                            valueProvider)});
        }

    }
    
    // Empty entry first; a current field type that is not among the known types is kept as second entry
    private String[] getFieldTypesWithEmpty() {
        // Example: types {"A","B"} with current "C" gives {"", "C", "A", "B"}; with current "A",
        // null or "", it gives {"", "A", "B"}.
        String[] types =  mModelObject.getDialogFactoryProvider().getFieldTypes();
        // Casts the element to AbstractFieldSyntax, so this is only valid for field elements.
        String current = ((AbstractFieldSyntax)mModelObject.getElement()).getFieldType();
        // A null or empty current type counts as already listed, so no second entry is added for
        // it.
        boolean existing =  current == null || current.length() == 0;
        if (!existing) {
            for (int i = 0; i < types.length; i++) {
                if (types[i].equals(current)) {
                    existing = true;
                    break;
                }
            }
        }
        String[] result;
        int from;
        if (existing) {
            result = new String[types.length + 1];
            from = 1;
        }
        else {
            result = new String[types.length + 2];
            result[1] = current;
            from = 2;
        }
        // The copy starts at index from, 1 or 2, so it never overwrites the leading empty entry or
        // the kept current type.
        System.arraycopy(types, 0, result, from, types.length);
        result[0] = "";
        return result;
    }


    /**
     * The source itself is the editable value, so the sheet hands ids back to this object's get
     * and set methods.
     */
    public Object getEditableValue() {
        return this;
    }

    /**
     * Final, so every subclass shares the lazy build: setup runs once per table, then the
     * qualified help id is set on every row, including rows the subclass added.
     */
    public final IPropertyDescriptor[] getPropertyDescriptors() {
        if (mPropertiesTable == null) {
            mPropertiesTable = new ArrayList<Object[]>();
            setupPropertyDescriptors();
            String helpContextId = getHelpContextId();
            if (helpContextId != null) {
                helpContextId = HelpIds.qualifiedContextId(helpContextId);
                for (int i = 0; i < mPropertiesTable.size(); i++) {
                    Object[] objects = (Object[]) mPropertiesTable.get(i);
                    PropertyDescriptor descriptor = (PropertyDescriptor) objects[2];
                    descriptor.setHelpContextIds(helpContextId);
                }

            }
        }
        // The category is reapplied on every call from column 1 of each row, while the help id is
        // applied only at build time.
        IPropertyDescriptor[] propertyDescriptors = new IPropertyDescriptor[mPropertiesTable
                .size()];

        for (int i = 0; i < mPropertiesTable.size(); i++) {
            Object[] objects = (Object[]) mPropertiesTable.get(i);

            PropertyDescriptor descriptor = (PropertyDescriptor) objects[2];
            (propertyDescriptors)[i] = descriptor;
            descriptor.setCategory((String) objects[1]);
        }
        return propertyDescriptors;
    }

    protected abstract String getHelpContextId();

    /**
     * Returns null when the model object has no dialog item or the id is not one of the three base
     * ids. Subclasses check their own ids first and then delegate here.
     */
    public Object getPropertyValue(Object id) {
        IDialogItem dialogItem = mModelObject.getDialogItem();
        if (dialogItem != null) {
	        if (id.equals(PROPERTY_ROW)) {
	            return dialogItem.getRow();
	        }
	        else if (id.equals(PROPERTY_COL)) {
	            return dialogItem.getColumn();
	        }
	        else if (PROPERTY_FIELD_TYPE.equals(id)) {
	            // The field type comes from the element syntax, but it is only returned when a
	            // dialog item exists.
	            return ((AbstractFieldSyntax)mModelObject.getElement()).getFieldType();
	        }
        }
        return null;
    }

    /**
     * Always true, so the sheet treats every property as explicitly set.
     */
    public boolean isPropertySet(Object id) {
        return true;
    }

    /**
     * Package-private and static, so a default registered here affects all instances from then on.
     */
    static void defineDefaultValue(Object propertyId, Object value) {
        DEFAULT_VALUES.put(propertyId, value);
    }

    /**
     * Applies the stored default through setPropertyValue, so the same event fires as for a user
     * edit. A default stored as null still counts, because the check uses containsKey.
     */
    public void resetPropertyValue(Object id) {
        if (DEFAULT_VALUES.containsKey(id)) {
            Object value = DEFAULT_VALUES.get(id);
            setPropertyValue(id, value);
        }
    }

    /**
     * Does nothing when the model object has no dialog item. Each handled id fires one
     * PropertyChangeEvent, and unknown ids are ignored.
     */
    public void setPropertyValue(Object id, Object value) {
        IDialogItem dialogItem = mModelObject.getDialogItem();
        if (dialogItem != null) {
            if (id.equals(PROPERTY_ROW)) {
                dialogItem.setRow((DialogUnitValue) value);
                this.mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
            }
            else if (id.equals(PROPERTY_COL)) {
                dialogItem.setColumn((DialogUnitValue) value);
                this.mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
            }
            else if (PROPERTY_FIELD_TYPE.equals(id)) {
                String fieldTypeName = (String)value;
                // The leading empty combo entry clears the field type: "" becomes null before it
                // is stored, while null stays null.
                if (fieldTypeName != null && fieldTypeName.length() == 0) {
                    fieldTypeName = null;
                }
                ((AbstractFieldSyntax)mModelObject.getElement()).setFieldType(fieldTypeName);
                this.mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
            }
        }
    }

    /**
     * Copies the red, green and blue components one to one into an SWT RGB.
     */
    protected RGB converToRGB(Color kwColor) {
        return new RGB(kwColor.r(), kwColor.g(), kwColor.b());
    }

    protected Color convertToColor(RGB value) {
        return new Color(value.red, value.green, value.blue);
    }

    /**
     * Paired with getNullString: null maps to "" for editors, and "" maps back to null for the
     * model.
     */
    protected String getNotNullString(String value) {
        return value == null ? "" : value; //$NON-NLS-1$
    }

    protected String getNullString(String value) {
        return "".equals(value) ? null : value; //$NON-NLS-1$
    }

    /**
     * A property is resettable exactly when a default was registered for its id through
     * defineDefaultValue.
     */
    public boolean isPropertyResettable(Object id) {
    	return DEFAULT_VALUES.containsKey(id);
    }
    
    /**
     * Returns the label unchanged when there is no bundle or no resource key. Otherwise it sets
     * the label's default text to the bundle entry for that key, or leaves it as parsed if the key
     * is missing, and returns the rebuilt label string.
     */
    Object extractTranslatableCaption(String label) {
        ResourceBundle bundle = mModelObject.getDialogFactoryProvider()
                .getResourceBundle();
        if (bundle != null) {
            InternationalLabel tr = new InternationalLabel(label);
            String key = tr.getResourceKey();
            if (key != null) {
                try {
                    String value = bundle.getString(key);
                    tr.setDefaultValue(value);
                }
                catch (MissingResourceException ex) {
                }
                return tr.toString();
            }
        }
        return label;
    }

    /**
     * Chooses the key from the new value first, then from the current caption, and only then
     * allocates a free key from the document. The target caption gets that key with its current
     * default text, while the new text goes to the bundle and the locale's translation file.
     * Without a bundle the raw value is stored, and both paths fire one event at the end.
     */
    void storeTranslatableCaption(String value,
            IDefaultLanguageCaptionTarget label) {
        ResourceBundle bundle = mModelObject.getDialogFactoryProvider()
                .getResourceBundle();
        InternationalLabel intl = new InternationalLabel(value);
        if (bundle != null) {
            MTextDocumentSyntax document = mModelObject
                    .getDialogFactoryProvider().getRootSyntax();
            String key = intl.getResourceKey();
            InternationalLabel original = new InternationalLabel(label
                    .getCaption());
            if (key == null) {
                // no key in the new value: reuse the key of the current caption
                key = original.getResourceKey();
                if (key == null) {
                    // no key at all yet: allocate a free one
                    key = CommonPlugin.getInstance().getFreeTranslationResourceKey(document);
                    original = new InternationalLabel(key, original.getDefaultValue());
                }
            }
            else {
                // we have the same resource key and write a new
                // default value
                original = new InternationalLabel(key, original.getDefaultValue());
            }
            label.setCaption(original.toString());

            // Only a ModelResourceBundle is updated in memory; this lets a later
            // extractTranslatableCaption see the new text without reloading.
            if (bundle instanceof ModelResourceBundle) {
                ((ModelResourceBundle) bundle).put(key, intl.getDefaultValue());
            }

            Locale language = bundle.getLocale();

            // The translation file is chosen by document name and the bundle's locale, so the edit
            // lands in the file for the language currently shown.
            IFile file = CommonPlugin.getInstance().getTranslationPropertyFile(
                    document.getDocumentName(), language);
            try {
                CommonPlugin
                        .getInstance()
                        .updateTranslationFile(
                                new NullProgressMonitor(),
                                file,
                                Collections.singletonMap(key, intl
                                        .getDefaultValue()));
            }
            catch (IOException ex) {
        		// Failures are logged and shown to the user, but the caption has already been set
        		// on the target and the event below still fires.
        		CommonPlugin.logError(this.getClass(), "Error saving translation" , ex); //$NON-NLS-1$
                CommonPlugin
                        .errorMessage(
                                this.getClass(),
                                Messages.getString("ResourceBundleStringPropertyDialog.ERROR_SAVING_TITLE"), //$NON-NLS-1$
                                ex.getLocalizedMessage());
            }
            catch (CoreException ex) {
        		CommonPlugin.logError(this.getClass(), "Error saving translation" , ex); //$NON-NLS-1$
                CommonPlugin
                        .errorMessage(
                                this.getClass(),
                                Messages.getString("ResourceBundleStringPropertyDialog.ERROR_SAVING_TITLE"), //$NON-NLS-1$
                                ex.getLocalizedMessage());
            }
        } else {
            label.setCaption(value);
        }
        mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    
    /**
     * Looks up the color for the template's font index in its dialog syntax. It returns null when
     * the template is not an IDialogFont or has no dialog syntax.
     */
    protected Color getColorData(AbstractFieldSyntax template) {
        if (template instanceof IDialogFont) {
            int fontIndex = ((IDialogFont) template).getFontIndex();
            ModelDialogSyntax dialogSyntax = template
                    .getModelDialogSyntax();
            if (dialogSyntax != null) {
                return dialogSyntax.getColor(fontIndex);
            }
        }
        return null;
    }

    /**
     * Same lookup as getColorData but returns the font entry for the font index, with the same
     * null cases.
     */
    protected DialogFont getFontData(AbstractFieldSyntax template) {
        if (template instanceof IDialogFont) {
            int fontIndex = ((IDialogFont) template).getFontIndex();
            ModelDialogSyntax dialogSyntax = template
                    .getModelDialogSyntax();
            if (dialogSyntax != null) {
                DialogFont font = dialogSyntax.getFontData(fontIndex);
                return font;
            }
        }
        return null;
    }

}
