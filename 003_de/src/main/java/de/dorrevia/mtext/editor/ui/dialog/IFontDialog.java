package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.ExtendedFontInformation;
import de.dorrevia.mtext.format.config.GlobalSettings;

import java.util.Map;

/**
 * Font dialog interface.
 *
 */
public interface IFontDialog extends IModalDialog {

    /**
     * Initialize dialog before displaying it.
     * @param settings Global settings instance.
     * @param therapyInfo Therapy info map (string to string).
     * @param initial Initial font properties or <code>null</code>.
     * 
     */
    void initialize(GlobalSettings settings,
            Map therapyInfo, ExtendedFontInformation initial);

    /**
     * Get font properties result.
     * @return Font properties result or <code>null</code>.
     */
    ExtendedFontInformation getResult();
}
