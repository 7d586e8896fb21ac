/*
 * Edits the plugin's general settings in the content designer store. The controls are an
 * auto-refresh switch, a script-timeout switch with a seconds field, two more switches, a
 * text-insertion charset combo and a template-testing host address. Only the timeout switch and
 * the seconds field interact. The seconds field is enabled only when the switch is on, and that
 * state is set in three places. It is applied after stored values load in initialize, on each
 * switch change in propertyChange, and after Restore Defaults in performDefaults.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.preference;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.SortedMap;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

@SuppressWarnings("restriction")
public class MTextTonicPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
    /**
     * Kept in a field because its enabled state is toggled after creation, in three methods.
     */
    private IntegerFieldEditor mScriptTimeoutSecs;
    
    private BooleanFieldEditor mAutomaticRefreshOfMultipleReferencedModels;

    /**
     * propertyChange matches events against this editor by reference to find checkbox toggles.
     */
    private BooleanFieldEditor mUseScriptTimeout;
    
    
    /**
     * No-arg constructor
     */
    public MTextTonicPreferencePage()
    {
        // In GRID style, each editor becomes a row of label and control columns, and all editors
        // share one parent composite.
        super(FieldEditorPreferencePage.GRID);
        // The store must be set before the editors are created, because every editor loads from
        // and saves to it.
        setPreferenceStore(ContentDesignerPlugin.getDefault().getPreferenceStore());
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    public void init(IWorkbench workbench)
    {
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
     */
    @Override
    protected void createFieldEditors()
    {
        mAutomaticRefreshOfMultipleReferencedModels = new BooleanFieldEditor(
            PreferenceConstants.AUTOMATIC_REFRESH_OF_MULTIPLE_REFERENCED_MODELS, 
            Messages.getString("MTextTonicPreferencePage.AUTOMATIC_REFRESH_OF_MULTIPLE_REFERENCED_MODELS"), 
            getFieldEditorParent());
        
        mUseScriptTimeout =  new BooleanFieldEditor(
                        PreferenceConstants.MAX_SCRIPT_TIMEOUT_CHECK, 
                        Messages.getString("MTextTonicPreferencePage.MAX_SCRIPT_TIMEOUT_CHECK"), 
                        getFieldEditorParent());
        
        mScriptTimeoutSecs = new IntegerFieldEditor(
                        PreferenceConstants.MAX_SCRIPT_TIMEOUT, 
                        Messages.getString("MTextTonicPreferencePage.MAX_SCRIPT_TIMEOUT"), 
                        getFieldEditorParent());
        // Values from 1 to 3600 inclusive are accepted; 0 or 3601 marks the editor invalid, which
        // makes the page invalid so OK cannot apply it.
        mScriptTimeoutSecs.setValidRange(1, 3600);
        // An empty text is rejected as well, so clearing the field also makes the page invalid.
        mScriptTimeoutSecs.setEmptyStringAllowed(false);
        
        // The order of addField calls is the order the rows appear on the page.
        addField(mAutomaticRefreshOfMultipleReferencedModels);
        
        addField(mUseScriptTimeout);
        addField(mScriptTimeoutSecs);

        addField(new BooleanFieldEditor(
            PreferenceConstants.EDITABLE_INLINE_FIELDS, 
            Messages.getString("MTextTonicPreferencePage.EDITABLE_INLINE_FIELDS"), 
            getFieldEditorParent()));

        addField(new BooleanFieldEditor(
            PreferenceConstants.SHOW_VALIDATION_PROBLEMS, 
            Messages.getString("MTextTonicPreferencePage.SHOW_VALIDATION_PROBLEMS"), 
            getFieldEditorParent()));

        // The second element of each pair is what gets stored; the default "none" set in
        // PreferenceInitializer matches the first entry.
        addField(new ComboFieldEditor(
            PreferenceConstants.VALIDATE_TEXT_INSERTION, 
            Messages.getString("MTextTonicPreferencePage.VALIDATE_TEXT_INSERTION"), 
            getValidateTextInsertionValues(), 
            getFieldEditorParent()));
        
        // 20 is the text width in characters; the address text is not checked for format.
        addField(new StringFieldEditor(
            PreferenceConstants.TEMPLATE_TESTING_LOCALHOST_IP_ADDRESS, 
            Messages.getString("MTextTonicPreferencePage.TEMPLATE_TESTING_LOCALHOST_IP_ADDRESS"), 
            20, 
            getFieldEditorParent()));
    }
    
    /**
     * Builds [label, value] pairs: "none" and "auto" first, then one pair per charset the running
     * JVM supports. The charsets come in the sorted key order of Charset.availableCharsets, keyed
     * by canonical name.
     */
    private String[][] getValidateTextInsertionValues()
    {
        ArrayList<String[]> result = new ArrayList<String[]> ();
        
        result.add(new String[] { Messages.getString("MTextTonicPreferencePage.DO_NOT_CHECK"), "none" });
        result.add(new String[] { Messages.getString("MTextTonicPreferencePage.AUTO"), "auto" });

        SortedMap<String, Charset> availableCharsets = Charset.availableCharsets();
        for(String charset: availableCharsets.keySet())
        {
            // The label is a localized pattern filled with the charset name, and the stored value
            // is the bare canonical name.
            result.add(new String[] { Messages.format("MTextTonicPreferencePage.CODEPAGE", charset), charset });
        }
        
        return result.toArray(new String[result.size()][]);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) 
    {
        // The base class runs first so that its own validity handling still happens for every
        // event.
        super.propertyChange(event);
        
        // The instanceof test guards the cast, so events whose new value is not a Boolean are
        // ignored.
        if(event.getSource() == mUseScriptTimeout && event.getNewValue() instanceof Boolean)
        {
            mScriptTimeoutSecs.setEnabled((Boolean)event.getNewValue(), getFieldEditorParent());
        }
    }

    
    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.PreferencePage#initialize()
     */
    @Override
    protected void initialize()
    {
        // super loads every editor from the store, so getBooleanValue on the next line sees the
        // stored checkbox state; for example, a stored false opens the page with the seconds field
        // greyed out.
        super.initialize();
        mScriptTimeoutSecs.setEnabled(mUseScriptTimeout.getBooleanValue(), getFieldEditorParent());
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.FieldEditorPreferencePage#performDefaults()
     */
    @Override
    protected void performDefaults()
    {
        // Each editor is reset to its store default first, so the checkbox reads its default
        // before enablement is reapplied.
        super.performDefaults();
        
        // After defaults are restored, the timeout field's enablement follows the default
        // checkbox value.
        mScriptTimeoutSecs.setEnabled(mUseScriptTimeout.getBooleanValue(), getFieldEditorParent());
    }



}
