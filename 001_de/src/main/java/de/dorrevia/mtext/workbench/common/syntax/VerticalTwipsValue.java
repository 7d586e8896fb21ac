package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;

/**
 * Enkapsuliert einen Wert für eine vertikale Koordinate.
 */
public class VerticalTwipsValue extends TwipsValue {

    /**
     * Erzeugt den vertikalen TWipsWert mit dem angegebenen TWipsWert.
     *
     * @param value vertikale TWips-Koordinate
     */
    public VerticalTwipsValue(int value) {
        super(value);
    }

    @Override
    public int getMTextValue() {
        // Vertical values are converted with the Y-axis rule. The stored value stays in twips.
        return Constants.twipsToMTextY(getValue());
    }
}
