/*
 * Builds the spelling preference block: two language combo editors, one for text and one for
 * descriptions, backed by the plugin's preference store. createControl builds the panel and both
 * editors. initialize then attaches this object as listener and the store to each editor and loads
 * its value, so it has to run after createControl. Validity is kept in mValid from the editors'
 * IS_VALID events and gates canPerformOk. performOk stores the values, performRevert reloads them
 * and performDefaults loads the defaults.
 */
package de.dorrevia.mtext.workbench.spell;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.texteditor.spelling.IPreferenceStatusMonitor;
import org.eclipse.ui.texteditor.spelling.ISpellingPreferenceBlock;

/**
 * The spell-preferences for the spelling engine.
 */
public class MSpellPreferences implements ISpellingPreferenceBlock, IPropertyChangeListener {
    
    /**
     * Stored value meaning no spell checking; it is offered only in the description combo.
     */
    static final String LANGUAGE_NONE = "none";
    /**
     * Stored value for taking the description language from the model; MSpellEngine leaves the
     * line locale unchanged when the description locale's language equals this text.
     */
    static final String LANGUAGE_FROM_MODEL = "??";
    /**
     * Stored value for the first entry of both combos, labelled with the display name of the JVM
     * default locale.
     */
    static final String LANGUAGE_DEFAULT = "default";
    
    /**
     * Preference store keys under which the two combos save their selected values.
     */
    public static String DEFAULT_TEXT_SPELL_LANGUAGE = "de.dorrevia.mtext.workbench.spell.defaultLanguage";
    public static String DEFAULT_DESCRIPTION_SPELL_LANGUAGE = "de.dorrevia.mtext.workbench.spell.defaultDescriptionLanguage";
    
    private final ArrayList<FieldEditor> mFields = new ArrayList<FieldEditor>();
    private Composite mMainPanel;
    /**
     * Stays false until checkState runs in initialize or performDefaults.
     */
    private boolean mValid;
        
    /** {@inheritDoc} */
    public Control createControl(Composite parent) {
        mMainPanel = new Composite(parent, SWT.NONE);
        mMainPanel.setLayout(new GridLayout());
        createFieldEditors(mMainPanel);
        return mMainPanel;
    }

    private void addField(FieldEditor field) {
        mFields.add(field);
    }
        
    boolean isValid() {
        return mValid;
    }
    
    void setValid(boolean valid) {
        this.mValid = valid;
    }
    
    private void createFieldEditors(Composite parent) {

        // If the dictionaries cannot be listed, this set is empty and the combos offer only the
        // fixed entries.
        Set<Locale> spellLanguages = MSpellEngine.getAvailableLanguages();
        ArrayList<String[]> values = new ArrayList<String[]>();
        for (Locale locale : spellLanguages) {
            // Each entry is a label and value pair: the label is shown in the combo and the
            // Locale.toString value is stored.
            values.add(new String[] { locale.getDisplayName(), locale.toString() });
        }

        // Sorted by display name with the default locale's collator before the fixed entries are
        // inserted at the front, so those always stay on top.
        Collections.sort(values, new Comparator() {

            private final Collator mColator = Collator.getInstance(Locale.getDefault());
            
            @Override
            public int compare(Object o1, Object o2) {
                String[] v1 = (String[]) o1;
                String[] v2 = (String[]) o2;
                return mColator.compare(v1[0], v2[0]);
            }
        });

        String defaultLanguageName = Messages.format("MSpellPreferences.DEFAULT_LANGUAGE_VALUE", Locale.getDefault().getDisplayName());
        values.add(0, new String[] { defaultLanguageName, LANGUAGE_DEFAULT });

        // toArray copies into a new array, so the inserts at positions 1 and 2 below do not change
        // the text combo's entries.
        String[][] languages = values.toArray(new String[values.size()][]);
        
        ComboFieldEditor fe = new ComboFieldEditor(DEFAULT_TEXT_SPELL_LANGUAGE, Messages.getString("MSpellPreferences.DEFAULT_LANGUAGE_CAPTION"), languages, parent);

        addField(fe);
        
        // The description combo order becomes default, none, from model, then the sorted
        // languages.
        values.add(1, new String[] { Messages.getString("MSpellPreferences.NO_SPELLING_VALUE"), LANGUAGE_NONE });
        values.add(2, new String[] { Messages.getString("MSpellPreferences.FROM_MODEL_VALUE"), LANGUAGE_FROM_MODEL });

        languages = values.toArray(new String[values.size()][]);
        
        fe = new ComboFieldEditor(DEFAULT_DESCRIPTION_SPELL_LANGUAGE, Messages.getString("MSpellPreferences.COMMENT_LANGUAGE_CAPTION"), languages, parent);
        
        addField(fe);
    }

    /** {@inheritDoc} */
    public boolean canPerformOk() {
        return isValid();
    }

    /** {@inheritDoc} */
    public void initialize(IPreferenceStatusMonitor statusMonitor) {
        // Set the property-change listener and the preference store on all fields
        // and load their values.
        for (FieldEditor pe : mFields) {
            pe.setPropertyChangeListener(this);
            pe.setPreferenceStore(SpellcheckerPlugin.getDefault().getPreferenceStore());
            pe.load();
        }
        // Sets the initial validity, since no IS_VALID event has arrived yet.
        checkState();
    }

    /** {@inheritDoc} */
    public void performRevert() {
        for (FieldEditor pe : mFields) {
            pe.load();
        }
    }

    /** {@inheritDoc} */
    public void setEnabled(boolean enabled) {
        int cnt = mFields.size();
        for(int i=0; i<cnt; ++i) {
            FieldEditor editor = mFields.get(i);
            // Uses mMainPanel as the editors' parent, so this needs createControl to have run.
            editor.setEnabled(enabled, mMainPanel);
        }
    }

    /** {@inheritDoc} */
    public void dispose() {
        for (FieldEditor editor : mFields) {
            editor.setPage(null);
            editor.setPropertyChangeListener(null);
            editor.setPreferenceStore(null);
        }
    }

    /** {@inheritDoc} */
    public void performDefaults() {
        for (FieldEditor fld : mFields) {
            fld.loadDefault();
        }
        checkState();
    }

    //
    // Called on OK press in the preferences dialog.
    //
    public void performOk() {
        for (FieldEditor pe : mFields) {
            pe.store();
        }
    }
    
    //
    // Called on valid-change in one of the monitored property-fields.
    //
    public void propertyChange(PropertyChangeEvent event) {
        // Value changes are ignored here; only validity changes matter for canPerformOk.
        if (event.getProperty().equals(FieldEditor.IS_VALID)) {
            boolean newValue = ((Boolean) event.getNewValue()).booleanValue();
            // A field becoming valid does not make the block valid if another field is still
            // invalid, so all fields are rechecked; a single invalid field is enough to mark the
            // block invalid.
            if (newValue) {
                // a field became valid, so all editors
                // must be checked
                checkState();
            }
            else {
                setValid(newValue);
            }
        }
    }
    
    // 
    // Checks the state for all fields to be valid. The check stops at the
    // first invalid field.
    //
    protected void checkState() {
        boolean valid = true;
        for (FieldEditor editor : mFields) {
            valid = valid && editor.isValid();
            if(!valid) {
                break;
            }
        }
        setValid(valid);
    }
    
}
