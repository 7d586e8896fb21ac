/*
 * Stand-in for the content assist preferences of JSDT UI (org.eclipse.wst.jsdt.ui, which no
 * registry serves): applies the auto activation and insertion settings of a preference store to
 * a content assistant.
 */
package org.eclipse.wst.jsdt.internal.ui.text;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.contentassist.ContentAssistant;

public class ContentAssistPreference
{
    /** Preference keys; a store without them gets the defaults below. */
    public static final String AUTOACTIVATION = "content_assist_autoactivation"; //$NON-NLS-1$
    public static final String AUTOACTIVATION_DELAY = "content_assist_autoactivation_delay"; //$NON-NLS-1$
    public static final String AUTOINSERT = "content_assist_autoinsert"; //$NON-NLS-1$
    public static final String PREFIX_COMPLETION = "content_assist_prefix_completion"; //$NON-NLS-1$

    private ContentAssistPreference()
    {
    }

    public static void configure(ContentAssistant assistant, IPreferenceStore store)
    {
        assistant.enableAutoActivation(getBoolean(store, AUTOACTIVATION, true));
        assistant.setAutoActivationDelay(store != null && store.contains(AUTOACTIVATION_DELAY) ? store.getInt(AUTOACTIVATION_DELAY) : 200);
        assistant.enableAutoInsert(getBoolean(store, AUTOINSERT, true));
        assistant.enablePrefixCompletion(getBoolean(store, PREFIX_COMPLETION, false));
    }

    private static boolean getBoolean(IPreferenceStore store, String key, boolean defaultValue)
    {
        return store != null && store.contains(key) ? store.getBoolean(key) : defaultValue;
    }
}
