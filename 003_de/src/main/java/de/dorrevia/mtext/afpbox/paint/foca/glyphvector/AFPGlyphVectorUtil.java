/*
 * Static helpers over a glyph vector, a list of positioned glyphs: copying it, transforming each
 * glyph in place, collecting its fonts, uniting bounds, merging outlines into one path and
 * dropping space glyphs; no state is kept between calls.
 */
package de.dorrevia.mtext.afpbox.paint.foca.glyphvector;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.codepage.CharacterGIDRegistry;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Useful glyph vector operations.
 *
 */
public class AFPGlyphVectorUtil {
	private AFPGlyphVectorUtil() {
	}
	
	/**
	 * Each entry becomes a new glyph built by the copy constructor, so the returned list does not
	 * share glyph objects with the original.
	 */
	public static List<AFPPositionedGlyph> cloneGlyphVector(List<AFPPositionedGlyph> original) {
		List<AFPPositionedGlyph> clone = new ArrayList<> ();
		for (AFPPositionedGlyph glyph : original) {
			clone.add(new AFPPositionedGlyph(glyph));
		}
		return clone;
	}

	/**
	 * Mutates the glyphs in place; no new list is built.
	 */
	public static void applyTransform(List<AFPPositionedGlyph> glyphVector, 
									  AffineTransform transform) {
		for (AFPPositionedGlyph positionedGlyph : glyphVector) {
			positionedGlyph.applyTransform(transform);
		}
	}

	public static Set<AFPPaintFont> getFonts(List<AFPPositionedGlyph> glyphVector) {
		Set<AFPPaintFont> result = new HashSet<> ();
		for (AFPPositionedGlyph glyph : glyphVector) {
			result.add(glyph.mFont);
		}
		return result;
	}
	
	/**
	 * An empty vector yields a zero-size rectangle at the origin; otherwise the first glyph's
	 * bounds are grown by union, e.g. (0,0,10,10) and (20,0,5,10) give (0,0,25,10).
	 */
	public static Rectangle2D getBounds2D(List<AFPPositionedGlyph> glyphVector) {
		if (glyphVector.isEmpty()) {
			return new Rectangle2D.Double();
		}
		
		Iterator<AFPPositionedGlyph> it = glyphVector.iterator();
		Rectangle2D result = it.next().getBounds2D();
		while (it.hasNext()) {
			Rectangle2D.union(result, it.next().getBounds2D(), result);
		}
		return result;
	}

	public static Shape toShape(List<AFPPositionedGlyph> glyphVector) throws AFPException {
		// NOTE The returned shape is a mutable path.

		Path2D path = new Path2D.Double();
		for (AFPPositionedGlyph positionedGlyph : glyphVector) {
			Shape glyphShape = positionedGlyph.toShape();
			// Passing false keeps each glyph outline a separate subpath instead of joining it to
			// the previous glyph's last point.
			path.append(glyphShape, 
						false);
		}
		return path;
	}
	
	/**
	 * Unlike cloneGlyphVector, kept entries are the same glyph objects, so changing them also
	 * changes the input.
	 */
	public static List<AFPPositionedGlyph> cloneWithoutSpaces(List<AFPPositionedGlyph> glyphVector) {
		List<AFPPositionedGlyph> result = new ArrayList<> ();
		for (AFPPositionedGlyph positionedGlyph : glyphVector) {
			if (CharacterGIDRegistry.INSTANCE.isSpace(positionedGlyph.mCharacterGID)) {
				continue;
			}
			result.add(positionedGlyph);
		}
		return result;
	}
}
