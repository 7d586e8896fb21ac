/*
 * Read side of HyphenationSpellcheckingProperties, with one getter per constant and the same value
 * types. The Boolean getters return wrappers, so a caller can receive null as well as true or
 * false.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;

public interface HyphenationSpellcheckingPropertyGroup extends PropertyGroup {
    Boolean getHyphenation();

    Boolean getSpellchecking();

    Language getLanguage();

    DecimalFormatSymbols getDecimalFormats();

    Boolean getReduceMultipleBlanks();
}
