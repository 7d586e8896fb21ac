/*
 * Declares five properties for hyphenation, spellchecking, language, decimal format symbols and
 * blank reduction, each tagged with the same group ID. Each key string joins the group prefix
 * "HyphenationSpellchecking" with the constant's own name, and each name string matches a getter
 * in HyphenationSpellcheckingPropertyGroup. None of the five passes a converter.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;

public interface HyphenationSpellcheckingProperties {
    static final String ID = "HyphenationSpellcheckingPropertyGroup";

    public static final Property<Boolean, HyphenationSpellcheckingPropertyGroup> HYPHENATION =
        new Property(ID, "HyphenationSpellchecking.HYPHENATION", Boolean.class, null, "Hyphenation", null, 40);

    /**
     * SPELLCHECKING is the only property in this group that passes a non-null fourth argument,
     * true; HYPHENATION and REDUCE_MULTIPLE_BLANKS pass null there instead.
     */
    public static final Property<Boolean, HyphenationSpellcheckingPropertyGroup> SPELLCHECKING =
        new Property(ID, "HyphenationSpellchecking.SPELLCHECKING", Boolean.class, true, "Spellchecking", null, 41);

    public static final Property<Language, HyphenationSpellcheckingPropertyGroup> LANGUAGE =
        new Property(ID, "HyphenationSpellchecking.LANGUAGE", Language.class, null, "Language", null, 42);

    /**
     * Typed with the project's own DecimalFormatSymbols from proptypes, not the java.text class of
     * the same name; the import above decides which one applies.
     */
    public static final Property<DecimalFormatSymbols, HyphenationSpellcheckingPropertyGroup> DECIMAL_FORMATS =
        new Property(ID, "HyphenationSpellchecking.DECIMAL_FORMATS", DecimalFormatSymbols.class, null, "DecimalFormats",
            null, 43);

    public static final Property<Boolean, HyphenationSpellcheckingPropertyGroup> REDUCE_MULTIPLE_BLANKS =
        new Property(ID, "HyphenationSpellchecking.REDUCE_MULTIPLE_BLANKS", Boolean.class, null,
            "ReduceMultipleBlanks", null, 44);

    /**
     * Lists all five constants in declaration order; a property declared above but left out of
     * this array would not appear when the group's properties are walked through ALL.
     */
    Property[] ALL = {HYPHENATION, SPELLCHECKING, LANGUAGE, DECIMAL_FORMATS, REDUCE_MULTIPLE_BLANKS};
}
