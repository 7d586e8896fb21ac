package de.dorrevia.mtext.workbench.common.preferences;

import org.eclipse.jface.preference.PreferenceStore;

/**
 * In-memory store of the values edited on the syntax coloring page; it shadows the plug-in store
 * for the preview until the page stores them.
 */
class PreviewPreferenceStore extends PreferenceStore
{
}
