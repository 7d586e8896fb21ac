/*
 * Stores and reads two boolean flags for automatic perspective switching in a preference store:
 * whether a choice has been made, and the choice itself.
 */
package de.dorrevia.mtext.workbench.pclviewer.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * access to preferences for pcl viewer.
 */
public class PCLViewerPreferences {

    public static final String PERSPECTIVE_AUTOSWITCH_DECIDED = "perspectiveAutoswitchDecided";
    public static final String PERSPECTIVE_AUTOSWITCH = "perspectiveAutoswitch";

    /**
     * All reads and writes go straight to this store, so the values persist only as far as the
     * store is saved.
     */
    private final IPreferenceStore mPreferenceStore;

    /**
     * initializes preferences access based on preference store.
     * 
     * @param preferenceStore
     *            preference store with persistent preferences.
     */
    public PCLViewerPreferences(IPreferenceStore preferenceStore) {
        mPreferenceStore = preferenceStore;
    }

    public void setPerspectiveAutoswitchDecided(boolean enabled) {
        mPreferenceStore.setValue(PERSPECTIVE_AUTOSWITCH_DECIDED, enabled);
    }

    public void setPerspectiveAutoswitch(boolean enabled) {
        mPreferenceStore.setValue(PERSPECTIVE_AUTOSWITCH, enabled);
    }

    public boolean isPerspectiveAutoswitchDecided() {
        // Reads the value back as a string. A boolean write stores "true" or "false", and a key
        // that was never written yields an empty string, so this returns false until the flag is
        // set to true.
        return mPreferenceStore.getString(PERSPECTIVE_AUTOSWITCH_DECIDED).equals(Boolean.TRUE.toString());
    }

    public boolean isPerspectiveAutoswitch() {
        return mPreferenceStore.getString(PERSPECTIVE_AUTOSWITCH).equals(Boolean.TRUE.toString());
    }
}
