package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.ExtendedFontInformation;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphProperties;
import de.dorrevia.mtext.editor.model.ParagraphStyle;

import java.util.Map;

/**
 * Dialog to specify bullets/numbering properties.
 *
 */
public interface IBulletSettingsDialog extends IModalDialog {

    /**
     * Set current paragraph properties (for default values) and list
     * of numbered paragraph styles.
     * @param current Current paragraph properties.
     * @param deflt Suggested paragraph params for bullets and autonums.
     * @param numParas List of numbered paragraph styles.
     * @param para FontInfo of the first paragraph.
     * 
     */
    void setParagraphProperties(ParagraphProperties current,
            ParagraphProperties deflt,
            Map numParas, ExtendedFontInformation para);

    /**
     * Set paragraph align for calculating indents (may be <code>null</code>
     * to skip indent calculation).
     * @param align Align for which indents shall be calculated or
     *   <code>null</code>.
     */
    void setParagraphAlign(ParagraphAlign align);

    /**
     * Get paragraph properties selected by user or <code>null</code>.
     * @return Selected paragraph properties or <code>null</code>.
     */
    ParagraphProperties getParagraphProperties();

    /**
     * Get paragraph align selected by user or <code>null</code>
     * if not changed.
     * @return Selected paragraph align or <code>null</code>.
     */
    ParagraphAlign getParagraphAlign();


    /**
     * Get paragraph style selected by user or <code>null</code>
     * if not changed.
     * @return Paragraph style or <code>null</code>.
     */
    ParagraphStyle getParagraphStyle();
}
