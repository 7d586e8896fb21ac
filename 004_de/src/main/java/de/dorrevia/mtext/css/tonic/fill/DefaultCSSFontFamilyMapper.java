/*
 * Picks a serif, monospace or sans-serif CSS fallback list by searching the lower-cased family
 * name for keywords.
 */
package de.dorrevia.mtext.css.tonic.fill;

public class DefaultCSSFontFamilyMapper implements CSSFontFamilyMapper {

    private static final String[] SANS = {"Arial", "Helvetica", "sans-serif"};
    private static final String[] SERIF = {"Times New Roman", "Times", "serif"};
    private static final String[] MONOSPACE = {"Courier New", "Courier", "monospace"};

    @Override
    public String[] mapFontFamily(String name) {
        name = name.toLowerCase();
        // "sans serif" contains "serif" but also "sans", so it falls through to SANS. "Times New
        // Roman" matches SERIF. A null name throws on toLowerCase.
        if ((name.contains("serif") && !name.contains("sans")) || name.contains("times")) {
            return SERIF;
        } else if (name.contains("courier") || name.contains("mono")) {
            return MONOSPACE;
        } else {
            return SANS;
        }
    }

}
