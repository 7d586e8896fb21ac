/*
 * Maps a graphics object's type ident, 1 to 9, to its view. Group views receive this factory so
 * they can build child views recursively. Any other ident throws a RuntimeException naming the
 * object.
 */
package de.dorrevia.mtext.editor.view.graf;

import de.dorrevia.mtext.editor.model.graf.GrafObject;

public class GrafObjectViewFactory {

	public GrafObjectView modelToView(GrafObject object) {

		switch(object.getType().getIdent()) {
			case 1: {
				return new PolygonView(object);
			}
			case 2: {
				return new PolylineView(object);
			}
			case 3: {
				return new RoundRectangleView(object);
			}
			case 4: {
				return new SymbolView(object);
			}
			case 5: {
				return new TextView(object);
			}
			case 6: {
				return new EllipseView(object);
			}
			case 7: {
				return new ExtraCharView(object);
			}
			case 8: {
				return new GroupView(object, this);
			}
			case 9: {
				return new CombView(object);
			}
			default: {
				throw new RuntimeException("Unexpected graphics object model " + object.toString());
			}
		}
	}
}
