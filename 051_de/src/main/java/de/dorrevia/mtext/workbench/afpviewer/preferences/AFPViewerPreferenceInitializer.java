/*
 * Registers default values for the AFP viewer's preferences: favorite and outline charsets,
 * toolbar tools, validation switches, perspective auto-switching, outline font, measurement unit
 * and the AFP resources directory. Defaults only take effect for keys the user has not set, and
 * some depend on whether the plugin runs standalone. Validation task keys come from every
 * AFPValidationTaskSuite that ServiceLoader finds, and the resources directory falls back to the
 * workspace location.
 */
package de.dorrevia.mtext.workbench.afpviewer.preferences;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.validator.AFPValidationTaskSuite;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.UnitValue;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;

/**
 * Class used to initialize default preference values.
 */
public class AFPViewerPreferenceInitializer extends AbstractPreferenceInitializer
{

    public void initializeDefaultPreferences()
    {
        AFPViewerPreferences preferences = new AFPViewerPreferences(AFPViewerPlugin.getDefault()
                .getPreferenceStore());
        // Each charset flagged TRUE becomes a default favorite; the map is stored as one string
        // through AFPViewerPreferences.serializeFavorites.
        Map<String, Boolean> defaultFavorites = new HashMap<String, Boolean>();
        defaultFavorites.put(AFPCharsets.IBM_500.toString(), Boolean.TRUE);
        defaultFavorites.put(AFPCharsets.US_ASCII.toString(), Boolean.TRUE);
        defaultFavorites.put(AFPCharsets.UTF_8.toString(), Boolean.TRUE);
        IPreferenceStore preferenceStore = preferences.getPreferenceStore();
        preferenceStore.setDefault("favoriteCharset",
                AFPViewerPreferences.serializeFavorites(defaultFavorites));
        preferenceStore.setDefault("outlineCharset",
                AFPCharsets.IBM_500.toString());
        // Stored as the string "true" or "false" rather than as a boolean default.
        preferenceStore.setDefault("outlineHandler",
                AFPViewerPlugin.getPlatformContext().isStandalone() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        // Only one key gets a default here: standalone sets showSelectTool, otherwise
        // showMeasureTool; the other key keeps the store's built-in boolean default of false.
        preferenceStore.setDefault(AFPViewerPlugin.getPlatformContext().isStandalone() ? "showSelectTool"
                : "showMeasureTool", Boolean.TRUE);
        preferenceStore.setDefault("validateAFP", Boolean.FALSE);
        
        // Every task of every suite found is enabled by default under its simple name, while
        // validateAFP above leaves validation itself off; tasks sharing a simple name share one
        // key, and with no suite found no task key is set.
        ServiceLoader.load(AFPValidationTaskSuite.class).forEach(suite -> {
            suite.validationTasks().forEach(task -> {
                preferenceStore.setDefault(task.getSimpleName(), Boolean.TRUE);
            });            
        });
        
        preferenceStore.setDefault("perspectiveAutoswitchDecided",
                Boolean.FALSE.toString());
        preferenceStore.setDefault("perspectiveAutoswitch",
                Boolean.FALSE.toString());
        preferenceStore.setDefault("outlineFont", new FontData("Arial",
                8, SWT.NORMAL).toString());
        preferenceStore.setDefault("defaultUnit", UnitValue.Unit.MM.name());

        // initialize AFP resources directory
        try
        {
            final URL instanceURL = Platform.getInstanceLocation().getURL();
            // The file path of the workspace URL, so "file:/C:/ws/" becomes "C:\ws" and
            // "file:/home/u/ws/" becomes "/home/u/ws". If anything here fails, the resources
            // directory gets no default and the error is only logged.
            String path = URIUtil.toFile(URIUtil.toURI(instanceURL)).getPath();

            (AFPViewerPlugin.getDefault()).getPreferenceStore().setDefault(
                    "afpResourcesDirectory", path);
        }
        catch (Exception e)
        {
            AFPViewerPlugin.logError(AFPViewerPreferenceInitializer.class,
                    "Unable to set default AFP resources directory", e);
        }

    }
}
