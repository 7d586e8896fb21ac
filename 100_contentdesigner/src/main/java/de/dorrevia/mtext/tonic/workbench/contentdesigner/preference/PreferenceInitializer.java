/*
 * Registers default values for the content designer preference keys in the plugin's store. These
 * defaults back Restore Defaults on the pages above and apply to any key with no stored value.
 * Most defaults are literals. The page-layout defaults are copied from
 * PageLayoutImageConfiguration.createDefault, and its colors are converted to SWT RGB so
 * ColorFieldEditor can read them.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.preference;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.pli.PageLayoutImageConfiguration;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.RGB;

@SuppressWarnings("restriction")
public class PreferenceInitializer extends AbstractPreferenceInitializer
{

    @Override
    public void initializeDefaultPreferences()
    {
        IPreferenceStore prefs = ContentDesignerPlugin.getDefault().getPreferenceStore();

        prefs.setDefault(PreferenceConstants.STRUCTURE_TREE_SECTION_VISIBILITY, true);
        prefs.setDefault(PreferenceConstants.UI_CONTRIBUTION_SECTION_VISIBILITY, false);

        // The two weights sum to 1000; read as relative weights, 250 to 750 is a 1 to 3 split,
        // that is 25% and 75%.
        prefs.setDefault(PreferenceConstants.STRUCTURE_TREE_SECTION_WEIGHT, 250);
        prefs.setDefault(PreferenceConstants.UICONTRIBUTION_CONTENT_COMPOSITE_WEIGHT, 750);

        // 333 and 666 sum to 999, roughly a one-third to two-thirds split.
        prefs.setDefault(PreferenceConstants.UI_CONTRIBUTION_SECTION_WEIGHT, 333);
        prefs.setDefault(PreferenceConstants.CONTENT_SECTION_WEIGHT, 666);
        
        prefs.setDefault(PreferenceConstants.SPELL_CHECKER_WIZARD_LAST_PATH, "");
        prefs.setDefault(PreferenceConstants.AUTOMATIC_REFRESH_OF_MULTIPLE_REFERENCED_MODELS, true);

        prefs.setDefault(PreferenceConstants.MAX_SCRIPT_TIMEOUT_CHECK, true);
        // 10 seconds lies inside the 1 to 3600 range accepted by the timeout field on
        // MTextTonicPreferencePage.
        prefs.setDefault(PreferenceConstants.MAX_SCRIPT_TIMEOUT, 10);
        prefs.setDefault(PreferenceConstants.EDITABLE_INLINE_FIELDS, false);

        prefs.setDefault(PreferenceConstants.SHOW_VALIDATION_PROBLEMS, false);

        // "none" matches the first value in the text-insertion combo.
        prefs.setDefault(PreferenceConstants.VALIDATE_TEXT_INSERTION, "none");

        prefs.setDefault(PreferenceConstants.TEMPLATE_TESTING_LOCALHOST_IP_ADDRESS, "127.0.0.1");

 		prefs.setDefault(PreferenceConstants.PREFERENCE_STORE_RULERS_VISIBILITY, true);

        // page layout
        PageLayoutImageConfiguration def = PageLayoutImageConfiguration.createDefault();
        prefs.setDefault(PreferenceConstants.PLI_PRINT_REGIONS, def.isPrintRegions());
        prefs.setDefault(PreferenceConstants.PLI_PRINT_GUIDELINES, def.isPrintGuidelines());
        PreferenceConverter.setDefault(prefs, PreferenceConstants.PLI_REGION_LINE_COLOR, 
            toRGB(def.getRegionLineColor()));
        PreferenceConverter.setDefault(prefs, PreferenceConstants.PLI_REGION_LABEL_COLOR, 
            toRGB(def.getRegionLabelColor()));
        PreferenceConverter.setDefault(prefs, PreferenceConstants.PLI_REGION_LABEL_BACKGROUND, 
            toRGB(def.getRegionLabelBackground()));
        PreferenceConverter.setDefault(prefs, PreferenceConstants.PLI_GUIDELINE_COLOR, 
            toRGB(def.getGuideLineColor()));
        // Stored as the enum constant name, the same form as the values in the unit combo.
        prefs.setDefault(PreferenceConstants.PLI_UNITS, def.getLabelUnit().name());
        prefs.setDefault(PreferenceConstants.PLI_FONT_NAME, def.getFontName());
    }

    /**
     * Creates an RGB object for a color value
     */
    private RGB toRGB(Color color)
    {
        // Each channel is copied unchanged; SWT's RGB constructor throws IllegalArgumentException
        // if any channel falls outside 0 to 255.
        return new RGB(
            color.getR(),
            color.getG(),
            color.getB());
    }

}
