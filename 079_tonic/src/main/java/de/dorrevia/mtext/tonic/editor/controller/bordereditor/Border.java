/*
 * Names the six borders a table-cell selection can carry and, for each, which neighbour direction
 * is probed and whether it applies on the selection edge (outer) or away from it (inner). The four
 * outer borders also carry getters that read their own side and the facing side of a neighbour
 * from a Borders value.
 */
package de.dorrevia.mtext.tonic.editor.controller.bordereditor;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.CellProcessor.Direction;

import java.util.function.Function;

public enum Border {
	LEFT(Direction.LEFT, true, Borders::getLeft, Borders::getRight),
	TOP(Direction.TOP, true, Borders::getTop, Borders::getBottom),
	RIGHT(Direction.RIGHT, true, Borders::getRight, Borders::getLeft),
	BOTTOM(Direction.BOTTOM, true, Borders::getBottom, Borders::getTop),
	/**
	 * Inner borders have no getters and pass false, so they apply where the neighbour slot is
	 * still selected; horizontal lines probe the slot below, vertical lines the slot to the right.
	 */
	INNER_HORIZONTAL(Direction.BOTTOM, false, null, null),
	INNER_VERTICAL(Direction.RIGHT, false, null, null);

	private final boolean mCheckOnSelectionEdge;
	private final Direction mDirectionToCheck;
	private final Function<Borders, LineStyle> mBorderGetter;
	private final Function<Borders, LineStyle> mOpositeGetter;

	Border(Direction directionToCheck, boolean checkOnEdge, Function<Borders, LineStyle> borderGetter, Function<Borders, LineStyle> opositeGetter) {
		this.mDirectionToCheck = directionToCheck;
		mCheckOnSelectionEdge = checkOnEdge;
		this.mBorderGetter = borderGetter;
		this.mOpositeGetter = opositeGetter;
	}

	public boolean checkOnSelectionEdge() {
		return mCheckOnSelectionEdge;
	}

	public Direction getCheckDirection() {
		return mDirectionToCheck;
	}

	public int getOpositeOrdinal() {
		return getOpositeOrdinal(ordinal());
	}

	/**
	 * Meant for the four outer ordinals: LEFT 0 maps to RIGHT 2 and TOP 1 to BOTTOM 3, and back.
	 */
	public static int getOpositeOrdinal(int ordinal) {
		return ordinal < 2 ? (ordinal + 2) : (ordinal - 2);
	}

	public Function<Borders, LineStyle> corresponding() {
		return mBorderGetter;
	}

	/**
	 * For LEFT this reads the right side of a Borders value, the side a neighbour to the left
	 * turns towards the cell.
	 */
	public Function<Borders, LineStyle> oposite() {
		return mOpositeGetter;
	}
}
