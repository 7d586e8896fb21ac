/*
 * Callbacks a VerticalRuler sends when the mouse hits one of its insertion points; each passes the
 * ruler and that point's document position, plus coordinates, modifiers or click count.
 */
package de.dorrevia.mtext.editor.ui;

public interface VerticalRulerListener {

	void insertionPointClicked(final VerticalRuler ruler, final int documentPosition,
			final int clickCount, final int modifiers);

	void insertionPointSelected(final VerticalRuler ruler, final int documentPosition,
			final int modifiers);

	void showPopupMenu(final VerticalRuler ruler, final int documentPosition,
			final int x, final int y);

	void showHint(final VerticalRuler ruler, final int documentPosition, final int x, final int y);

	void cancelHint(VerticalRuler ruler, final int x, final int y);
}
