package de.dorrevia.mtext.workbench.common;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * {@link DocumentFactory} implementation which provides the user-configured max iteration count for the MText model parsing
 */
public class DocumentFactory extends de.dorrevia.mtext.editor.ui.DocumentFactory {
    protected Integer getMaxIterationCount() {
        IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
        int maxIterationCount = preferenceStore.getInt("maxIterationCount");
        // A stored 0, which is also what getInt returns for an unset key, is passed on as null.
        return maxIterationCount == 0 ? null : maxIterationCount;
    }
}
