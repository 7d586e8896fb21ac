package de.dorrevia.mtext.editor.model;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

public class PositionsMap {
	// sorted by descending document position, then by descending creation order
	private TreeSet<PositionInfo> mLinesPositions = new TreeSet<PositionInfo>(new Comparator() {
		public int compare(Object o1, Object o2) {
			PositionInfo p1 = (PositionInfo) o1;
			PositionInfo p2 = (PositionInfo) o2;
			// Subtraction assumes differences that fit in an int, such as non-negative positions.
			int result = p2.getDocumentPosition() - p1.getDocumentPosition();
			if (result == 0) {
				return p2.getCreationOrder() - p1.getCreationOrder();
			} else {
				return result;
			}
		}
	});

	public void recordPosition(IInternalDebugger.IDebugContext debugContext) throws MTextFormatException {
		if (debugContext == null)
			return;

		PositionInfo info = new PositionInfo(debugContext.getCurrentLineNumber(),
				debugContext.getCurrentLine(), debugContext.getResourceName(),
				debugContext.getDocumentPosition()
				);
		// size()+1 differs for every add, so entries at the same position are never treated as
		// duplicates.
		info.setCreationOrder(mLinesPositions.size() + 1);
		mLinesPositions.add(info);
	}

	/**
	 * Returns null when empty. If no entry lies at or before the position, it falls back to
	 * last(), the entry with the lowest position.
	 */
	public PositionInfo findPositionInfo(int documentPosition) {
		PositionInfo key = new PositionInfo(-1, "", "", documentPosition);
		key.setCreationOrder(Integer.MAX_VALUE);
		// the key sorts before every entry at the same position, so the tail set starts
		// with the latest entry at or before documentPosition
		Iterator<PositionInfo> it = mLinesPositions.tailSet(key).iterator();
		if (it.hasNext())
			return it.next();
		else
			return mLinesPositions.isEmpty() ? null : mLinesPositions.last();
	}

	public void clear() {
		mLinesPositions.clear();
	}

	public boolean isEmpty() {
		return mLinesPositions.isEmpty();
	}

	public void assign(PositionsMap values) {
		// Shares the other map's set rather than copying it, so later changes show in both maps.
		mLinesPositions = values.mLinesPositions;
	}
}
