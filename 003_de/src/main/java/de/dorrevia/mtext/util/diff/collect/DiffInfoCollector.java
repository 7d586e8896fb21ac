/*
 * Collects the matches of an LCS search over two sequences and turns them into a list of added,
 * removed and unchanged chunks. Matches arrive through processMatch with positions offset by each
 * string's begin index. They are shifted back to positions relative to the strings and passed to a
 * DiffLCSToChunkConverter built with both lengths. The converter calls back into the inner
 * ChunkCollector, which appends to the shared chunks list. Callers send every match and then
 * finish, and both go to the converter; getChunks, format and toString only read the list that
 * results.
 */
package de.dorrevia.mtext.util.diff.collect;

import de.dorrevia.mtext.util.diff.core.IDiffLCSCollector;
import de.dorrevia.mtext.util.diff.core.IDiffString;

import java.util.ArrayList;
import java.util.List;

public class DiffInfoCollector<E> implements IDiffLCSCollector {
	
	public enum ChunkType {
		ADDED, REMOVED, UNCHANGED
	}
	
	/**
	 * Grows only through the ChunkCollector callbacks; getChunks hands out this live list, not a
	 * copy.
	 */
	private List<ChunkDescriptor> chunks = new ArrayList<ChunkDescriptor>();
	private final DiffLCSToChunkConverter mLCSToChunkConverter;
	private final IDiffString<E> mStrA;
	private final IDiffString<E> mStrB;
	
	public DiffInfoCollector(IDiffString<E> strA, IDiffString<E> strB) {
		mStrA = strA;
		mStrB = strB;
		
		ChunkCollector chunkCollector = new ChunkCollector();
		// The converter gets the lengths of both strings, and its callbacks write into chunks.
		mLCSToChunkConverter = new DiffLCSToChunkConverter(mStrA.length(), mStrB.length(), chunkCollector);
	}
	
	public List<ChunkDescriptor> getChunks() {
		return chunks;
	}
	
	@Override
	public void processMatch(int posA, int posB) {
		// GreedySES reports begin index plus offset, so subtracting gives positions relative to
		// mStrA and mStrB, the same positions format later passes to substring.
		posA -= mStrA.getBeginIndex();
		posB -= mStrB.getBeginIndex();
		mLCSToChunkConverter.processMatch(posA, posB);
	}
	
	@Override
	public void finish() {
		mLCSToChunkConverter.finish();
	}
	
	public String format() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		boolean first = true;
		for (ChunkDescriptor chunk : chunks) {
			if (!first) {
				sb.append(", ");
			}
			else {
				first = false;
			}
			// Each chunk renders its own text from the stored strings, so an UNCHANGED chunk over
			// "ab" followed by an ADDED chunk over "x" prints as "[unchanged(ab), added(x)]".
			sb.append(chunk.format(mStrA, mStrB));
		}
		sb.append("]");
		
		return sb.toString();
	}
	
	@Override
    public String toString() {
	    return format();
    }

	/**
	 * Records each converter callback as a ChunkDescriptor in the outer list, in call order.
	 */
	private final class ChunkCollector implements IDiffChunkCollector {
		
		public ChunkCollector() {
		}
		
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
	
	/**
	 * Immutable record of one chunk: its type, its start in A, its start in B and its length.
	 */
	public static class ChunkDescriptor {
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
			// Ranges are start and end-exclusive, and only the side a chunk consumes gets a range:
			// ADDED at posA 2, posB 2, length 1 gives "added(2)->(2,3)".
			switch (mChunkType) {
			case ADDED:
		        return "added(" + mPosA + ")->(" + mPosB + "," + (mPosB+mLength) + ")";
			case REMOVED:
		        return "removed(" + mPosA + "," + (mPosA+mLength) + ")->(" + mPosB + ")";
			case UNCHANGED:
		        return "unchanged(" + mPosA + "," + (mPosA+mLength) + ")->(" + mPosB + "," + (mPosB+mLength) + ")";
			}
			return "";
        }
		
		/**
		 * Text comes from B for ADDED chunks and from A otherwise, using positions relative to the
		 * given strings.
		 */
		public <E> String format(IDiffString<E> strA, IDiffString<E> strB) {
			switch (mChunkType) {
			case ADDED:
		        return "added(" + strB.substring(mPosB, mPosB+mLength) + ")";
			case REMOVED:
		        return "removed(" + strA.substring(mPosA, mPosA+mLength) + ")";
			case UNCHANGED:
		        return "unchanged(" + strA.substring(mPosA, mPosA+mLength) + ")";
			}
			return "";
        }
		
	}
}
