package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;

import org.eclipse.draw2d.geometry.Point;

/**
 * Interface fuer Child-Objekte eines {@link VectorGraphicObject}.
 */
public interface IVectorGraphicChild {

	/**
	 * Ermittelt, ausgehend von der Elementposition, die Position fuer die Darstellung im Designer.
	 * 
	 * @param x
	 *            Die Position auf der x-Achse.
	 * @param y
	 *            Die Position auf der y-Achse.
	 */
	Point computeDesignerPosition(int x, int y);

	/**
	 * Ermittelt, ausgehend von der Position im Designer, die Elementposition.
	 * 
	 * @param x
	 *            Die Position auf der x-Achse.
	 * @param y
	 *            Die Position auf der y-Achse.
	 */
	Point computeElementPosition(int x, int y);

	/**
	 * Ermittelt, ausgehend von der Elementgroesse, die Groesse fuer die Darstellung im Designer.
	 * 
	 * @param x
	 *            Die Breite.
	 * @param y
	 *            Die Hoehe.
	 */
	Point computeDesignerSize(int x, int y);

	/**
	 * Ermittelt, ausgehend von der Groesse im Designer, die Elementgroesse.
	 * 
	 * @param x
	 *            Die Breite.
	 * @param y
	 *            Die Hoehe.
	 */
	Point computeElementSize(int x, int y);

	/**
	 * Liefert die Syntaxdaten des Vektorgrafik-Objektes.
	 * 
	 * @return {@link GrfVectorGraphicSyntax}
	 */
	GrfVectorGraphicSyntax getParentVectorGraphicSyntax();
}
