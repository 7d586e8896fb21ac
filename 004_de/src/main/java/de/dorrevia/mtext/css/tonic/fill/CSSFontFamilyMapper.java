/*
 * Maps a font family name to an ordered list of CSS family names.
 */
package de.dorrevia.mtext.css.tonic.fill;

public interface CSSFontFamilyMapper {

    String[] mapFontFamily(String from);

}
