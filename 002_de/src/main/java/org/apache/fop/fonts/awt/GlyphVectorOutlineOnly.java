package org.apache.fop.fonts.awt;

/*
 * A type of the modified FOP build that this program was made with (written here from its callers
 * in 002_de; its place is stubs/fop): marks a glyph vector that holds only the glyphs' outlines,
 * which painters fill as a shape instead of drawing it as glyphs.
 */
public interface GlyphVectorOutlineOnly {
}
