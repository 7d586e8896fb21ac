package de.dorrevia.mtext.util.diff.collect;

import de.dorrevia.mtext.util.diff.core.IDiffLCSCollector;
import de.dorrevia.mtext.util.diff.core.IDiffString;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects common sequence information from diff.
 */
public class DiffInfoCollector<E> implements IDiffLCSCollector {

	public enum ChunkType {
		/**
		 * An added chunk contains elements that are present in the after text string but not in the before text string.
		 */
		ADDED,

		/**
		 * A removed chunk contains elements that are present in the before text string but not in the after text string.
		 */
		REMOVED,

		/**
		 * A chunk (common sequence) that is present in both strings, as opposed to {@link #ADDED} or {@link #REMOVED}.
		 */
		UNCHANGED
	}

	/**
	 * Describes a single chunk of the diff.
	 */
	public static class ChunkDescriptor {
		/**
		 * Positions are relative to the begin index of each diffed view. Length counts elements in
		 * A for REMOVED and in B for ADDED.
		 */
		private final ChunkType mChunkType;
		private final int mPosA;
		private final int mPosB;
		private final int mLength;

		public ChunkDescriptor(ChunkType chunkType, int posA, int posB, int length) {
			mChunkType = chunkType;
			mPosA = posA;
			mPosB = posB;
			mLength = length;
		}

		public ChunkType getChunkType() {
			return mChunkType;
		}

		public int getPosA() {
			return mPosA;
		}

		public int getPosB() {
			return mPosB;
		}

		public int getLength() {
			return mLength;
		}

		@Override
		public String toString() {
			switch (mChunkType) {
			case ADDED:
				// For ADDED, posA is only the insertion point in A. For example, 3 elements added
				// at A 2 from B 4 prints added(2)->(4,7).
				return "added(" + mPosA + ")->(" + mPosB + "," + (mPosB + mLength) + ")";
			case REMOVED:
				return "removed(" + mPosA + "," + (mPosA + mLength) + ")->(" + mPosB + ")";
			case UNCHANGED:
				return "unchanged(" + mPosA + "," + (mPosA + mLength) + ")->(" + mPosB + "," + (mPosB + mLength) + ")";
			default:
				return "";
			}
		}

		public <E> String format(IDiffString<E> strA, IDiffString<E> strB) {
			switch (mChunkType) {
			case ADDED:
				return "added(" + strB.substring(mPosB, mPosB + mLength) + ")";
			case REMOVED:
				return "removed(" + strA.substring(mPosA, mPosA + mLength) + ")";
			case UNCHANGED:
				// Printed from strA only, because both sides match under the comparator.
				return "unchanged(" + strA.substring(mPosA, mPosA + mLength) + ")";
			default:
				return "";
			}
		}
	}

	// -- end of nested class

	/**
	 * Bridge class for DiffLCSToChunkConverter. Forwards calls to internal chunks collection object.
	 */
	private final class ChunkCollector implements IDiffChunkCollector {
		/**
		 * Non-static so that it appends to the enclosing collector's chunk list.
		 */
		@Override
		public void add(int posA, int posB, int length) {
			chunks.add(new ChunkDescriptor(ChunkType.ADDED, posA, posB, length));
		}

		@Override
		public void remove(int posA, int posB, int length) {
			chunks.add(new ChunkDescriptor(ChunkType.REMOVED, posA, posB, length));
		}

		@Override
		public void leaveUnchanged(int posA, int posB, int length) {
			chunks.add(new ChunkDescriptor(ChunkType.UNCHANGED, posA, posB, length));
		}
	}

	// -- end of nested class

	private List<ChunkDescriptor> chunks = new ArrayList<>();

	private final IDiffString<E> mStrA;
	private final IDiffString<E> mStrB;

	private final DiffLCSToChunkConverter mLCSToChunkConverter;

	public DiffInfoCollector(IDiffString<E> strA, IDiffString<E> strB) {
		mStrA = strA;
		mStrB = strB;
		ChunkCollector chunkCollector = new ChunkCollector();
		// The converter is given the view lengths so that finish can emit trailing removed and
		// added chunks up to the end of each string.
		mLCSToChunkConverter = new DiffLCSToChunkConverter(mStrA.length(), mStrB.length(), chunkCollector);
	}

	/**
	 * This returns the internal list itself. It is complete only after finish.
	 */
	public List<ChunkDescriptor> getChunks() {
		return chunks;
	}

	@Override
	public void processMatch(int posA, int posB) {
		// Matches arrive as absolute positions (begin index plus offset). Subtracting the begin
		// index makes them relative to the views, matching the lengths given to the converter.
		posA -= mStrA.getBeginIndex();
		posB -= mStrB.getBeginIndex();
		mLCSToChunkConverter.processMatch(posA, posB);
	}

	@Override
	public void finish() {
		mLCSToChunkConverter.finish();
	}

	// --- helper methods follow ---

	public String format() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		boolean first = true;
		for (ChunkDescriptor chunk : chunks) {
			if (!first) sb.append(", ");
			else first = false;

			sb.append(chunk.format(mStrA, mStrB));
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public String toString() {
		return format();
	}
}
