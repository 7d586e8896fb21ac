/*
 * Sets default values for the three content preferences, reading each from a template resource
 * bundled under /templates/ and storing the text in the plugin's preference store.
 */
package de.dorrevia.mtext.workbench.modeldesigner.preference;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer
{

    private final String TEMPLATE_PATH = "/templates/";

    @Override
    public void initializeDefaultPreferences()
    {
        IPreferenceStore preferenceStore = ModelDesignerPlugin.getDefault().getPreferenceStore();

        initTemplate(preferenceStore, TEMPLATE_PATH + "new_model.template",
            PreferenceConstants.NEW_MODEL_CONTENTS);
        initTemplate(preferenceStore, TEMPLATE_PATH + "document_defaults.template",
            PreferenceConstants.NEW_DOCUMENT_DEFAULTS_CONTENTS);
        initTemplate(preferenceStore, TEMPLATE_PATH + "sgnend.template",
            PreferenceConstants.NEW_SGNEND_CONTENTS);
    }

    private void initTemplate(final IPreferenceStore preferenceStore, final String fileName,
        final String prefKey)
    {
        // The system separator is appended after every line, the last one included, so a template
        // with lines a and b becomes a, separator, b, separator.
        final String lineSeparator = Constants.getSystemLineSeparator();
        BufferedReader in = null;
        StringBuilder tmp = new StringBuilder();

        try
        {
            in =
                new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(fileName)));

            String line = "";

            while ((line = in.readLine()) != null)
            {
                tmp.append(line).append(lineSeparator);
            }

        }
        catch (Exception e)
        {
            CommonPlugin.logError(this.getClass().getName(), e.getLocalizedMessage(), e);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        // Runs even after a read failure, so the key still gets a default, which may be empty or
        // partial.
        preferenceStore.setDefault(prefKey, tmp.toString());
    }
}
