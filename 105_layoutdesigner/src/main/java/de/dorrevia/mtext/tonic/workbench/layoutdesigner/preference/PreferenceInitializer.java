/*
 * Fills the default layer of the layout designer's preference store, so these keys return the
 * values below until the user stores their own.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.preference;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.LayoutDesignerPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		final IPreferenceStore prefs = LayoutDesignerPlugin.getDefault().getPreferenceStore();
		// setDefault only sets the default layer, so a value the user has already stored still
		// takes precedence over these.
		prefs.setDefault(PreferenceConstants.REGION_ORDER_SECTION_VISIBILITY, true);
		prefs.setDefault(PreferenceConstants.REGION_ORDER_SECTION_WEIGHT, 250);
		prefs.setDefault(PreferenceConstants.RULER_CONTENT_COMPOSITE_WEIGHT, 750);
	}
}
